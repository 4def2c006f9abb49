/*
 * Lists the selectable compression methods, each with its display label.
 */
package com.example

enum class ArchiveCompressionMethod(val label: String) {
    STORE("Store"),
    DEFLATE("Deflate"),
    DEFLATE64("Deflate64"),
    BZIP2("BZip2"),
    LZMA("LZMA"),
    LZMA2("LZMA2"),
    PPMD("PPMd"),
    ZSTD("ZStandard (ZSTD)")
}
