/*
 * Copies or moves each clipboard path into destDir, then clears the clipboard, refreshes the
 * listing and toasts a count. Missing sources are skipped and not counted.
 */
package com.example

import java.io.File
import kotlinx.coroutines.flow.update

/**
 * Paste clipboard items into the currently open folder.
 */
suspend fun FileManagerViewModel.pasteClipboardInto(state: FileManagerUiState, destDir: File) {
    var count = 0
    state.clipboardPaths.forEach { srcPath ->
        val src = File(srcPath)
        if (!src.exists()) return@forEach
        var dest = File(destDir, src.name)
        // Avoid copying an item onto itself
        if (dest.absolutePath == src.absolutePath) {
            // For example, "a.txt" pasted into its own folder becomes "a_copy.txt"; with no
            // extension, "notes_copy." is trimmed to "notes_copy".
            dest = File(destDir, "${src.nameWithoutExtension}_copy.${src.extension}".trimEnd('.'))
        }
        src.copyRecursively(dest, overwrite = true)
        // Cut deletes the source only after the copy, and never when the destination resolved to
        // the same path.
        if (state.clipboardMode == ClipboardMode.CUT && dest.absolutePath != src.absolutePath) {
            src.deleteRecursively()
        }
        count++
    }
    _uiState.update { it.copy(clipboardPaths = emptySet(), clipboardMode = ClipboardMode.NONE) }
    refreshCurrentDirectory()
    showToast("$count item ditempel")
}
