package com.example

/**
 * Folder entry together with the number of its direct children.
 */
internal data class ArchiveFolderViewNode(
    val entry: ArchiveEntryItem,
    val directChildCount: Int
)
