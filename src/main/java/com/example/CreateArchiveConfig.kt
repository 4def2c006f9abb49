package com.example

import java.io.File
import java.util.Locale

/**
 * Only archiveName and destinationDir are required; other fields default, e.g. ZIP with DEFLATE at
 * NORMAL level, solid.
 */
data class CreateArchiveConfig(
    val archiveName: String,
    val destinationDir: String,
    val format: ArchiveFormat = ArchiveFormat.ZIP,
    val level: ArchiveCompressionLevel = ArchiveCompressionLevel.NORMAL,
    val method: ArchiveCompressionMethod = ArchiveCompressionMethod.DEFLATE,
    val encryptArchive: Boolean = false,
    val encryptFilenames: Boolean = false,
    val password: String = "",
    val encryptionMethod: ArchiveEncryptionMethod = ArchiveEncryptionMethod.AES_256,
    val splitVolume: SplitVolumeSize = SplitVolumeSize.NONE,
    val solidArchive: Boolean = true,
    val deleteSourceAfterCompress: Boolean = false
) {
    /**
     * The archive in destinationDir. The lowercased name is compared, so a name that already ends
     * in the extension does not get it twice; a blank name becomes "archive".
     */
    val outputFile: File
        get() {
            val ext = "." + format.extension
            val base = archiveName.trim().ifEmpty { "archive" }
            return File(destinationDir, if (base.lowercase(Locale.ROOT).endsWith(ext)) base else base + ext)
        }
}
