/*
 * Extracts a single entry from a parent archive into a separate output directory, using the
 * parent's password, and then opens the extracted file in the archive viewer. Progress goes only
 * to UI state here, with no foreground service updates.
 */
package com.example

import java.io.File
import kotlinx.coroutines.flow.update

internal class ExtractAndOpenNestedEntryWork(
    private val parentArchive: File,
    private val nestedOutDir: File,
    private val parentPassword: String,
    private val entry: ArchiveEntryItem,
    private val model: FileManagerViewModel
) {
    suspend fun run() {
        val extractConfig = ExtractConfig(
            archiveFile = parentArchive,
            destinationDir = nestedOutDir,
            password = parentPassword,
            selectedEntries = setOf(entry.path)
        )
        val result = ArchiveHelper.extractArchive(extractConfig) { p ->
            model._uiState.update { it.copy(progressState = p) }
        }
        model._uiState.update { it.copy(progressState = ArchiveProgressState(isActive = false)) }
        model.refreshCurrentDirectory()
        result.onSuccess {
            // Leading slashes are trimmed so that the path resolves under nestedOutDir, for
            // example "/inner.zip" becomes nestedOutDir/inner.zip.
            val nestedFile = File(nestedOutDir, entry.path.trimStart('/'))
            // If the file is not found, nothing is shown.
            if (nestedFile.exists()) model.openArchiveViewer(nestedFile)
        }.onFailure { e ->
            model.showToast("Gagal membuka nested archive: ${e.message}")
        }
    }
}
