/*
 * Runs an extraction described by an ExtractConfig and forwards progress to UI state and the
 * foreground service notification. When it finishes, the service is stopped, progress is cleared
 * and the directory is refreshed. Only after that is the result reported: a toast with the count
 * on success, or the extract dialog reopened for password-related failures.
 */
package com.example

import kotlinx.coroutines.flow.update

internal class ExtractArchiveWithConfigWork(
    private val config: ExtractConfig,
    private val model: FileManagerViewModel
) {
    suspend fun run() {
        val result = ArchiveHelper.extractArchive(config) { p ->
            model._uiState.update { it.copy(progressState = p) }
            ArchiveForegroundService.updateProgress(model.getApplication(), p)
        }
        ArchiveForegroundService.stop(model.getApplication())
        model._uiState.update { it.copy(progressState = ArchiveProgressState(isActive = false)) }
        model.refreshCurrentDirectory()
        result.onSuccess { count ->
            model.showToast("$count file berhasil diekstrak")
        }.onFailure { e ->
            // Password-related failures reopen the extract dialog asking for a password
            when {
                // Any message that contains "password" in any case matches here. This includes
                // messages from exceptions of other types.
                e is ArchivePasswordRequiredException ||
                e.message?.contains("password", ignoreCase = true) == true ||
                e.message?.contains("Wrong Password", ignoreCase = true) == true ->
                    model.openExtractDialog(config.archiveFile, config.selectedEntries, true)
                else -> model.showToast("Gagal mengekstrak: ${e.message}")
            }
        }
    }
}
