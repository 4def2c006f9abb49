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
    filesDoneReal: Int,
    currentFile: String
) {
    // A 1 ms floor keeps the division defined right after start: 5000 bytes at 0 ms gives
    // 5,000,000 B/s.
    val elapsedSec = ((System.currentTimeMillis() - startTime) / 1000.0).coerceAtLeast(0.001)
    val speedBps = (bytesDone / elapsedSec).toLong()
    // Zero speed reports an ETA of 0. bytesDone above totalBytes is clamped to 0.
    val etaSec = if (speedBps > 0) ((totalBytes - bytesDone) / speedBps).coerceAtLeast(0L) else 0L

    onProgress(
        ArchiveProgressState(
            processedBytes = bytesDone,
            totalBytes = totalBytes,
            processedFiles = filesDoneReal,
            totalFiles = totalFiles,
            currentFile = currentFile,
            outputFile = outputFile,
            speedBytesPerSec = speedBps,
            etaSeconds = etaSec
        )
    )
}
