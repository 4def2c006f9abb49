/*
 * Passes the bound entry's path to the selection toggle when invoked.
 */
package com.example

class EntryToggleAction(
    private val onToggleSelectEntry: (String) -> Unit,
    private val entry: ArchiveEntryItem
) : () -> Unit {
    override fun invoke() {
        onToggleSelectEntry(entry.path)
    }
}
