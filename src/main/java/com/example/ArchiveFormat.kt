/*
 * Describes each archive format with a display label, a file extension, a short description and
 * four capability flags. The flags let callers decide which options apply. Only SEVEN_Z and ZIP
 * support encryption and split volumes, and only SEVEN_Z supports filename encryption and solid
 * mode. Every other format has all four flags set to false.
 */
package com.example

enum class ArchiveFormat(
    val label: String,
    val extension: String,
    val description: String,
    val supportsEncryption: Boolean,
    val supportsEncryptFilenames: Boolean,
    val supportsSplitVolumes: Boolean,
    val supportsSolid: Boolean
) {
    /**
     * This is the only format with all four capabilities.
     */
    SEVEN_Z(
        label = "7z (7-Zip)",
        extension = "7z",
        description = "Best compression ratio (LZMA2/LZMA/BZip2 + AES-256)",
        supportsEncryption = true,
        supportsEncryptFilenames = true,
        supportsSplitVolumes = true,
        supportsSolid = true
    ),
    /**
     * Encrypts contents but not filenames, and cannot be solid.
     */
    ZIP(
        label = "zip",
        extension = "zip",
        description = "Most compatible (Deflate/Store + AES-256 / ZipCrypto)",
        supportsEncryption = true,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = true,
        supportsSolid = false
    ),
    /**
     * The tar variants differ only by outer compression, and all of them set every capability flag
     * to false.
     */
    TAR(
        label = "tar",
        extension = "tar",
        description = "Uncompressed POSIX tape archive",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    /**
     * This extension contains two dots, so it differs from ArchiveEntryItem.extension, which keeps
     * only the text after the last dot and would give "gz".
     */
    TAR_GZ(
        label = "tar.gz (.tgz)",
        extension = "tar.gz",
        description = "Gzipped POSIX tar archive",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    TAR_BZ2(
        label = "tar.bz2 (.tbz)",
        extension = "tar.bz2",
        description = "BZip2 compressed POSIX tar archive",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    TAR_XZ(
        label = "tar.xz (.txz)",
        extension = "tar.xz",
        description = "High-ratio XZ/LZMA2 POSIX tar archive",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    TAR_ZST(
        label = "tar.zst (.tzst)",
        extension = "tar.zst",
        description = "Ultra-fast Zstandard POSIX tar archive",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    /**
     * These are plain compressed streams without tar wrapping, and like the tar variants they
     * support none of the capabilities.
     */
    BZIP2(
        label = "bzip2 (.bz2)",
        extension = "bz2",
        description = "Burrows-Wheeler block compression",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    GZIP(
        label = "gzip (.gz)",
        extension = "gz",
        description = "GNU zip Deflate stream compression",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    ),
    XZ(
        label = "xz (.xz)",
        extension = "xz",
        description = "LZMA2 stream compression",
        supportsEncryption = false,
        supportsEncryptFilenames = false,
        supportsSplitVolumes = false,
        supportsSolid = false
    )
}
