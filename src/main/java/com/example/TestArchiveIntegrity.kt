/*
 * Runs an archive CRC test, streaming each progress update into the UI state, then toasts the
 * result message. Password-related failures set a prompt with action "TEST" instead, and other
 * failures toast an error.
 */
package com.example

import java.io.File
import kotlinx.coroutines.flow.update

/**
 * Test archive integrity (CRC).
 */
suspend fun FileManagerViewModel.testArchive(archiveFile: File, password: String) {
    val result = testArchiveIntegrityBlock(archiveFile, password) { progress ->
        _uiState.update { s ->
            s.copy(progressState = progress)
        }
    }
    // This reset runs after the test returns, whether it succeeded or failed, so progress is
    // cleared before any toast or prompt.
    _uiState.update { s -> s.copy(progressState = ArchiveProgressState(false)) }

    result.fold(
        onSuccess = { msg -> showToast(msg) },
        onFailure = { e ->
            if (e is ArchivePasswordRequiredException || e.message?.contains("password", true) == true) {
                _uiState.update { s ->
                    s.copy(
                        passwordPromptTargetFile = archiveFile,
                        passwordPromptAction = "TEST"
                    )
                }
            } else {
                showToast("Test CRC gagal: ${e.message}")
            }
        }
    )
}
