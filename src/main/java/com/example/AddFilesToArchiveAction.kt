/*
 * Runs on the IO dispatcher inside runCatching, so any exception comes back as a failed Result
 * instead of propagating. This includes the one for an unsupported extension and those rethrown by
 * getOrThrow. The extension is compared case-insensitively, and an empty password means no
 * encryption on either path.
 */
package com.example

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * Adds files to an existing archive: .zip archives are updated in place using zip4j,
 * .7z archives are extracted, extended and recreated.
 */
internal suspend fun addFilesToArchiveAction(
    archiveFile: File,
    password: String,
    filesToAdd: List<File>
): Result<Unit> = withContext(Dispatchers.IO) { runCatching<Unit> {
    when {
        archiveFile.name.lowercase().endsWith(".zip") -> {
            val zipFile = if (password.isNotEmpty())
                ZipFile(archiveFile, password.toCharArray())
            else ZipFile(archiveFile)

            // Every added entry uses these settings: deflate at normal level, plus AES-256
            // encryption only when a password was given.
            val params = ZipParameters().apply {
                compressionMethod = CompressionMethod.DEFLATE
                compressionLevel = CompressionLevel.NORMAL
                if (password.isNotEmpty()) {
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.AES
                    aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                }
            }

            for (file in filesToAdd) {
                // Directories go through addFolder so their contents are added too; anything else
                // is added as a single file.
                if (file.isDirectory) {
                    zipFile.addFolder(file, params)
                } else {
                    zipFile.addFile(file, params)
                }
            }
        }

        archiveFile.name.lowercase().endsWith(".7z") -> {
            // Rebuild the .7z from a temporary extraction directory
            val tmpExtract = File(archiveFile.parentFile, ".edit_7z_${System.currentTimeMillis()}")
            try {
                // The empty lambda ignores progress; getOrThrow turns a failed extraction into an
                // exception so the finally block still runs.
                ArchiveHelper.extractArchive(
                    ExtractConfig(archiveFile, tmpExtract, password)
                ) {}.getOrThrow()

                // Copy new files into tmp dir
                filesToAdd.forEach { f ->
                    f.copyRecursively(File(tmpExtract, f.name), overwrite = true)
                }

                // Recreate the archive
                val entries = tmpExtract.listFiles()?.toList() ?: emptyList()
                // Only the temporary directory's top-level children are passed, and overwrite lets
                // an added file replace an extracted entry of the same name. The result is written
                // under the original name in the same directory, or in / when there is no parent.
                createArchiveWork(
                    entries,
                    CreateArchiveConfig(
                        archiveName = archiveFile.name,
                        destinationDir = archiveFile.parent ?: "/",
                        format = ArchiveFormat.SEVEN_Z,
                        encryptArchive = password.isNotEmpty(),
                        password = password
                    )
                ) {}.getOrThrow()
            } finally {
                // Runs whether extraction or creation succeeded or failed, so the temporary copy
                // is never left behind.
                tmpExtract.deleteRecursively()
            }
        }

        else -> throw IllegalArgumentException("In-place editing is supported for .zip and .7z archives")
    }
} }
