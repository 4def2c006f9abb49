/*
 * Both functions turn running totals into an ArchiveProgressState and hand it to the callback, so
 * callers invoke them repeatedly with cumulative counts. The startTime must come from
 * System.currentTimeMillis. Speed is the average bytes per second since start, and ETA is the
 * remaining bytes divided by that speed.
 */
package com.example

import java.io.File

/**
 * Calculates speed, ETA and emits progress state
 */
fun reportProgress(
    startTime: Long,
    totalBytes: Long,
    outputFile: File,
    onProgress: Function1<ArchiveProgressState, *>,
    totalFiles: Int,
    bytesDone: Long,
    filesDone: Int,
    currentFile: String
) {
    // The 0.001 s floor avoids dividing by zero when called within the same millisecond as
    // startTime.
    val elapsedSec = ((System.currentTimeMillis() - startTime) / 1000.0).coerceAtLeast(0.001)
    val speedBps = (bytesDone / elapsedSec).toLong()
    // Example: 5,242,880 of 10,485,760 bytes after 2.5 s gives 2,097,152 B/s and an ETA of 2 s by
    // integer division. Zero speed yields an ETA of 0, and bytes beyond totalBytes clamp it to 0.
    val etaSec = if (speedBps > 0) ((totalBytes - bytesDone) / speedBps).coerceAtLeast(0L) else 0L

    onProgress(
        ArchiveProgressState(
            isActive = true,
            operationTitle = "Compressing ${outputFile.name}",
            bytesProcessed = bytesDone,
            totalBytes = totalBytes,
            filesProcessed = filesDone,
            totalFiles = totalFiles,
            currentFile = currentFile,
            speedMBps = speedBps / (1024.0 * 1024.0),
            etaSeconds = etaSec
        )
    )
}

/**
 * Calculates speed and ETA of an extraction and emits progress state, in the form of reportProgress
 */
fun reportExtractProgress(
    startTime: Long,
    targetArchive: File,
    onProgress: Function1<ArchiveProgressState, *>,
    config: ExtractConfig,
    bytesProcessed: Long,
    totalBytes: Long,
    currentEntry: String,
    filesDone: Int,
    totalFiles: Int,
    crcVerified: Int
) {
    val elapsedSec = ((System.currentTimeMillis() - startTime) / 1000.0).coerceAtLeast(0.001)
    val speedBps = (bytesProcessed / elapsedSec).toLong()
    val etaSec = if (speedBps > 0) ((totalBytes - bytesProcessed) / speedBps).coerceAtLeast(0L) else 0L

    // Unlike reportProgress, the title also names the destination directory and the CRC-verified
    // count is passed through.
    onProgress(
        ArchiveProgressState(
            isActive = true,
            operationTitle = "Extracting ${targetArchive.name} → ${config.destinationDir.name}",
            bytesProcessed = bytesProcessed,
            totalBytes = totalBytes,
            filesProcessed = filesDone,
            totalFiles = totalFiles,
            currentFile = currentEntry,
            speedMBps = speedBps / (1024.0 * 1024.0),
            etaSeconds = etaSec,
            crcVerifiedCount = crcVerified
        )
    )
}
