/*
 * Renames an item inside its own parent folder, then refreshes the listing and toasts the outcome.
 */
package com.example

import java.io.File

/**
 * Rename a file or folder.
 */
suspend fun FileManagerViewModel.renameFileTo(item: FileItem, newName: String) {
    val dest = File(item.file.parentFile, newName)
    val success = item.file.renameTo(dest)
    if (success) {
        refreshCurrentDirectory()
        showToast("Diubah menjadi \"$newName\"")
    } else {
        showToast("Gagal mengubah nama")
    }
}
