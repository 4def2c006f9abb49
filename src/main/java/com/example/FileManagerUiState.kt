/*
 * Holds, as one immutable value, the whole state of a file manager screen: the listed directory
 * and its items, selection, search, sorting and view options, clipboard, archive progress, an open
 * archive's entries and the targets of its dialogs.
 */
package com.example

import java.io.File

/**
 * Every field has a default, so FileManagerUiState() starts with an empty path and listing,
 * name-ascending list view, dark theme and no all-files permission; as a data class, a changed
 * state comes from copy() naming only differing fields.
 */
data class FileManagerUiState(
    val currentPath: String = "",
    val items: List<FileItem> = emptyList(),
    val selectedPaths: Set<String> = emptySet(),
    val searchQuery: String = "",
    val showHiddenFiles: Boolean = false,
    val sortBy: SortBy = SortBy.NAME,
    val sortOrder: SortOrder = SortOrder.ASCENDING,
    val viewMode: ViewMode = ViewMode.LIST,
    val isLoading: Boolean = false,
    val isDarkTheme: Boolean = true,
    val hasAllFilesPermission: Boolean = false,
    val storageBookmarks: List<StorageBookmark> = emptyList(),
    val clipboardPaths: Set<String> = emptySet(),
    val clipboardMode: ClipboardMode = ClipboardMode.NONE,
    val progressState: ArchiveProgressState = ArchiveProgressState(false),
    // Archive viewer state
    val viewingArchiveFile: File? = null,
    val viewingArchivePassword: String = "",
    val viewingArchiveEntries: List<ArchiveEntryItem> = emptyList(),
    val selectedArchiveEntryPaths: Set<String> = emptySet(),

    val quickActionArchiveItem: FileItem? = null,
    val activeFileActionItem: FileItem? = null,
    
    // Dialog state
    val showCreateArchiveDialog: Boolean = false,
    val extractDialogArchiveFile: File? = null,
    val extractDialogSelectedEntries: Set<String>? = null,
    val extractDialogPasswordRequired: Boolean = false,
    val passwordPromptTargetFile: File? = null,
    val passwordPromptAction: String = "",
    val propertiesInfo: FilePropertiesInfo? = null,
    val toastMessage: String? = null
)
