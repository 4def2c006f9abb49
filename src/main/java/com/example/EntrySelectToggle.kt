/*
 * Callable object that toggles selection of one entry by its path.
 */
package com.example

class EntrySelectToggle(
    private val onToggleSelectEntry: (String) -> Unit,
    private val entry: ArchiveEntryItem
) : () -> Unit {
    override fun invoke() {
        onToggleSelectEntry(entry.path)
    }
}
