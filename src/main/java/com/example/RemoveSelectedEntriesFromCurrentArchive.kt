package com.example

import java.io.File

/**
 * Remove selected archive entries from source archive and refresh viewer list.
 */
suspend fun FileManagerViewModel.removeArchiveEntries(
    archiveFile: File,
    entryPaths: Set<String>,
    password: String
) {
    val result = removeEntriesBlock(archiveFile, password, entryPaths)
    // On success the entries are listed again with the same password, and the folder view is
    // refreshed because the archive file changed.
    result.fold(
        onSuccess = {
            // Refresh entry list from updated archive
            openArchiveViewer(archiveFile, password)
            refreshCurrentDirectory()
            showToast("${entryPaths.size} item dihapus dari archive")
        },
        onFailure = { showToast("Gagal menghapus: ${it.message}") }
    )
}
