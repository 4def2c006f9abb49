/*
 * Keeps all state of a file browser screen in one MutableStateFlow, and every change is made by
 * copying that state inside update, so observers only ever see whole FileManagerUiState values.
 * Directory listings run on the IO dispatcher in listingJob. Each navigation cancels the listing
 * still in progress, and a listing that was cancelled writes nothing. Most archive operations
 * share activeOperationJob, so starting one cancels the one already running. Selection, clipboard,
 * dialogs and toasts are plain state fields that one method sets and a dismiss, clear or consume
 * partner resets, while heavier work is passed to Work classes and helpers that receive this view
 * model.
 */
package com.example

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.BufferedInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Construction starts background work right away. Permissions and bookmarks are filled in
 * synchronously, and the default directory listing arrives later on the IO dispatcher.
 */
class FileManagerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every write goes through update, which retries its lambda until it applies to the latest
     * value. This means concurrent IO coroutines cannot overwrite each other's changes.
     */
    internal val _uiState = MutableStateFlow(FileManagerUiState())
    val uiState: StateFlow<FileManagerUiState> = _uiState.asStateFlow()

    /**
     * Only one tracked archive job runs at a time, and assigning a new one is always preceded by
     * cancelling this one.
     */
    private var activeOperationJob: Job? = null
    /**
     * Stored so that navigateTo can cancel a slower listing before starting the next.
     */
    private var listingJob: Job? = null

    init {
        // Runs first so that bookmarks and permission state are set before any directory is shown.
        refreshPermissionsAndBookmarks()
        initializeDefaultDirectory()
    }

    fun refreshPermissionsAndBookmarks() {
        // Below Android 11 isExternalStorageManager does not exist, so the flag is treated as
        // granted.
        val hasManageAll = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }

        val internalRoot = Environment.getExternalStorageDirectory()
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        val bookmarks = mutableListOf<StorageBookmark>()
        bookmarks.add(StorageBookmark("Download", downloadDir.absolutePath, "DL"))
        bookmarks.add(StorageBookmark("Internal Storage", internalRoot.absolutePath, "INT"))

        val externalVolumes = getApplication<Application>().getExternalFilesDirs(null)
        // The first entry of getExternalFilesDirs is primary storage, so it is dropped, and
        // unmounted volumes come back as null and are filtered out. The index counts only the
        // remaining volumes, so labels run "SD Card 1", "SD Card 2" without gaps. For example,
        // "/storage/ABCD-1234/Android/data/pkg/files" becomes the bookmark root
        // "/storage/ABCD-1234".
        externalVolumes.drop(1).filterNotNull().forEachIndexed { i, volDir ->
            val rootCandidate = volDir.absolutePath.substringBefore("/Android/data")
            // substringBefore returns the whole path when "/Android/data" is absent, so only a
            // path that starts with that segment yields an empty root and is skipped.
            if (rootCandidate.isNotEmpty()) {
                bookmarks.add(StorageBookmark("SD Card ${i + 1}", rootCandidate, "SD"))
            }
        }

        // The bookmark list is replaced as a whole, so calling this again after a permission
        // change does not duplicate entries.
        _uiState.update { it.copy(hasAllFilesPermission = hasManageAll, storageBookmarks = bookmarks) }
    }

    private fun initializeDefaultDirectory() {
        // This runs on IO because it deletes files before choosing where to start.
        viewModelScope.launch(Dispatchers.IO) {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val internalRoot = Environment.getExternalStorageDirectory()

            // Cleanup runs before the first listing, so removed names never appear in it.
            cleanupLegacyDummyFiles(downloadDir)

            // Hapus folder PowerZ_Workspace lama
            getApplication<Application>().getExternalFilesDir(null)?.let { scratchRoot ->
                File(scratchRoot, "PowerZ_Workspace").deleteRecursively()
            }

            // Direktori awal: Download, lalu root internal, lalu filesDir aplikasi
            val target = when {
                // The start directory falls back from Download to the storage root and then to the
                // app's private filesDir, which always exists.
                downloadDir.exists() -> downloadDir
                internalRoot.exists() -> internalRoot
                else -> getApplication<Application>().filesDir
            }
            // This returns at once. The listing itself runs in its own listingJob.
            navigateTo(target.absolutePath)
        }
    }

    internal fun cleanupLegacyDummyFiles(dir: File) {
        // A missing or read-only directory is skipped without any message.
        if (!dir.exists() || !dir.canWrite()) return
        val legacyDummyNames = setOf(
            "Alpha_Report_2026.txt",
            "Beta_Credentials.json",
            "alpine_rescue_boot.iso",
            "rescue_iso_bundle.tar.gz",
            "Encrypted_Vault_AES256.zip",
            "Extracted_Vault_AES256",
            "Extracted_ISO_Bundle",
            "Download.tar.gz",
            "KernelModule.kt"
        )
        
        // deleteRecursively covers names that are directories as well as plain files. Names that
        // are absent are ignored.
        legacyDummyNames.forEach { name ->
            val f = File(dir, name)
            if (f.exists()) {
                f.deleteRecursively()
            }
        }
    }

    fun navigateTo(path: String) {
        // A newer navigation, search or refresh cancels the listing still running.
        listingJob?.cancel()
        // The new job replaces the reference, so only the latest request can be cancelled from
        // here.
        listingJob = viewModelScope.launch(Dispatchers.IO) {
            navigateToDirectory(path)
        }
    }

    private suspend fun navigateToDirectory(path: String) {
        val dir = File(path)
        // A path that is missing or is a file is ignored silently: isLoading, currentPath and
        // items all stay as they were.
        if (!dir.exists() || !dir.isDirectory) return

        // isLoading is set only once the target is known to be a directory.
        _uiState.update { it.copy(isLoading = true) }

        try {
            val state = _uiState.value
            // Matching is a case-insensitive substring test on the name, for example " pho "
            // matches "Photos". An empty or all-blank query keeps every entry.
            val query = state.searchQuery.trim().lowercase()

            // listFiles returns null for an unreadable directory, so such a directory is shown as
            // empty rather than raising an error.
            val rawList = dir.listFiles() ?: emptyArray()
            val mapped = rawList
                .filter { file ->
                    // Sembunyikan aset legacy game dan file sampah dummy jika ada sisa
                    val name = file.name
                    // These four names are hidden whatever showHiddenFiles says.
                    val isLegacy = name == "ArmyKills" || name == "Bcxy" || name == "MediaCache" || name == ".pz_backup"
                    if (isLegacy || (file.isDirectory && name == ".."))
                        return@filter false
                    // On Android, File.isHidden is true for names that start with a dot.
                    if (file.isHidden && !state.showHiddenFiles) return@filter false
                    if (query.isNotEmpty() && !name.lowercase().contains(query)) return@filter false
                    true
                }
                .map { file -> FileTypeClassifier.toFileItem(file) }

            // Sort settings come from the same snapshot as the query, so a listing uses the
            // settings that were current when it started.
            val sorted = sortFileItems(mapped, state.sortBy, state.sortOrder)

            _uiState.update {
                // Every successful navigation or refresh clears the selection, including refreshes
                // triggered by search or the hidden toggle. A cancelled listing is stale and leaves
                // the state to the newer one.
                if (!currentCoroutineContext().isActive) it
                else it.copy(isLoading = false, currentPath = path, items = sorted, selectedPaths = emptySet())
            }
        } catch (e: Exception) {
            // On failure only isLoading is reset, and currentPath and items keep the previous
            // directory.
            _uiState.update { it.copy(isLoading = false) }
            showToast("Gagal membaca direktori: ${e.message}")
        }
    }

    fun refreshCurrentDirectory() {
        // currentPath is empty until the first listing succeeds, so calls made before that do
        // nothing.
        val path = _uiState.value.currentPath
        if (path.isNotEmpty()) {
            navigateTo(path)
        }
    }

    /**
     * Returns whether a navigation was started, so the caller can tell that nothing happened at
     * the top.
     */
    fun navigateUp(): Boolean {
        val currentFile = File(_uiState.value.currentPath)
        // parentFile is null at the filesystem root. An unreadable parent, such as a restricted
        // storage folder, also counts as having no way up.
        val parent = currentFile.parentFile
        if (parent != null && parent.canRead()) {
            navigateTo(parent.absolutePath)
            return true
        }
        return false
    }

    /**
     * Directories always come before files, whatever the sort order. Ascending or descending only
     * orders items within each group. For example, SIZE with DESCENDING lists every folder first
     * and then the files from largest to smallest. sortedWith is stable, so equal keys keep their
     * listing order.
     */
    internal fun sortFileItems(items: List<FileItem>, by: SortBy, order: SortOrder): List<FileItem> {
        val comparator = Comparator<FileItem> { o1, o2 ->
            if (o1.isDirectory != o2.isDirectory) {
                return@Comparator if (o1.isDirectory) -1 else 1
            }
            val result = when (by) {
                // Names are lowercased, so "apple" and "Banana" sort as a, b rather than by
                // character code.
                SortBy.NAME -> o1.name.lowercase().compareTo(o2.name.lowercase())
                SortBy.DATE -> o1.lastModified.compareTo(o2.lastModified)
                SortBy.SIZE -> o1.size.compareTo(o2.size)
                // Extensions are compared as they are, so uppercase extensions sort before
                // lowercase ones.
                SortBy.TYPE -> o1.extension.compareTo(o2.extension)
            }
            if (order == SortOrder.ASCENDING) result else -result
        }
        return items.sortedWith(comparator)
    }

    fun setSearchQuery(query: String) {
        // The query must be stored before the refresh, because the listing reads it from state.
        // The refresh also clears the selection.
        _uiState.update { it.copy(searchQuery = query) }
        refreshCurrentDirectory()
    }

    fun toggleHiddenFiles() {
        // Like the search query, this is read back by the refresh that follows, which re-lists the
        // directory from disk.
        _uiState.update { it.copy(showHiddenFiles = !it.showHiddenFiles) }
        refreshCurrentDirectory()
    }

    fun setSorting(sortBy: SortBy, sortOrder: SortOrder) {
        // Items already in memory are re-sorted without touching the disk, and the selection is
        // kept.
        _uiState.update { state ->
            state.copy(
                sortBy = sortBy,
                sortOrder = sortOrder,
                items = sortFileItems(state.items, sortBy, sortOrder)
            )
        }
    }

    fun toggleSelection(path: String) {
        _uiState.update { state ->
            val selected = state.selectedPaths.toMutableSet()
            // add returns false when the path is already present, which turns the call into a
            // toggle.
            if (!selected.add(path)) {
                selected.remove(path)
            }
            state.copy(selectedPaths = selected)
        }
    }

    fun selectAll() {
        _uiState.update { state ->
            val allPaths = state.items.map { it.path }.toSet()
            // Only the counts are compared. For example, with 5 items, 3 selected becomes all 5,
            // and 5 selected becomes none. An empty folder stays with an empty selection.
            if (state.selectedPaths.size == allPaths.size) {
                state.copy(selectedPaths = emptySet())
            } else {
                state.copy(selectedPaths = allPaths)
            }
        }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selectedPaths = emptySet()) }
    }

    fun toggleTheme() {
        _uiState.update { it.copy(isDarkTheme = !it.isDarkTheme) }
    }

    fun toggleViewMode() {
        _uiState.update { it.copy(viewMode = if (it.viewMode == ViewMode.LIST) ViewMode.GRID else ViewMode.LIST) }
    }

    fun showToast(message: String) {
        // The message stays until consumeToast. A second call before that replaces the first
        // message.
        _uiState.update { it.copy(toastMessage = message) }
    }

    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /**
     * The default argument reads the selection at call time. Only paths are stored here, and
     * nothing on disk changes until paste.
     */
    fun copySelectedToClipboard(paths: Set<String> = _uiState.value.selectedPaths) {
        if (paths.isEmpty()) return
        _uiState.update { it.copy(selectedPaths = emptySet(), clipboardPaths = paths, clipboardMode = ClipboardMode.COPY) }
        showToast("${paths.size} item disalin")
    }

    fun cutSelectedToClipboard(paths: Set<String> = _uiState.value.selectedPaths) {
        // The same bookkeeping as copy applies; CUT mode only tells the paste step how to treat
        // the sources.
        if (paths.isEmpty()) return
        _uiState.update { it.copy(selectedPaths = emptySet(), clipboardPaths = paths, clipboardMode = ClipboardMode.CUT) }
        showToast("${paths.size} item dipindahkan")
    }

    fun clearClipboard() {
        _uiState.update { it.copy(clipboardPaths = emptySet(), clipboardMode = ClipboardMode.NONE) }
    }

    fun pasteClipboardHere() {
        // The snapshot is taken before launching, so the clipboard and destination are fixed at
        // the moment of the tap even if the user navigates away.
        val state = _uiState.value
        if (state.clipboardPaths.isEmpty() || state.clipboardMode == ClipboardMode.NONE) return
        val destDir = File(state.currentPath)
        viewModelScope.launch(Dispatchers.IO) {
            pasteClipboardInto(state, destDir)
        }
    }

    fun createNewFolder(folderName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val dir = File(_uiState.value.currentPath, folderName)
            // mkdirs also creates missing parents, so a name containing "/" makes nested folders.
            // It returns false when the folder already exists, which is reported as a failure.
            if (dir.mkdirs()) {
                refreshCurrentDirectory()
                showToast("Folder \"$folderName\" dibuat")
            } else {
                showToast("Gagal membuat folder")
            }
        }
    }

    fun renameFile(item: FileItem, newName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            renameFileTo(item, newName)
        }
    }

    fun deleteFiles(paths: Set<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            // This job is not stored in activeOperationJob, so cancelActiveOperation does not stop
            // it.
            DeleteFilesWork(paths, this@FileManagerViewModel).run()
        }
    }

    fun computeProperties(item: FileItem) {
        viewModelScope.launch(Dispatchers.IO) {
            // Also runs untracked on IO.
            ComputePropertiesWork(item, this@FileManagerViewModel).run()
        }
    }

    fun dismissProperties() {
        _uiState.update { it.copy(propertiesInfo = null) }
    }

    /** Salin isi folder SAF ke direktori lokal lalu buka hasilnya */
    fun importSafFolderUri(treeUri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            // If no DocumentFile can be built from the URI, the import ends with no message.
            val docTree = DocumentFile.fromTreeUri(context, treeUri) ?: return@launch
            
            // Prioritaskan folder saat ini; jika tidak bisa ditulis, gunakan penyimpanan privat aplikasi
            val currentDir = File(_uiState.value.currentPath)
            // Importing into the current folder needs it to exist and be writable. Otherwise the
            // app's external files directory is used, or filesDir when that is unavailable.
            val destinationRoot = if (currentDir.exists() && currentDir.canWrite()) {
                currentDir
            } else {
                context.getExternalFilesDir(null) ?: context.filesDir
            }
            
            // If this folder already exists, its contents are merged. Files with the same name are
            // truncated and overwritten by the copy.
            // A name that would lead out of destinationRoot is replaced like a missing one.
            val mountDir = File(destinationRoot, docTree.name?.takeIf { ArchiveHelper.isWithinDirectory(destinationRoot, File(destinationRoot, it)) } ?: "SAF_Folder")
            // The result is ignored because an existing folder is fine: its contents are merged.
            mountDir.mkdirs()
            try {
                copyDocRecursive(context, docTree, mountDir)
            } catch (e: Exception) {
                // A document that cannot be read or a destination that cannot be written ends the
                // import with a message; what was copied so far stays.
                showToast("Gagal mengimpor folder: ${e.message}")
                return@launch
            }
            // The view navigates only after every file has been copied, so the first listing
            // already shows the full import.
            navigateTo(mountDir.absolutePath)
            showToast("Folder \"${mountDir.name}\" dibuka")
        }
    }

    private fun copyDocRecursive(context: Application, doc: DocumentFile, destDir: File) {
        // Recursion goes as deep as the source tree.
        val children = doc.listFiles()
        for (child in children) {
            // Children whose name cannot be read are skipped.
            val childName = child.name ?: continue
            // So are names that would lead out of destDir, such as "..".
            if (!ArchiveHelper.isWithinDirectory(destDir, File(destDir, childName))) continue
            if (child.isDirectory) {
                val subDir = File(destDir, childName)
                subDir.mkdirs()
                copyDocRecursive(context, child, subDir)
            } else {
                val destFile = File(destDir, childName)
                // When the resolver gives no stream, the file is skipped and no empty destination
                // file is created. outputStream truncates any existing file first.
                context.contentResolver.openInputStream(child.uri)?.use { input ->
                    BufferedInputStream(input, 8192).use { buffered ->
                        destFile.outputStream().buffered(8192).use { output ->
                            buffered.copyTo(output, 8192)
                        }
                    }
                }
            }
        }
    }

    // ── Archive engine ────────────────────────────────────────────────────────

    fun openArchiveViewer(archiveFile: File, password: String = "") {
        // viewModelScope runs on the main dispatcher, and this job is not tracked, so
        // cancelActiveOperation does not affect it.
        viewModelScope.launch {
            openArchive(archiveFile, password)
        }
    }

    fun extractHere(archiveFile: File, password: String = "") {
        // parentFile is null only for a bare relative name, and in that case the current folder is
        // used.
        val destDir = archiveFile.parentFile ?: File(_uiState.value.currentPath)
        // OTOMATIS overwrite di mode ini
        extractArchiveWithConfig(ExtractConfig(
            archiveFile = archiveFile, 
            destinationDir = destDir, 
            password = password,
            overwritePolicy = OverwritePolicy.OVERWRITE
        ))
    }

    fun onTapArchiveItem(item: FileItem) {
        // A non-null item is what shows the archive quick-action sheet. dismissQuickActionSheet
        // sets it back to null.
        _uiState.update { it.copy(quickActionArchiveItem = item) }
    }

    fun onTapRegularFile(item: FileItem) {
        // The regular-file dialog is driven the same way, by a non-null activeFileActionItem.
        _uiState.update { it.copy(activeFileActionItem = item) }
    }

    fun dismissQuickActionSheet() {
        _uiState.update { it.copy(quickActionArchiveItem = null) }
    }

    fun dismissRegularFileDialog() {
        _uiState.update { it.copy(activeFileActionItem = null) }
    }

    fun openExtractDialog(archiveFile: File, selectedEntries: Set<String>? = null, passwordRequired: Boolean = false) {
        _uiState.update {
            it.copy(
                extractDialogArchiveFile = archiveFile,
                extractDialogSelectedEntries = selectedEntries,
                extractDialogPasswordRequired = passwordRequired
            )
        }
    }

    fun dismissExtractDialog() {
        // These are the same three fields that extractArchiveWithConfig resets before it starts.
        _uiState.update { it.copy(extractDialogArchiveFile = null, extractDialogSelectedEntries = null, extractDialogPasswordRequired = false) }
    }

    fun dismissPasswordPrompt() {
        // The action is reset to an empty string rather than null, in step with the target file.
        _uiState.update { it.copy(passwordPromptTargetFile = null, passwordPromptAction = "") }
    }

    fun extractAndOpenNestedEntry(entry: ArchiveEntryItem) {
        val archive = _uiState.value.viewingArchiveFile ?: return
        val password = _uiState.value.viewingArchivePassword
        // For example, "/sdcard/Download/a.zip" extracts into "/sdcard/Download/a_extracted". An
        // archive with no parent uses cacheDir.
        val extractDir = File(archive.parentFile ?: getApplication<Application>().cacheDir, "${archive.nameWithoutExtension}_extracted")
        activeOperationJob?.cancel()
        activeOperationJob = viewModelScope.launch {
            ExtractAndOpenNestedEntryWork(archive, extractDir, password, entry, this@FileManagerViewModel).run()
        }
    }

    fun extractArchiveWithConfig(config: ExtractConfig) {
        // The dialog is closed before the job starts, so it never stays open over the progress
        // display.
        _uiState.update { it.copy(extractDialogArchiveFile = null, extractDialogSelectedEntries = null, extractDialogPasswordRequired = false) }
        activeOperationJob?.cancel()
        activeOperationJob = viewModelScope.launch {
            ExtractArchiveWithConfigWork(config, this@FileManagerViewModel).run()
        }
    }

    fun removeSelectedEntriesFromCurrentArchive(entryPaths: Set<String>) {
        val archive = _uiState.value.viewingArchiveFile ?: return
        val password = _uiState.value.viewingArchivePassword
        // Removal is not tracked in activeOperationJob and cannot be cancelled from here.
        viewModelScope.launch {
            removeArchiveEntries(archive, entryPaths, password)
        }
    }

    fun createArchive(config: CreateArchiveConfig) {
        // Selected paths that no longer exist are dropped. If none are left, the dialog stays open
        // and a toast explains why.
        val sources = _uiState.value.selectedPaths.map { File(it) }.filter { it.exists() }
        if (sources.isEmpty()) {
            showToast("Pilih minimal 1 file untuk dikompres")
            return
        }
        _uiState.update { it.copy(showCreateArchiveDialog = false) }
        activeOperationJob?.cancel()
        activeOperationJob = viewModelScope.launch {
            CreateArchiveWork(sources, config, this@FileManagerViewModel).run()
        }
    }

    fun testArchiveIntegrity(archiveFile: File, password: String = "") {
        activeOperationJob?.cancel()
        activeOperationJob = viewModelScope.launch {
            testArchive(archiveFile, password)
        }
    }

    fun cancelActiveOperation() {
        val job = activeOperationJob
        job?.cancel()
        // Stopping the foreground service and marking progress inactive is bundled here so it can
        // run both now and after completion.
        val reset = {
            ArchiveForegroundService.stop(getApplication())
            _uiState.update { it.copy(progressState = ArchiveProgressState(isActive = false)) }
        }
        reset()
        // An update already on its way from the IO thread can land after that reset, so it is
        // repeated once the job has finished, unless a newer job has taken its place.
        job?.invokeOnCompletion { if (activeOperationJob === job) reset() }
        showToast("Dibatalkan")
    }

    fun addSelectedFilesToArchive() {
        val selected = _uiState.value.selectedPaths.map { File(it) }
        // The one selected .zip or .7z is the target; every other selected item is added to it.
        val archive = selected.singleOrNull { it.isFile && it.extension.lowercase() in setOf("zip", "7z") }
        // The size check makes sure that at least one item besides the archive is selected.
        if (archive == null || selected.size < 2) {
            showToast("Pilih 1 archive zip/7z dan file yang akan ditambahkan")
            return
        }
        activeOperationJob?.cancel()
        activeOperationJob = viewModelScope.launch {
            // Files are added with an empty password. The count in the toast excludes the archive
            // itself.
            addFilesToArchiveAction(archive, "", selected - archive).fold(
                onSuccess = {
                    clearSelection()
                    refreshCurrentDirectory()
                    showToast("${selected.size - 1} item ditambahkan ke ${archive.name}")
                },
                onFailure = { showToast("Gagal menambahkan: ${it.message}") }
            )
        }
    }

    fun openCreateArchiveDialog() {
        _uiState.update { it.copy(showCreateArchiveDialog = true) }
    }

    fun dismissCreateArchiveDialog() {
        _uiState.update { it.copy(showCreateArchiveDialog = false) }
    }

    fun toggleArchiveEntrySelection(entryPath: String) {
        _uiState.update { state ->
            val sel = state.selectedArchiveEntryPaths.toMutableSet()
            // The same add-or-remove toggle as file selection.
            if (!sel.add(entryPath)) sel.remove(entryPath)
            state.copy(selectedArchiveEntryPaths = sel)
        }
    }

    fun selectAllArchiveEntries() {
        _uiState.update { state ->
            state.copy(selectedArchiveEntryPaths = state.viewingArchiveEntries.map { it.path }.toSet())
        }
    }

    fun clearArchiveEntrySelection() {
        _uiState.update { it.copy(selectedArchiveEntryPaths = emptySet()) }
    }

    fun closeArchiveViewer() {
        // The stored password is cleared together with the entries, so the next archive opened
        // starts without one.
        _uiState.update {
            it.copy(
                viewingArchiveFile = null,
                viewingArchivePassword = "",
                viewingArchiveEntries = emptyList(),
                selectedArchiveEntryPaths = emptySet()
            )
        }
    }
}
