/*
 * Checks an archive by fully extracting it, with CRC verification enabled, into a hidden scratch
 * directory. It returns a summary with the extracted entry count, or a failed Result if extraction
 * throws.
 */
package com.example

import java.io.File

/** Extracts into a temporary directory to verify stream integrity and CRC32 checksums. */
internal suspend fun testArchiveIntegrityBlock(
    archiveFile: File,
    password: String,
    onProgress: (ArchiveProgressState) -> Unit,
): Result<String> = runCatching {
    // The scratch directory falls back to /tmp when the archive has no parent directory. The
    // finally block deletes it even when extraction fails.
    val scratch = File(
        archiveFile.parentFile ?: File("/tmp"),
        ".crc_verify_${System.currentTimeMillis()}",
    )
    try {
        val entryCount = ArchiveHelper.extractArchive(
            ExtractConfig(
                archiveFile = archiveFile,
                destinationDir = scratch,
                password = password,
                verifyCrcAfterExtract = true,
            ),
            onProgress = onProgress,
        ).getOrThrow()
        "CRC32 & stream integrity verified across $entryCount file(s) — 0 errors found."
    } finally {
        scratch.deleteRecursively()
    }
}
