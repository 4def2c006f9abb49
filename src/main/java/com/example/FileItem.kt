package com.example

import java.io.File

/**
 * One entry of a folder listing, built by FileTypeClassifier.toFileItem. Directories have size 0.
 */
data class FileItem(
    val file: File,
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
    val lastModified: Long,
    val permissions: String,
    val extension: String,
    val category: FileCategory,
    val isArchive: Boolean,
    val childCount: Int
) {
    val formattedSize: String get() = formatBytes(size)
    val formattedDate: String get() = formatTimestamp(lastModified)
}
