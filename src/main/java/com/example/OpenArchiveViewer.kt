/*
 * Lists an archive's entries without extracting anything and publishes them to the viewer state.
 * On success it stores the entries, the file and the password used, and clears both the entry
 * selection and any pending password prompt.
 */
package com.example

import android.app.Application
import java.io.File
import kotlinx.coroutines.flow.update

/**
 * Open archive inside the viewer (list-only, no extraction).
 */
suspend fun FileManagerViewModel.openArchive(archiveFile: File, password: String) {
    val cacheDir = getApplication<Application>().cacheDir
    val result = listArchiveEntries(archiveFile, cacheDir, password)
    result.fold(
        onSuccess = { entries ->
            _uiState.update { s ->
                s.copy(
                    viewingArchiveEntries = entries,
                    viewingArchiveFile = archiveFile,
                    viewingArchivePassword = password,
                    selectedArchiveEntryPaths = emptySet(),
                    passwordPromptTargetFile = null
                )
            }
        },
        onFailure = { e ->
            if (e is ArchivePasswordRequiredException || e.message?.contains("password", true) == true) {
                // A failure counts as password-related if it is ArchivePasswordRequiredException
                // or its message contains "password" in any case; the prompt target and action
                // "VIEW" let a retry open the same archive.
                _uiState.update { s ->
                    s.copy(
                        passwordPromptTargetFile = archiveFile,
                        passwordPromptAction = "VIEW"
                    )
                }
            } else {
                showToast("Gagal membaca archive: ${e.message}")
            }
        }
    )
}
