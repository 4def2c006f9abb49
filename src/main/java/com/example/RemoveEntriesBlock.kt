/*
 * Removes the named entries from an archive on the IO dispatcher and wraps any failure in a
 * Result. Zip archives are edited in place through zip4j. 7z archives are extracted into a hidden
 * scratch directory beside the file, pruned, and recompressed under the same name and directory.
 * The scratch directory is then deleted.
 */
package com.example

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile

/** Rewrites a zip/7z archive with [entryPathsToRemove] omitted. */
internal suspend fun removeEntriesBlock(
    archiveFile: File,
    password: String,
    entryPathsToRemove: Set<String>,
): Result<Unit> = withContext(Dispatchers.IO) { runCatching<Unit> {
    // The format is chosen from the lowercased extension, so ".ZIP" also matches. Any other
    // extension throws, and runCatching turns that into a failed Result.
    val name = archiveFile.name.lowercase()
    when {
        name.endsWith(".zip") -> {
            val zip = if (password.isNotEmpty()) {
                ZipFile(archiveFile, password.toCharArray())
            } else {
                ZipFile(archiveFile)
            }
            entryPathsToRemove.forEach { path ->
                val header = zip.fileHeaders.find {
                    it.fileName.trimStart('/').trimEnd('/') == path.trimStart('/').trimEnd('/')
                }
                if (header != null) {
                    zip.removeFile(header)
                }
            }
        }
        name.endsWith(".7z") -> {
            // The millisecond suffix gives each call its own scratch name. The finally block
            // removes the directory whether extraction or recompression succeeds or throws.
            val scratch = File(archiveFile.parentFile, ".edit_rm_7z_${System.currentTimeMillis()}")
            try {
                ArchiveHelper.extractArchive(
                    ExtractConfig(
                        archiveFile = archiveFile,
                        destinationDir = scratch,
                        password = password,
                    ),
                ) {}.getOrThrow()
                entryPathsToRemove.forEach { path ->
                    File(scratch, path.trimStart('/').trimEnd('/')).deleteRecursively()
                }
                // Only the top-level children of the scratch directory become sources. If
                // listFiles returns null, the list is empty.
                val sources = scratch.listFiles()?.toList().orEmpty()
                createArchiveWork(
                    sources = sources,
                    config = CreateArchiveConfig(
                        archiveName = archiveFile.name,
                        destinationDir = archiveFile.parent ?: "/",
                        format = ArchiveFormat.SEVEN_Z,
                        encryptArchive = password.isNotEmpty(),
                        password = password,
                    ),
                ) {}.getOrThrow()
            } finally {
                scratch.deleteRecursively()
            }
        }
        else -> throw IllegalArgumentException("Removing entries is supported for .zip and .7z archives")
    }
} }
