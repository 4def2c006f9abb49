/*
 * Draws the app's only screen from a FileManagerUiState snapshot and sends each user action to
 * FileManagerViewModel as a method call. PowerZApp chooses between the archive viewer and
 * FileBrowserScreen, lays the progress card over either one, and shows the extract and password
 * dialogs whenever their fields in uiState are set. FileBrowserScreen builds the top bar, the
 * bottom action bar, the bookmark chips and the list or grid. It keeps only short-lived dialog
 * targets (rename, delete, new folder, sort menu) in remembered local state. Most dialogs appear
 * while a nullable field is non-null and close once that field is cleared. The two private helpers
 * at the end start other activities: one opens a file through a FileProvider, the other opens the
 * all-files access settings.
 */
package com.example

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.example.ui.theme.DividerGlowBrush
import com.example.ui.theme.EmeraldHeaderBright
import com.example.ui.theme.PowerZTheme
import com.example.ui.theme.TextPrimaryLight
import com.example.ui.theme.TextSecondaryMuted
import com.example.ui.theme.TopBarBlueGradientBrush
import java.io.File
import java.util.Locale

/**
 * The main screen: the file browser, or the archive viewer while an archive is open, with the
 * dialogs and the progress card of the running archive job on top.
 */
@Composable
fun PowerZApp(viewModel: FileManagerViewModel, uiState: FileManagerUiState) {
    // The context is read here, during composition, because the LaunchedEffect block below runs as
    // a coroutine and cannot read LocalContext itself.
    val context = LocalContext.current

    // Each message is shown once, then consumed.
    LaunchedEffect(uiState.toastMessage) {
        // The effect restarts whenever the key changes, and a null message does nothing.
        // consumeToast runs after showing, so the same text set again later counts as a new key
        // and is shown again.
        uiState.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }
    // The all-files permission may have been granted in the system settings meanwhile.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshPermissionsAndBookmarks() }

    // The Box lets the progress card sit on top of whichever screen is drawn and be aligned to its
    // bottom edge.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize()) {
            // This local is captured by the viewer's lambdas below, so they all act on this
            // non-null File and do not read uiState again.
            val viewingArchive = uiState.viewingArchiveFile
            if (viewingArchive != null) {
                // The viewer is drawn on dark gradients, so it keeps the dark colours in either theme.
                PowerZTheme(darkTheme = true) {
                    // This inner Surface takes its background from the dark theme just applied,
                    // because the outer Surface took its colour from the app theme.
                    Surface(color = MaterialTheme.colorScheme.background) {
                        // Extract-all passes only the archive to openExtractDialog, and
                        // extract-selected also passes the chosen entries. The integrity test
                        // reuses the password the archive was opened with.
                        ArchiveViewScreen(
                            archiveFile = viewingArchive,
                            entries = uiState.viewingArchiveEntries,
                            selectedEntryPaths = uiState.selectedArchiveEntryPaths,
                            onToggleSelectEntry = viewModel::toggleArchiveEntrySelection,
                            onSelectAllEntries = viewModel::selectAllArchiveEntries,
                            onClearEntrySelection = viewModel::clearArchiveEntrySelection,
                            onExtractAll = { viewModel.openExtractDialog(viewingArchive) },
                            onExtractSelected = { viewModel.openExtractDialog(viewingArchive, it) },
                            onExtractAndOpenNestedArchive = viewModel::extractAndOpenNestedEntry,
                            onRemoveSelectedEntries = viewModel::removeSelectedEntriesFromCurrentArchive,
                            onTestArchiveIntegrity = { viewModel.testArchiveIntegrity(viewingArchive, uiState.viewingArchivePassword) },
                            onCloseArchiveView = viewModel::closeArchiveViewer
                        )
                    }
                }
            } else {
                // FileBrowserScreen leaves composition while an archive is open, so its remembered
                // local state is lost. That state covers the sort menu, rename and delete targets,
                // and the new-folder flag, and it starts fresh when the viewer closes.
                FileBrowserScreen(viewModel, uiState)
            }

            // The card is declared after the screen, so the Box draws it on top. isActive is
            // always true in the states built by reportProgress and reportExtractProgress.
            if (uiState.progressState.isActive) {
                ArchiveProgressCard(
                    progress = uiState.progressState,
                    onCancel = viewModel::cancelActiveOperation,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }

    // The default destination is the archive's own folder. A File with no parent, such as a bare
    // relative name, falls back to the browser's current path. The viewer's password is offered
    // only when this archive is the one open in the viewer; any other archive starts with an empty
    // password.
    uiState.extractDialogArchiveFile?.let { archive ->
        ExtractDialog(
            archiveFile = archive,
            initialDestinationDir = archive.parent ?: uiState.currentPath,
            selectedEntries = uiState.extractDialogSelectedEntries,
            initialPassword = if (archive == uiState.viewingArchiveFile) uiState.viewingArchivePassword else "",
            passwordRequiredPrompt = uiState.extractDialogPasswordRequired,
            onDismiss = viewModel::dismissExtractDialog,
            onConfirm = viewModel::extractArchiveWithConfig
        )
    }

    // VIEW retries opening the archive, TEST retries the integrity test, with the typed password.
    uiState.passwordPromptTargetFile?.let { archive ->
        var password by remember(archive) { mutableStateOf("") }
        // The typed password is remembered per archive, so a prompt for a different file starts
        // blank. On OK, the action is read into a local before dismissPasswordPrompt is called, so
        // the choice does not depend on what dismissing leaves in uiState. Any action other than
        // "TEST" reopens the viewer.
        AlertDialog(
            onDismissRequest = viewModel::dismissPasswordPrompt,
            title = { Text("Masukkan Password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The archive's name is shown above the field, so the user can see which file
                    // is asking for the password.
                    Text(archive.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                    // PasswordVisualTransformation only masks the characters on screen; the
                    // remembered value still holds the plain text.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("password_prompt_input")
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val action = uiState.passwordPromptAction
                        viewModel.dismissPasswordPrompt()
                        if (action == "TEST") viewModel.testArchiveIntegrity(archive, password) else viewModel.openArchiveViewer(archive, password)
                    },
                    modifier = Modifier.testTag("password_prompt_confirm_button")
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissPasswordPrompt) { Text("Batal") } }
        )
    }
}

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FileBrowserScreen(viewModel: FileManagerViewModel, uiState: FileManagerUiState) {
    // This context is used both to finish the Activity on back at the root and to start the
    // settings and viewer intents.
    val context = LocalContext.current
    // Selection mode is not a separate flag; it holds whenever any path is selected. It changes
    // what a tap does, what back does and what the bottom bar shows.
    val selecting = uiState.selectedPaths.isNotEmpty()
    // The sort menu, the new-folder dialog, the rename target and the delete targets are local UI
    // state. A null renameTarget or deleteTargets means that dialog is closed; a value opens it
    // for that item or set of paths.
    var sortMenuExpanded by remember { mutableStateOf(false) }
    var showNewFolderDialog by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<FileItem?>(null) }
    var deleteTargets by remember { mutableStateOf<Set<String>?>(null) }
    // OpenDocumentTree gives null when the user backs out of the picker, so only a folder that was
    // really picked reaches importSafFolderUri.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.importSafFolderUri(uri)
    }

    // Back first clears the selection, then goes up one folder, and leaves the app at the root.
    BackHandler {
        // finish runs only when navigateUp returns false. If the context is not an Activity, the
        // safe cast gives null and back at the root does nothing.
        if (selecting) viewModel.clearSelection() else if (!viewModel.navigateUp()) (context as? Activity)?.finish()
    }

    // The order of the branches matters. Selection mode is checked first, so tapping a folder
    // while selecting toggles it instead of opening it. Directories are checked before archives,
    // so a folder is always opened, never treated as an archive.
    val onItemClick: (FileItem) -> Unit = { item ->
        when {
            selecting -> viewModel.toggleSelection(item.path)
            item.isDirectory -> viewModel.navigateTo(item.path)
            item.isArchive -> viewModel.onTapArchiveItem(item)
            else -> viewModel.onTapRegularFile(item)
        }
    }

    Scaffold(
        topBar = {
            Column(modifier = Modifier.background(TopBarBlueGradientBrush)) {
                // The title shows only the app name; the open folder is shown on its own line
                // under the bar.
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                text = stringResource(R.string.app_name),
                                color = TextPrimaryLight,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { viewModel.navigateUp() }, modifier = Modifier.testTag("navigate_up_button")) {
                            // Unlike system back, this button ignores navigateUp's Boolean result.
                            // It never clears the selection and never closes the app.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Naik")
                        }
                    },
                    actions = {
                        IconButton(onClick = viewModel::refreshCurrentDirectory, modifier = Modifier.testTag("refresh_button")) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                        }
                        IconButton(onClick = viewModel::toggleHiddenFiles, modifier = Modifier.testTag("toggle_hidden_button")) {
                            // The icon reflects the current setting: an open eye while hidden
                            // files are shown, a crossed eye while they are hidden.
                            Icon(if (uiState.showHiddenFiles) AppIcons.visibility else AppIcons.visibilityOff, contentDescription = "File tersembunyi")
                        }
                        IconButton(onClick = viewModel::toggleViewMode, modifier = Modifier.testTag("toggle_view_mode_button")) {
                            // The icon shows the mode a tap switches to: a grid icon while in list
                            // mode, a list icon while in grid mode.
                            Icon(if (uiState.viewMode == ViewMode.LIST) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ViewList, contentDescription = "Tampilan")
                        }
                        IconButton(onClick = viewModel::toggleTheme, modifier = Modifier.testTag("toggle_theme_button")) {
                            // The icon shows the theme a tap switches to: a sun while dark, a moon
                            // while light.
                            Icon(if (uiState.isDarkTheme) Icons.Filled.LightMode else Icons.Filled.DarkMode, contentDescription = "Tema")
                        }
                        Box {
                            // Wrapping the button and the menu in one Box makes the DropdownMenu
                            // open anchored at the sort button.
                            IconButton(onClick = { sortMenuExpanded = true }, modifier = Modifier.testTag("sort_button")) {
                                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Urutkan")
                            }
                            DropdownMenu(expanded = sortMenuExpanded, onDismissRequest = { sortMenuExpanded = false }) {
                                // Picking a field keeps the current sort order and closes the
                                // menu. The RadioButton has a null onClick, so the whole menu row
                                // handles the tap.
                                SortBy.entries.forEach { by ->
                                    DropdownMenuItem(
                                        text = { Text(by.label) },
                                        leadingIcon = { RadioButton(selected = uiState.sortBy == by, onClick = null) },
                                        onClick = { viewModel.setSorting(by, uiState.sortOrder); sortMenuExpanded = false },
                                        modifier = Modifier.testTag("sort_by_${by.name}")
                                    )
                                }
                                HorizontalDivider()
                                // Picking an order keeps the current sort field, so the field and
                                // the order are chosen separately from one menu.
                                SortOrder.entries.forEach { order ->
                                    DropdownMenuItem(
                                        text = { Text(order.label) },
                                        leadingIcon = { RadioButton(selected = uiState.sortOrder == order, onClick = null) },
                                        onClick = { viewModel.setSorting(uiState.sortBy, order); sortMenuExpanded = false },
                                        modifier = Modifier.testTag("sort_order_${order.name}")
                                    )
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        navigationIconContentColor = TextPrimaryLight,
                        actionIconContentColor = TextPrimaryLight
                    )
                )
                // The open folder on a line of its own: a long path shows its end and scrolls back to its start.
                Text(
                    text = uiState.currentPath,
                    color = EmeraldHeaderBright,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .horizontalScroll(remember(uiState.currentPath) { ScrollState(0) }, reverseScrolling = true)
                        .testTag("current_path")
                )
                // Every keystroke goes straight to setSearchQuery; the field shows whatever
                // uiState.searchQuery holds afterwards.
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = viewModel::setSearchQuery,
                    placeholder = { Text(stringResource(R.string.search_hint)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimaryLight,
                        unfocusedTextColor = TextPrimaryLight,
                        focusedPlaceholderColor = TextSecondaryMuted,
                        unfocusedPlaceholderColor = TextSecondaryMuted,
                        focusedLeadingIconColor = TextSecondaryMuted,
                        unfocusedLeadingIconColor = TextSecondaryMuted
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("search_input")
                )
                // A 1 dp glowing line closes the header; the bottom bar opens with the same line,
                // so both bars frame the content alike.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(DividerGlowBrush))
            }
        },
        bottomBar = {
            Column(modifier = Modifier.fillMaxWidth().background(TopBarBlueGradientBrush)) {
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(DividerGlowBrush))
                // The inset padding comes before the scroll modifier, so the buttons clear the
                // system navigation bar. The row scrolls sideways because selection mode can show
                // many actions at once.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Icons and Text in the bar that set no colour of their own take
                    // TextPrimaryLight, which reads on the blue gradient. A Button sets its own
                    // content colour instead.
                    CompositionLocalProvider(LocalContentColor provides TextPrimaryLight) {
                        if (selecting) {
                            // The count is the size of selectedPaths, which can include paths no
                            // longer in the listed items.
                            Text(
                                text = "${uiState.selectedPaths.size} dipilih",
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(end = 4.dp).testTag("selection_count")
                            )
                            BarAction(AppIcons.selectAll, "Pilih Semua", "select_all_button", viewModel::selectAll)
                            BarAction(AppIcons.close, "Batal Pilih", "clear_selection_button", viewModel::clearSelection)
                            // Copy and Cut are called here without paths, unlike the file dialog
                            // below, which passes the single path it was opened for.
                            BarAction(AppIcons.contentCopy, "Copy", "copy_button") { viewModel.copySelectedToClipboard() }
                            BarAction(AppIcons.contentCut, "Cut", "cut_button") { viewModel.cutSelectedToClipboard() }
                            // Delete only stores a snapshot of the selection, so the confirm
                            // dialog lists and deletes exactly what was selected at the moment of
                            // the tap.
                            BarAction(Icons.Filled.Delete, "Hapus", "delete_button") { deleteTargets = uiState.selectedPaths }
                            // A folder opens on tap, so one selected item is renamed or inspected from here.
                            uiState.items.singleOrNull { it.path == uiState.selectedPaths.singleOrNull() }?.let { item ->
                                BarAction(Icons.Filled.Edit, "Rename", "rename_selected_button") { renameTarget = item }
                                // Rename and Properties appear only when exactly one path is
                                // selected and that path is among the listed items. With two
                                // selected, singleOrNull gives null, no item's path equals null,
                                // and both buttons are hidden. The properties dialog near the end
                                // opens once uiState.propertiesInfo is set.
                                BarAction(AppIcons.info, "Properties", "properties_selected_button") { viewModel.computeProperties(item) }
                            }
                            // Add-to-archive goes straight to the view model with no dialog of its
                            // own here.
                            BarAction(Icons.Filled.Add, stringResource(R.string.edit_archive_add), "add_to_archive_button", viewModel::addSelectedFilesToArchive)
                            // The create dialog itself is shown further down when
                            // uiState.showCreateArchiveDialog is true. It names the archive from
                            // the selection.
                            Button(onClick = viewModel::openCreateArchiveDialog, modifier = Modifier.testTag("create_archive_button")) {
                                Text(stringResource(R.string.create_archive))
                            }
                        } else {
                            // The paste button and the clear-clipboard button show only while the
                            // clipboard holds paths. The button's label shows how many paths will
                            // be pasted.
                            if (uiState.clipboardPaths.isNotEmpty()) {
                                Button(onClick = viewModel::pasteClipboardHere, modifier = Modifier.testTag("paste_button")) {
                                    Icon(Icons.Filled.ContentPaste, contentDescription = null)
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text("Tempel (${uiState.clipboardPaths.size})")
                                }
                                BarAction(AppIcons.close, "Kosongkan Clipboard", "clear_clipboard_button", viewModel::clearClipboard)
                            }
                            // New Folder only sets a local flag; the NameInputDialog near the end
                            // reads it and performs the create.
                            BarAction(Icons.Filled.CreateNewFolder, "Folder Baru", "new_folder_button") { showNewFolderDialog = true }
                            // The picker is launched with a null starting URI, so the system
                            // picker chooses where to open.
                            BarAction(AppIcons.folderOpen, "Impor Folder", "import_folder_button") { folderPicker.launch(null) }
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The banner depends on hasAllFilesPermission. That value is refreshed by the
            // ON_RESUME effect in PowerZApp, so the banner goes away after access is granted in
            // settings and the user returns.
            if (!uiState.hasAllFilesPermission) {
                PermissionBanner(onGrant = { openAllFilesAccessSettings(context) })
            }
            // A chip is highlighted only when the current path equals the bookmark's path exactly;
            // inside a subfolder of that bookmark, no chip is selected.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Lazy keys must be unique, so two bookmarks with the same path would make the row
                // throw.
                items(uiState.storageBookmarks, key = { it.path }) { bookmark ->
                    FilterChip(
                        selected = uiState.currentPath == bookmark.path,
                        onClick = { viewModel.navigateTo(bookmark.path) },
                        label = { Text("${bookmark.badge} • ${bookmark.label}") },
                        modifier = Modifier.testTag("bookmark_${bookmark.label}")
                    )
                }
            }
            // The loading bar is drawn above the content without replacing it, so the old items
            // stay visible while a load runs.
            if (uiState.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("loading_indicator"))
            }
            when {
                // The empty check comes first, so an empty item list shows the same message in
                // list mode and grid mode, whatever made it empty.
                uiState.items.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.empty_folder_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.empty_folder_subtitle),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                uiState.viewMode == ViewMode.LIST -> LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("file_list"),
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // A tap goes through onItemClick, so it depends on selection mode. A long
                    // press always toggles selection, which is the only way this list starts
                    // selection mode. Keys are paths and must be unique in the list.
                    items(uiState.items, key = { it.path }) { item ->
                        FileItemCard(item, item.path in uiState.selectedPaths, grid = false, { onItemClick(item) }) { viewModel.toggleSelection(item.path) }
                    }
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 104.dp),
                    modifier = Modifier.fillMaxSize().testTag("file_grid"),
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // GridCells.Adaptive fits as many columns as allow each to be at least 104 dp
                    // wide, counting the 6 dp gaps. For example, a 360 dp screen minus 20 dp
                    // padding leaves 340 dp; (340 + 6) / (104 + 6) gives 3 columns.
                    items(uiState.items, key = { it.path }) { item ->
                        FileItemCard(item, item.path in uiState.selectedPaths, grid = true, { onItemClick(item) }) { viewModel.toggleSelection(item.path) }
                    }
                }
            }
        }
    }

    // Compress replaces the selection with just this file before opening the create dialog, so the
    // dialog counts one item and names the archive after the file. Copy and Cut pass this one path
    // and leave the selection as it is.
    uiState.activeFileActionItem?.let { item ->
        RegularFileActionDialog(
            item = item,
            onDismiss = viewModel::dismissRegularFileDialog,
            onOpenExternal = { openExternally(context, item, viewModel) },
            onCompress = {
                viewModel.clearSelection()
                viewModel.toggleSelection(item.path)
                viewModel.openCreateArchiveDialog()
            },
            onRename = { renameTarget = item },
            onCopy = { viewModel.copySelectedToClipboard(setOf(item.path)) },
            onCut = { viewModel.cutSelectedToClipboard(setOf(item.path)) },
            onDelete = { deleteTargets = setOf(item.path) },
            onProperties = { viewModel.computeProperties(item) }
        )
    }

    // The sheet offers three routes for a tapped archive: browse it in the viewer, extract it next
    // to itself, or choose settings in the extract dialog.
    uiState.quickActionArchiveItem?.let { item ->
        ArchiveQuickActionDialog(
            archiveItem = item,
            onDismiss = viewModel::dismissQuickActionSheet,
            onViewArchive = { viewModel.openArchiveViewer(item.file) },
            onExtractHere = { viewModel.extractHere(item.file) },
            onExtractWithDialog = { viewModel.openExtractDialog(item.file) }
        )
    }

    // For example, a single selected /sdcard/Download/photo.jpg gives the name "photo", and
    // several items in /sdcard/Download give "Download". nameWithoutExtension also cuts a folder
    // named "my.stuff" down to "my".
    if (uiState.showCreateArchiveDialog) {
        // One selected item names the archive after itself, several after the current folder.
        val single = uiState.selectedPaths.singleOrNull()
        CreateArchiveDialog(
            initialBaseName = File(single ?: uiState.currentPath).nameWithoutExtension,
            currentDirectoryPath = uiState.currentPath,
            selectedCount = uiState.selectedPaths.size,
            onDismiss = viewModel::dismissCreateArchiveDialog,
            onConfirm = viewModel::createArchive
        )
    }

    // The flag is cleared before createNewFolder is called, so the dialog closes even if the call
    // fails. The name arrives already trimmed from NameInputDialog.
    if (showNewFolderDialog) {
        NameInputDialog(title = "Folder Baru", initialName = "", onDismiss = { showNewFolderDialog = false }) { name ->
            showNewFolderDialog = false
            viewModel.createNewFolder(name)
        }
    }

    // The dialog starts with the current name. The target is cleared before renameFile, so the
    // dialog closes at once on confirm.
    renameTarget?.let { item ->
        NameInputDialog(title = "Rename", initialName = item.name, onDismiss = { renameTarget = null }) { name ->
            renameTarget = null
            viewModel.renameFile(item, name)
        }
    }

    // Only file names are listed, not full paths, and the text stops at six lines with an
    // ellipsis. The local target is cleared first, then deleteFiles receives the stored set.
    deleteTargets?.let { paths ->
        AlertDialog(
            onDismissRequest = { deleteTargets = null },
            title = { Text("Hapus ${paths.size} item?") },
            text = { Text(paths.joinToString("\n") { File(it).name }, maxLines = 6, overflow = TextOverflow.Ellipsis) },
            confirmButton = {
                Button(
                    onClick = {
                        deleteTargets = null
                        viewModel.deleteFiles(paths)
                    },
                    modifier = Modifier.testTag("confirm_delete_button")
                ) { Text("Hapus") }
            },
            dismissButton = { TextButton(onClick = { deleteTargets = null }) { Text("Batal") } }
        )
    }

    // flag builds the permission string one letter at a time. For example, a file that can be read
    // and written but not executed shows "rw-".
    uiState.propertiesInfo?.let { info ->
        val flag: (Boolean, String) -> String = { on, letter -> if (on) letter else "-" }
        AlertDialog(
            onDismissRequest = viewModel::dismissProperties,
            confirmButton = { TextButton(onClick = viewModel::dismissProperties) { Text("Tutup") } },
            title = { Text("Properties: ${info.item.name}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("properties_dialog")) {
                    Text("Path: ${info.item.path}", style = MaterialTheme.typography.bodySmall)
                    Text("Isi: ${info.totalFilesCount} file, ${info.totalFoldersCount} folder", style = MaterialTheme.typography.bodySmall)
                    // The size is shown both formatted and as a raw byte count, so exact sizes can
                    // be compared.
                    Text("Ukuran: ${formatBytes(info.calculatedTotalBytes)} (${info.calculatedTotalBytes} B)", style = MaterialTheme.typography.bodySmall)
                    Text("CRC32: ${info.crc32Hex}", style = MaterialTheme.typography.bodySmall)
                    Text("MD5: ${info.md5Hex}", style = MaterialTheme.typography.bodySmall)
                    Text("SHA-256: ${info.sha256Hex}", style = MaterialTheme.typography.bodySmall)
                    Text(
                        "Izin: ${flag(info.canRead, "r")}${flag(info.canWrite, "w")}${flag(info.canExecute, "x")}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text("Tersembunyi: ${if (info.isHidden) "Ya" else "Tidak"}", style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}

/**
 * combinedClickable, which gives the card both tap and long-press, needs the
 * ExperimentalFoundationApi opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileItemCard(item: FileItem, selected: Boolean, grid: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The same shape is used for the clip and for the Surface, so the click ripple stays inside
    // the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // Folders show their child count instead of a size, because directories are built with size 0.
    val subtitle = if (item.isDirectory) "${item.childCount} item" else item.formattedSize
    // A selected card is marked by the primary container colour and a thicker primary-coloured
    // border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .testTag("file_item_${item.name}"),
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            if (selected) 1.5.dp else 1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // The grid layout stacks a 48 dp icon over a name of up to two lines. The list layout puts
        // the icon at its default size beside a one-line name and a size-and-date line.
        if (grid) {
            Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                ZArchiverFileIcon(category = item.category, extension = item.extension, size = 48.dp)
                Spacer(modifier = Modifier.height(6.dp))
                Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        } else {
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                ZArchiverFileIcon(category = item.category, extension = item.extension)
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column the width left after the icon, so long names
                // are cut with an ellipsis instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    Text("$subtitle • ${item.formattedDate}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The label is used as the icon's content description, so it is what accessibility services read
 * for the button.
 */
@Composable
private fun BarAction(icon: ImageVector, label: String, testTag: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.testTag(testTag)) {
        Icon(imageVector = icon, contentDescription = label)
    }
}

/**
 * The banner is only drawn; PermissionBanner never checks the permission. The caller decides when
 * to show it and what the grant button does.
 */
@Composable
private fun PermissionBanner(onGrant: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp).testTag("permission_banner"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.permission_banner_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.permission_banner_desc), style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onGrant, modifier = Modifier.testTag("grant_access_button")) { Text(stringResource(R.string.grant_access)) }
        }
    }
}

