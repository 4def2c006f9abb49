/*
 * Builds an archive from the selected files on the IO dispatcher and wraps any thrown exception in
 * the returned Result. It checks the input, prepares the destination, collects entries with their
 * relative paths, then hands them to the ArchiveHelper writer for the chosen format. Every writer
 * calls back with bytes done, file index and name, and the local reportProgress turns these into
 * an ArchiveProgressState with speed, ETA and ratio. Sources are deleted only after the writer
 * returns normally.
 */
package com.example

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createArchiveWork(
    sources: List<File>,
    config: CreateArchiveConfig,
    onProgress: (ArchiveProgressState) -> Unit
): Result<File> = withContext(Dispatchers.IO) { runCatching {
    // An empty list throws IllegalArgumentException, which runCatching returns as a failed Result
    // instead of propagating it.
    require(sources.isNotEmpty()) { "No files selected for compression" }
    val destDir = File(config.destinationDir)
    if (!destDir.exists()) destDir.mkdirs()
    val outputFile = config.outputFile
    // Removing an existing output first keeps leftover bytes from an earlier file out of the ratio
    // estimate below, which reads outputFile.length().
    if (outputFile.exists()) outputFile.delete()

    val entries = ArchiveHelper.collectFilesWithRelativePaths(sources)
    // Only non-directory entries count toward the totals, and both are floored at 1, so a
    // selection holding only empty files or folders still reports a positive total.
    val totalBytes = entries.filter { !it.first.isDirectory }.sumOf { it.first.length() }.coerceAtLeast(1L)
    val totalFiles = entries.count { !it.first.isDirectory }.coerceAtLeast(1)
    val started = System.currentTimeMillis()

    fun reportProgress(
        bytesDone: Long,
        filesDone: Int,
        currentName: String
    ) {
        val elapsed = (System.currentTimeMillis() - started) / 1000.0
        // Flooring elapsed time at 0.1 s keeps the speed finite on early callbacks; for example, 5
        // MB done after 0.02 s gives 50 MB/s rather than 250.
        val safeElapsed = elapsed.coerceAtLeast(0.1)
        val speedMb = (bytesDone / (1024.0 * 1024.0)) / safeElapsed
        val remaining = (totalBytes - bytesDone).coerceAtLeast(0L)
        // ETA is in whole seconds, for example 40 MB remaining at 8 MB/s gives 5, and speeds of
        // 0.01 MB/s or less report 0.
        val eta = if (speedMb > 0.01) (remaining / (1024.0 * 1024.0) / speedMb).toLong() else 0L
        val archiveSoFar = if (outputFile.exists() && bytesDone > 0) outputFile.length() else bytesDone
        // The ratio compares the archive's current size with the input bytes read, so 30 MB
        // written for 120 MB read gives 25, clamped to 1..100.
        val ratio = if (bytesDone > 0 && archiveSoFar > 0) {
            ((archiveSoFar.toDouble() / bytesDone) * 100.0).toInt().coerceIn(1, 100)
        } else {
            100
        }
        onProgress(
            ArchiveProgressState(
                isActive = true,
                operationTitle = "Compressing ${outputFile.name}",
                currentFile = currentName,
                bytesProcessed = bytesDone,
                totalBytes = totalBytes,
                filesProcessed = filesDone,
                totalFiles = totalFiles,
                speedMBps = speedMb,
                etaSeconds = eta,
                compressionRatioPercent = ratio
            )
        )
    }

    // Tar variants share one writer and pass a suffix string that picks the outer compression.
    when (config.format) {
        ArchiveFormat.ZIP -> ArchiveHelper.createZipArchive(entries, outputFile, config) { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.SEVEN_Z -> ArchiveHelper.createSevenZArchive(entries, outputFile, config) { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.TAR -> ArchiveHelper.createTarVariantArchive(entries, outputFile, config, "tar") { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.TAR_GZ -> ArchiveHelper.createTarVariantArchive(entries, outputFile, config, "gz") { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.TAR_BZ2 -> ArchiveHelper.createTarVariantArchive(entries, outputFile, config, "bz2") { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.TAR_XZ -> ArchiveHelper.createTarVariantArchive(entries, outputFile, config, "xz") { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.TAR_ZST -> ArchiveHelper.createTarVariantArchive(entries, outputFile, config, "zst") { done, idx, name ->
            reportProgress(done, idx, name)
        }
        ArchiveFormat.GZIP, ArchiveFormat.BZIP2, ArchiveFormat.XZ -> {
            // A single regular file is compressed as a plain stream; anything else is packed into a tar first.
            if (sources.size == 1 && sources[0].isFile) {
                val ext = when (config.format) {
                    ArchiveFormat.GZIP -> "gz"
                    ArchiveFormat.BZIP2 -> "bz2"
                    ArchiveFormat.XZ -> "xz"
                    else -> "gz"
                }
                // Only the compression level from config reaches the single-stream path.
                ArchiveHelper.compressSingleStream(sources[0], outputFile, ext, config.level) { done, idx, name ->
                    reportProgress(done, idx, name)
                }
            } else {
                val tarExt = when (config.format) {
                    ArchiveFormat.GZIP -> "gz"
                    ArchiveFormat.BZIP2 -> "bz2"
                    ArchiveFormat.XZ -> "xz"
                    else -> "gz"
                }
                ArchiveHelper.createTarVariantArchive(entries, outputFile, config, tarExt) { done, idx, name ->
                    reportProgress(done, idx, name)
                }
            }
        }
    }

    // An exception from any writer skips this step, so sources are removed only once the archive
    // was written without throwing.
    if (config.deleteSourceAfterCompress) {
        sources.forEach { src ->
            src.deleteRecursively()
        }
    }
    outputFile
} }
