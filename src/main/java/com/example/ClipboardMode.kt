/*
 * Marks whether nothing is held, or items are copied or cut.
 */
package com.example

enum class ClipboardMode {
    NONE,
    COPY,
    CUT
}
