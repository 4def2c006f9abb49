/*
 * Holds one FileItem's computed properties: file and folder counts, total bytes, three checksum
 * hex strings and four access flags.
 */
package com.example

data class FilePropertiesInfo(
    val item: FileItem,
    val totalFilesCount: Int,
    val totalFoldersCount: Int,
    val calculatedTotalBytes: Long,
    val crc32Hex: String,
    val md5Hex: String,
    val sha256Hex: String,
    val canRead: Boolean,
    val canWrite: Boolean,
    val canExecute: Boolean,
    val isHidden: Boolean
)
