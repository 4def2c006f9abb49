/*
 * Holds one extraction's settings as an immutable value, and every field except the archive and
 * the destination has a default.
 */
package com.example

import java.io.File

data class ExtractConfig(
    val archiveFile: File,
    val destinationDir: File,
    val password: String = "",
    val overwritePolicy: OverwritePolicy = OverwritePolicy.OVERWRITE,
    val selectedEntries: Set<String>? = null,
    val verifyCrcAfterExtract: Boolean = true,
    val keepBrokenFiles: Boolean = false,
)
