package com.example

import java.io.File
import kotlinx.coroutines.flow.update

/**
 * Navigate into a directory, applying the current search filter and sort.
 */
suspend fun FileManagerViewModel.navigateTo(path: String) {
    val dir = File(path)
    // Paths that do not exist or are regular files are ignored, and the current state stays
    // unchanged.
    if (!dir.exists() || !dir.isDirectory) return

    // Remove legacy dummy files from the directory before listing it
    cleanupLegacyDummyFiles(dir)

    val current = _uiState.value
    // listFiles returns null on an I/O error or denied access, so the folder is then shown as
    // empty.
    var allFiles = dir.listFiles()?.toList() ?: emptyList()

    // Filter hidden files if toggle is off
    if (!current.showHiddenFiles) {
        allFiles = allFiles.filter { !it.name.startsWith(".") }
    }

    // In search mode, keep only entries of this directory whose name matches the query
    if (current.searchQuery.isNotBlank()) {
        val query = current.searchQuery.trim()
        allFiles = allFiles.filter {
            it.name.contains(query, ignoreCase = true)
        }
    }

    val items = allFiles.map { FileTypeClassifier.toFileItem(it) }
    val sorted = sortFileItems(items, current.sortBy, current.sortOrder)

    // Selected paths belong to the previous listing, so they are cleared.
    _uiState.update { s ->
        s.copy(
            currentPath = dir.absolutePath,
            items = sorted,
            selectedPaths = emptySet()
        )
    }
}
