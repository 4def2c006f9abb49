/*
 * Deletes each selected path recursively and counts only the paths that existed and were fully
 * removed. It then clears the selection, refreshes the directory and toasts the count.
 */
package com.example

import java.io.File
import kotlinx.coroutines.flow.update

internal class DeleteFilesWork(
    private val paths: Set<String>,
    private val model: FileManagerViewModel
) {
    fun run() {
        var count = 0
        paths.forEach { path ->
            val f = File(path)
            if (f.exists() && f.deleteRecursively()) count++
        }
        model._uiState.update {
            it.copy(
                selectedPaths = emptySet()
            )
        }
        model.refreshCurrentDirectory()
        model.showToast("${count} item dihapus")
    }
}
