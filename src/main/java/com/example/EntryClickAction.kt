package com.example

import androidx.compose.runtime.MutableState

class EntryClickAction(
    private val selectedEntryPaths: Set<String>,
    private val onToggleSelectEntry: (String) -> Unit,
    private val entry: ArchiveEntryItem,
    private val currentFolderPrefixDelegate: MutableState<String>,
    private val actionTargetEntryDelegate: MutableState<ArchiveEntryItem?>
) : () -> Unit {
    override fun invoke() {
        // While any entry is selected, a tap toggles selection instead of opening.
        if (selectedEntryPaths.isNotEmpty()) {
            onToggleSelectEntry(entry.path)
        } else if (entry.isDirectory) {
            // Strips every leading and trailing slash, then adds one, e.g. "/docs/a/" becomes
            // "docs/a/".
            currentFolderPrefixDelegate.value = entry.path.trimStart('/').trimEnd('/') + "/"
        } else {
            actionTargetEntryDelegate.value = entry
        }
    }
}
