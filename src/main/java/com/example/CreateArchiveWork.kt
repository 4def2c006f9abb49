/*
 * Builds an archive from the selected files, mirroring each progress report into both UI state and
 * the foreground service notification. When the work ends, it clears the selection and progress,
 * refreshes the listing, and toasts the output name or the error message.
 */
package com.example

import java.io.File
import kotlinx.coroutines.flow.update

internal class CreateArchiveWork(
    private val selectedFiles: List<File>,
    private val config: CreateArchiveConfig,
    private val model: FileManagerViewModel
) {
    suspend fun run() {
        val result = createArchiveWork(selectedFiles, config) { p ->
            model._uiState.update { it.copy(progressState = p) }
            ArchiveForegroundService.updateProgress(model.getApplication(), p)
        }
        // The service is stopped before the result is inspected, so this runs after both success
        // and failure.
        ArchiveForegroundService.stop(model.getApplication())
        model._uiState.update {
            it.copy(
                selectedPaths = emptySet(),
                progressState = ArchiveProgressState(isActive = false)
            )
        }
        model.refreshCurrentDirectory()
        result.onSuccess { out ->
            model.showToast("Archive dibuat: ${out.name}")
        }.onFailure { e ->
            model.showToast("Gagal membuat archive: ${e.message}")
        }
    }
}
