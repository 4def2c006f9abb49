/*
 * Pairs each compression preset's display label with a numeric level from 0 to 9.
 */
package com.example

enum class ArchiveCompressionLevel(val label: String, val numericLevel: Int) {
    STORE("Store (No compression)", 0),
    FASTEST("Fastest", 1),
    FAST("Fast", 3),
    NORMAL("Normal", 5),
    MAXIMUM("Maximum", 7),
    ULTRA("Ultra", 9)
}
