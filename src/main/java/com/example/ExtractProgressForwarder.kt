/*
 * Wraps reportExtractProgress as a six-argument function value. The start time, archive, listener
 * and config are fixed at construction.
 */
package com.example

import java.io.File

internal class ExtractProgressForwarder(
    private val startTime: Long,
    private val targetArchive: File,
    private val onProgress: (ArchiveProgressState) -> Unit,
    private val config: ExtractConfig
) : Function6<Long, Long, String, Int, Int, Int, Unit> {
    /**
     * Passes the six arguments through unchanged, after the four captured values.
     */
    override fun invoke(bytesProcessed: Long, totalBytes: Long, currentEntry: String, entryIndex: Int, totalEntries: Int, crcVerified: Int) {
        reportExtractProgress(startTime, targetArchive, onProgress, config, bytesProcessed, totalBytes, currentEntry, entryIndex, totalEntries, crcVerified)
    }
}
