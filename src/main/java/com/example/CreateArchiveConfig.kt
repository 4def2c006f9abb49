package com.example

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
)