/**
 * The caller supplies the modifier that aligns the card to the bottom of the screen. The card adds
 * inset padding so it stays above the navigation bar.
 */
@Composable
private fun ArchiveProgressCard(progress: ArchiveProgressState, onCancel: () -> Unit, modifier: Modifier) {
    Surface(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .fillMaxWidth()
            .padding(12.dp)
            .testTag("progress_card"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
        shadowElevation = 8.dp
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(progress.operationTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(progress.currentFile, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            // The progress is passed as a lambda, so the bar reads the current fraction when it
            // draws.
            LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Locale.US fixes the decimal point as a dot. For example, 45 percent, 2.5 MB/s
                // and 12 seconds print as "45% • 2.50 MB/s • ETA 12s".
                Text(
                    String.format(Locale.US, "%d%% • %.2f MB/s • ETA %ds", progress.percentage, progress.speedMBps, progress.etaSeconds),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f).testTag("progress_text")
                )
                TextButton(onClick = onCancel, modifier = Modifier.testTag("cancel_operation_button")) { Text("Batal") }
            }
        }
    }
}

/**
 * The name is remembered without a key, so initialName is read only when the dialog first enters
 * composition. Callers remove the dialog on close, so each opening starts from its own initial
 * name. OK stays disabled while the field is blank, and the name is trimmed before it is handed
 * on.
 */
@Composable
private fun NameInputDialog(title: String, initialName: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nama") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("name_input")
            )
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank(), modifier = Modifier.testTag("name_confirm_button")) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}

/**
 * Hands a regular file to another app through the FileProvider declared with R.xml.file_paths.
 */
private fun openExternally(context: Context, item: FileItem, viewModel: FileManagerViewModel) {
    // getUriForFile throws IllegalArgumentException for a file outside the paths the provider is
    // configured for. The authority must match the provider's declared authority, packageName plus
    // ".fileprovider".
    try {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", item.file)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.file.extension.lowercase()) ?: "*/*"
        // The read grant lets the receiving app open the content URI without having storage access
        // of its own.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: ActivityNotFoundException) {
        viewModel.showToast("Tidak ada aplikasi untuk membuka ${item.name}")
    } catch (e: IllegalArgumentException) {
        viewModel.showToast("Gagal membuka ${item.name}: ${e.message}")
    }
}

/**
 * The banner shows only without all-files access, which exists from Android R on.
 */
private fun openAllFilesAccessSettings(context: Context) {
    // The first intent opens the settings page for this app alone. If no activity handles it, the
    // general all-files access list opens instead.
    try {
        context.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
    }
}
