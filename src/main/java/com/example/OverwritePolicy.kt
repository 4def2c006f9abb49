/*
 * Choices for handling existing files during extraction, each with a display label.
 */
package com.example

enum class OverwritePolicy(val label: String) {
    OVERWRITE("Overwrite without prompt"),
    SKIP("Skip existing files"),
    RENAME("Auto-rename extracted files"),
    ASK("Overwrite if newer")
}
