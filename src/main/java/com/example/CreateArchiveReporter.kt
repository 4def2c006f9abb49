/*
 * Packages the fixed context of one archive creation so it can be passed wherever a (Long, Int,
 * String) -> Unit callback is expected.
 */
package com.example

import java.io.File

internal class CreateArchiveReporter(
    private val startTime: Long,
    private val totalBytes: Long,
    private val outputFile: File,
    private val onProgress: (ArchiveProgressState) -> Unit,
    private val totalFiles: Int
) : Function3<Long, Int, String, Unit> {
    override fun invoke(bytesDone: Long, filesDone: Int, currentEntry: String) {
        // The stored values go first, followed by each update's bytes done, files done and current
        // entry name.
        reportProgress(startTime, totalBytes, outputFile, onProgress, totalFiles, bytesDone, filesDone, currentEntry)
    }
}
