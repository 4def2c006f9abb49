/*
 * Click handler for an archive entry: while a selection exists it toggles the entry, otherwise it
 * opens folders or targets files.
 */
package com.example

import androidx.compose.runtime.MutableState

class EntryClickAction(
    private val selectedEntryPaths: Set<String>,
    private val onToggleSelectEntry: (String) -> Unit,
    private val entry: ArchiveEntryItem,
    private val currentFolderPrefix: MutableState<String>,
    private val actionTargetEntry: MutableState<ArchiveEntryItem?>
) : () -> Unit {
    override fun invoke() {
        if (selectedEntryPaths.isNotEmpty()) {
            onToggleSelectEntry(entry.path)
        } else if (entry.isDirectory) {
            // Paths "/a/b/" and "a/b" both become the prefix "a/b/".
            currentFolderPrefix.value = entry.path.trimStart('/').trimEnd('/') + "/"
        } else {
            actionTargetEntry.value = entry
        }
    }
}
