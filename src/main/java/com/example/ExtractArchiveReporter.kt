/*
 * Packages the fixed context of one extraction as a six-argument progress callback. Each update is
 * forwarded to reportExtractProgress, with the start time, archive, listener and config placed
 * first.
 */
package com.example

import java.io.File

internal class ExtractArchiveReporter(
    private val startTime: Long,
    private val targetArchive: File,
    private val onProgress: (ArchiveProgressState) -> Unit,
    private val config: ExtractConfig
) : Function6<Long, Long, String, Int, Int, Int, Unit> {
    override fun invoke(bytesProcessed: Long, bytesTotal: Long, currentEntry: String, filesDone: Int, filesTotal: Int, crcVerified: Int) {
        // Unlike CreateArchiveReporter, byte and file totals arrive with every call instead of
        // being fixed at construction.
        reportExtractProgress(startTime, targetArchive, onProgress, config, bytesProcessed, bytesTotal, currentEntry, filesDone, filesTotal, crcVerified)
    }
}
