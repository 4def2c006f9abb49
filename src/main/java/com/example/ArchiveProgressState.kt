/*
 * Holds one snapshot of archive progress, from which fraction and percentage are computed on each
 * read.
 */
package com.example

data class ArchiveProgressState(
    val isActive: Boolean = false,
    val operationTitle: String = "",
    val currentFile: String = "",
    val bytesProcessed: Long = 0L,
    val totalBytes: Long = 0L,
    val filesProcessed: Int = 0,
    val totalFiles: Int = 0,
    val speedMBps: Double = 0.0,
    val etaSeconds: Long = 0L,
    val compressionRatioPercent: Int = 100,
    val crcVerifiedCount: Int = 0
) {
    /**
     * Bytes take priority over files: 50 of 200 bytes gives 0.25; with no totals it is 0.
     */
    val fraction: Float get() = if (totalBytes > 0) (bytesProcessed.toFloat() / totalBytes).coerceIn(0f, 1f) else if (totalFiles > 0) (filesProcessed.toFloat() / totalFiles).coerceIn(0f, 1f) else 0f
    val percentage: Int get() = (fraction * 100).toInt().coerceIn(0, 100)
}
