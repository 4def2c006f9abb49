/*
 * Offers two encryption choices, each with a user-facing label.
 */
package com.example

enum class ArchiveEncryptionMethod(val label: String) {
    AES_256("AES-256 (Strong)"),
    ZIP_CRYPTO("ZipCrypto (Legacy Compatible)")
}
