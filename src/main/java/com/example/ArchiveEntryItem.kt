/*
 * Holds one archive entry's metadata and derives display values from it: a lowercase extension, a
 * disk-image or package flag, a size ratio and a hex CRC.
 */
package com.example

import java.util.Locale

/**
 * A single entry of an archive.
 */
data class ArchiveEntryItem(
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val uncompressedSize: Long,
    val compressedSize: Long,
    val lastModified: Long,
    val method: String, // e.g., "Deflate", "Store", "LZMA2", "Zstandard"
    val isEncrypted: Boolean,
    val crc32: Long = -1
) {
    val extension: String get() = name.substringAfterLast('.', "").lowercase()
    
    val isSpecialImageOrPackage: Boolean 
        get() = extension in setOf("iso", "apk", "img", "bin", "001")

    /**
     * Falls back to 100 when either size is non-positive or the entry grew; for example, 300 of
     * 1000 bytes gives 30.
     */
    val compressionRatioPercent: Int
        get() = if (uncompressedSize <= 0 || compressedSize <= 0 || compressedSize > uncompressedSize) 100 
                else ((compressedSize.toDouble() / uncompressedSize) * 100).toInt()

    /**
     * Masks to 32 bits and pads to 8 hex digits, so 255 shows as 000000FF; the default of -1 shows
     * a dash.
     */
    val formattedCrc: String
        get() = if (crc32 >= 0) String.format(Locale.US, "%08X", crc32 and 0xFFFFFFFFL) else "—"
}
