/*
 * Shows the contents of an archive as a browsable folder tree, even though the archive supplies
 * only a flat list of entry paths. ArchiveViewScreen keeps three pieces of screen state: the
 * current folder prefix, the entry whose action dialog is open, and the entry whose properties
 * dialog is open. Each time the entries or the prefix change, buildCurrentLevelNodes turns the
 * flat list into the folders and files found directly at that prefix. The caller owns the
 * selection set and every archive operation, and the screen only reports taps through its
 * callbacks. The back key first clears any selection, then moves up one folder, and only at the
 * root closes the view.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CardBlueGradientBrush
import com.example.ui.theme.CardBorderGradientBrush
import com.example.ui.theme.DividerGlowBrush
import com.example.ui.theme.EmeraldHeaderBright
import com.example.ui.theme.FolderYellow
import com.example.ui.theme.MainBlueGradientBrush
import com.example.ui.theme.TextPrimaryLight
import com.example.ui.theme.TopBarBlueGradientBrush
import java.io.File

/**
 * Renders the archive browser with a header, a list of the current level, a bottom action bar, and
 * two dialogs. Selection and all extract, remove and test work are passed up through the
 * callbacks, so this function changes only its local navigation and dialog state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveViewScreen(
    archiveFile: File,
    entries: List<ArchiveEntryItem>,
    selectedEntryPaths: Set<String>,
    onToggleSelectEntry: (String) -> Unit,
    onSelectAllEntries: () -> Unit,
    onClearEntrySelection: () -> Unit,
    onExtractAll: () -> Unit,
    onExtractSelected: (Set<String>) -> Unit,
    onExtractAndOpenNestedArchive: (ArchiveEntryItem) -> Unit,
    onRemoveSelectedEntries: (Set<String>) -> Unit,
    onTestArchiveIntegrity: () -> Unit,
    onCloseArchiveView: () -> Unit
) {
    // The empty string means the archive root. Every prefix this function sets ends with '/', for
    // example "docs/img/". Because the state is keyed on archiveFile, passing a different archive
    // rebuilds it and returns the view to the root.
    val currentFolderPrefixState = remember(archiveFile) { mutableStateOf("") }
    var currentFolderPrefix by currentFolderPrefixState
    // This holder is kept as a State object, not only as a delegate, so the same instance can be
    // handed to ArchiveEntryItemContent together with the prefix state, and both sides see one
    // value. When it is non-null, the action dialog below is shown for that entry.
    val actionTargetEntryState = remember { mutableStateOf<ArchiveEntryItem?>(null) }
    var actionTargetEntry by actionTargetEntryState
    // When this is non-null, the properties dialog is shown. The action dialog sets it and clears
    // its own target at the same moment, so only one of the two dialogs is open at a time.
    var propertiesTargetEntry by remember { mutableStateOf<ArchiveEntryItem?>(null) }

    // Build virtual folder hierarchy for current prefix
    val currentNodes = remember(entries, currentFolderPrefix) {
        // This recomputes only when the entry list or the prefix changes, so it does not run again
        // for selection changes or for dialogs opening and closing.
        buildCurrentLevelNodes(entries, currentFolderPrefix)
    }

    // Intercept hardware and gesture back button to step back into parent folders or close view
    BackHandler {
        // Clearing the selection comes first. With items selected, the back key never leaves the
        // current folder or closes the view.
        if (selectedEntryPaths.isNotEmpty()) {
            onClearEntrySelection()
        } else if (currentFolderPrefix.isNotEmpty()) {
            // This steps up one level: "a/b/" becomes "a/b", then "a/". A top-level prefix such as
            // "a/" becomes "a", which has no '/', so the result is the root "".
            val pathWithoutTrailingSlash = currentFolderPrefix.trimEnd('/')
            currentFolderPrefix = if (pathWithoutTrailingSlash.contains('/')) {
                pathWithoutTrailingSlash.substringBeforeLast('/') + "/"
            } else {
                ""
            }
        } else {
            // This is reached only at the root with nothing selected.
            onCloseArchiveView()
        }
    }

    // Check if the active archive file is compatible with editing/modification (ZIP or 7Z)
    val canModifyArchive = remember(archiveFile) {
        // The extension check ignores case, so "Backup.ZIP" and "data.7Z" both allow removal.
        // Every other extension hides the remove button.
        val ext = archiveFile.extension.lowercase()
        ext == "zip" || ext == "7z"
    }

    Scaffold(
        topBar = {
            Column(
                modifier = Modifier.background(TopBarBlueGradientBrush),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TopAppBar(
                    title = {
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(
                                text = archiveFile.name,
                                color = TextPrimaryLight,
                                fontWeight = FontWeight.ExtraBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // At the root, the subtitle shows the number of nodes listed at that
                            // level (folders plus files, after skipped paths are dropped) and the
                            // archive's size on disk. Inside a folder it shows the prefix as a
                            // path, for example "a/b/" is shown as "/a/b".
                            val subtitlePath = if (currentFolderPrefix.isEmpty()) {
                                "${currentNodes.size} item • ${formatBytes(archiveFile.length())}"
                            } else {
                                "/${currentFolderPrefix.trimEnd('/')}"
                            }
                            Text(
                                text = subtitlePath,
                                color = EmeraldHeaderBright,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = onCloseArchiveView,
                            modifier = Modifier.testTag("close_archive_view_button")
                        ) {
                            Icon(imageVector = AppIcons.close, contentDescription = "Tutup")
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = onTestArchiveIntegrity,
                            modifier = Modifier.testTag("archive_view_test_crc_button")
                        ) {
                            Icon(imageVector = AppIcons.verified, contentDescription = "Test CRC")
                        }
                        IconButton(
                            onClick = {
                                if (selectedEntryPaths.isNotEmpty()) {
                                    onClearEntrySelection()
                                } else {
                                    onSelectAllEntries()
                                }
                            },
                            modifier = Modifier.testTag("archive_view_select_all_button")
                        ) {
                            Icon(imageVector = AppIcons.selectAll, contentDescription = "Pilih Semua")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(DividerGlowBrush)
                )
            }
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TopBarBlueGradientBrush)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(DividerGlowBrush)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The bottom bar has two modes. With a selection it shows the count and the
                    // actions on the selection, otherwise it shows a hint and Extract All.
                    if (selectedEntryPaths.isNotEmpty()) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = "${selectedEntryPaths.size} dipilih", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        }
                        // Removal is offered only for archives that passed the zip or 7z extension
                        // check above.
                        if (canModifyArchive) {
                            // The full selected path set is passed as it is, including any paths
                            // selected while in other folders.
                            OutlinedButton(
                                onClick = { onRemoveSelectedEntries(selectedEntryPaths) },
                                modifier = Modifier.testTag("remove_entries_from_archive_button")
                            ) {
                                Text("Hapus")
                            }
                        }
                        Button(
                            onClick = { onExtractSelected(selectedEntryPaths) },
                            modifier = Modifier.testTag("extract_selected_entries_button")
                        ) {
                            Icon(imageVector = AppIcons.unarchive, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Extract (${selectedEntryPaths.size})")
                        }
                    } else {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = "Isi Archive", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                            Text(
                                text = "Tap folder untuk buka • Tap file untuk opsi",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Button(
                            onClick = onExtractAll,
                            modifier = Modifier.testTag("extract_all_from_view_button")
                        ) {
                            Text("Extract Semua")
                        }
                    }
                }
            }
        },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MainBlueGradientBrush),
            contentAlignment = Alignment.TopStart
        ) {
            // The background box fills the area behind the transparent bars. The list adds the
            // Scaffold's inner padding to its content padding so the first and last rows can
            // scroll clear of the top and bottom bars.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("archive_entries_list"),
                contentPadding = PaddingValues(
                    start = 10.dp,
                    top = innerPadding.calculateTopPadding() + 6.dp,
                    end = 10.dp,
                    bottom = innerPadding.calculateBottomPadding() + 12.dp
                ),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Up Navigation row (if inside a subfolder)
                if (currentFolderPrefix.isNotEmpty()) {
                    // This key cannot collide with an entry key. The row exists only when the
                    // prefix is non-empty, and every node path then begins with that prefix and so
                    // contains '/', while this key contains none.
                    item(key = "..archive_up..") {
                        val cardShape = RoundedCornerShape(14.dp)
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(cardShape)
                                .background(CardBlueGradientBrush)
                                .border(1.dp, CardBorderGradientBrush, cardShape)
                                .clickable {
                                    // This uses the same parent calculation as the back handler,
                                    // so "a/b/" becomes "a/" and "a/" becomes the root.
                                    val pathWithoutTrailingSlash = currentFolderPrefix.trimEnd('/')
                                    currentFolderPrefix = if (pathWithoutTrailingSlash.contains('/')) {
                                        pathWithoutTrailingSlash.substringBeforeLast('/') + "/"
                                    } else {
                                        ""
                                    }
                                }
                                .testTag("archive_navigate_up_row"),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                                    Icon(
                                        imageVector = AppIcons.subdirectoryArrowLeft,
                                        contentDescription = "Up",
                                        modifier = Modifier.size(24.dp),
                                        tint = FolderYellow
                                    )
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(
                                    text = "..",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                }

                // Keys are entry paths, and these are unique in the list. Files and folders are
                // each held in a map keyed by name, and a folder's path ends in '/' while a file's
                // path does not.
                items(
                    count = currentNodes.size,
                    key = { currentNodes[it].entry.path }
                ) { index ->
                    ArchiveEntryItemContent(currentNodes, selectedEntryPaths, onToggleSelectEntry, currentFolderPrefixState, actionTargetEntryState, index)
                }
            }
        }
    }

    // Actions dialog for files inside the archive
    actionTargetEntry?.let { item ->
        AlertDialog(
            onDismissRequest = { actionTargetEntry = null },
            confirmButton = {
                TextButton(onClick = { actionTargetEntry = null }) { Text("Tutup") }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The file icon is chosen from the entry's name alone, through
                    // FileTypeClassifier, with the entry's extension passed separately.
                    ZArchiverFileIcon(category = FileTypeClassifier.classifyByName(item.name, false), extension = item.extension, size = 38.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(text = item.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text(text = formatBytes(item.uncompressedSize), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                    
                    // Offer opening only for nested archives, disk images and packages
                    if (item.isSpecialImageOrPackage || FileTypeClassifier.isArchiveFile(item.name)) {
                        // Clearing the target before calling back closes this dialog in the same
                        // step that starts the nested open, so the dialog does not stay over
                        // whatever screen the caller shows next.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    actionTargetEntry = null
                                    onExtractAndOpenNestedArchive(item)
                                }
                                .testTag("open_nested_archive_button"),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surface
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(imageVector = AppIcons.unarchive, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                Spacer(modifier = Modifier.width(12.dp))
                                Text("Buka ${item.extension.uppercase()}", style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }

                    // Extract single option
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                actionTargetEntry = null
                                // Single-file extraction uses the same callback as selection
                                // extraction, with a one-element set holding this entry's path.
                                onExtractSelected(setOf(item.path))
                            }
                            .testTag("extract_single_entry_button"),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(imageVector = AppIcons.unarchive, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("Ekstrak File Ini", style = MaterialTheme.typography.titleSmall)
                        }
                    }

                    // Show properties option
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                actionTargetEntry = null
                                // The properties dialog reads everything from the stored entry. It
                                // does no lookup of its own, so it shows exactly the fields that
                                // entry carries.
                                propertiesTargetEntry = item
                            }
                            .testTag("entry_properties_button"),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(imageVector = AppIcons.info, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("Detail File", style = MaterialTheme.typography.titleSmall)
                        }
                    }
                }
            }
        )
    }

    // Show detailed properties of the selected archive entry
    propertiesTargetEntry?.let { item ->
        AlertDialog(
            onDismissRequest = { propertiesTargetEntry = null },
            confirmButton = {
                TextButton(onClick = { propertiesTargetEntry = null }) { Text("Tutup") }
            },
            title = {
                Text(text = "Properties: ${item.name}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text = "Path: ${item.path}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Ukuran Asli: ${formatBytes(item.uncompressedSize)} (${item.uncompressedSize} B)", style = MaterialTheme.typography.bodySmall)
                    // The percentage shown here comes from the entry's compressionRatioPercent and
                    // is not calculated in this dialog.
                    Text(text = "Ukuran Terkompresi: ${formatBytes(item.compressedSize)} (${item.compressionRatioPercent}%)", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Metode Kompresi: ${item.method}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "CRC32: ${item.formattedCrc}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Tanggal: ${formatTimestamp(item.lastModified)}", style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}

/**
 * Turns a flat list of archive entries into the nodes shown directly at one folder prefix. Folders
 * come first and files second, each group sorted by name without regard to case. Folders that have
 * no entry of their own are made up from deeper paths. Each folder carries the number of distinct
 * direct children found beneath it.
 */
private fun buildCurrentLevelNodes(
    allEntries: List<ArchiveEntryItem>,
    currentFolderPrefix: String
): List<ArchiveFolderViewNode> {
    // Normalises the prefix so it has no leading slash and exactly one trailing slash: "/a/b" and
    // "a/b/" both become "a/b/". An empty prefix stays as the root.
    val safePrefix = if (currentFolderPrefix.isEmpty()) "" else currentFolderPrefix.trimStart('/').trimEnd('/') + "/"
    // The file and folder maps are keyed by the name at this level. A repeated file name keeps the
    // last entry written.
    val directFiles = mutableMapOf<String, ArchiveEntryItem>()
    val directFolders = mutableMapOf<String, ArchiveEntryItem>()
    // Maps each folder name to the set of names found directly inside it. Using a set means many
    // files under the same subfolder count as one child.
    val directChildCount = mutableMapOf<String, MutableSet<String>>()

    allEntries.forEach { entry ->
        if (FileTypeClassifier.shouldSkipArchiveEntryPath(entry.path)) return@forEach
        // Backslashes become '/' and leading slashes are removed, so "\\docs\\a.txt" is handled as
        // "docs/a.txt".
        val normPath = entry.path.replace('\\', '/').trimStart('/')
        // The prefix ends in '/', so prefix "a/" matches "a/x.txt" but not "ab/x.txt".
        if (safePrefix.isNotEmpty() && !normPath.startsWith(safePrefix)) return@forEach

        val relativePath = normPath.removePrefix(safePrefix).trimEnd('/')
        // The entry for the current folder itself, such as "a/b/" while viewing "a/b/", leaves an
        // empty remainder and is dropped here.
        if (relativePath.isEmpty()) return@forEach
        
        if (!relativePath.contains('/')) {
            // An entry counts as a directory if it is flagged as one or its path ends in '/'.
            // Assigning it here replaces any placeholder made earlier from a deeper path, so the
            // folder keeps the real entry's data, with the path rewritten to the normalised prefix
            // plus a trailing '/'.
            if (entry.isDirectory || normPath.endsWith("/")) {
                directFolders[relativePath] = entry.copy(path = "${safePrefix}${relativePath}/", name = relativePath, isDirectory = true)
                // This gives an empty folder a count of zero without wiping children that deeper
                // entries have already recorded.
                if (!directChildCount.containsKey(relativePath)) {
                    directChildCount[relativePath] = mutableSetOf()
                }
            } else {
                // The file's path is stored in normalised form, with forward slashes and no
                // leading slash. This is the path used as the list key.
                directFiles[relativePath] = entry.copy(path = "${safePrefix}${relativePath}", name = relativePath, isDirectory = false)
            }
        } else {
            // As an example, with prefix "a/" and entry "a/b/c/d.txt", the remainder is
            // "b/c/d.txt", the folder is "b" and the direct child is "c".
            val folderName = relativePath.substringBefore('/')
            val afterFolderName = relativePath.substringAfter('/').trimEnd('/')
            val subChildName = afterFolderName.substringBefore('/')
            // Empty segments, such as the one in "b//c", and names starting with "." are not
            // counted. They can still cause the folder to be created below.
            if (subChildName.isNotEmpty() && !subChildName.startsWith(".")) {
                val countSet = directChildCount.getOrPut(folderName) { mutableSetOf() }
                countSet.add(subChildName)
            }
            
            // A placeholder folder is made only when nothing is stored yet for that name. It takes
            // the timestamp and encryption flag of the first deeper entry seen and has zero sizes.
            // A real directory entry found later replaces it.
            if (!directFolders.containsKey(folderName)) {
                directFolders[folderName] = ArchiveEntryItem(
                    path = "${safePrefix}${folderName}/",
                    name = folderName,
                    isDirectory = true,
                    compressedSize = 0,
                    uncompressedSize = 0,
                    lastModified = entry.lastModified,
                    method = "Folder",
                    isEncrypted = entry.isEncrypted
                )
            }
        }
    }

    // Sort folders individually
    val sortedFolders = directFolders.values.sortedBy { it.name.lowercase() }.map { node ->
        ArchiveFolderViewNode(entry = node, directChildCount = directChildCount[node.name]?.size ?: 0)
    }
    // Sort files individually
    val sortedFiles = directFiles.values.sortedBy { it.name.lowercase() }.map { node ->
        ArchiveFolderViewNode(entry = node, directChildCount = 0)
    }

    // A name that is both a file and a folder at this level appears twice, once in each group,
    // with different paths.
    return sortedFolders + sortedFiles
}
