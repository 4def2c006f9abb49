/*
 * Gathers properties for one file or directory and publishes them into the view model's UI state.
 * The run method tallies files, subfolders and bytes, computes digests for small regular files,
 * reads permission flags, and writes the assembled FilePropertiesInfo through _uiState.update.
 */
package com.example

import java.io.File
import kotlinx.coroutines.flow.update

internal class ComputePropertiesWork(
    private val item: FileItem,
    private val model: FileManagerViewModel
) {
    fun run() {
        val file: File = item.file
        var count = 0
        var size = 0L
        var folders = 0
        if (file.isDirectory) {
            // walkTopDown yields the root and every nested entry, and only non-directory entries
            // add to count and size, so an empty directory gives 0 files, 0 folders and 0 bytes.
            for (f in file.walkTopDown()) {
                if (f.isDirectory) {
                    // The walked root itself is not counted as a folder
                    folders += if (f != file) 1 else 0
                } else {
                    count++
                    size += f.length()
                }
            }
        } else {
            count = 1
            size = file.length()
        }
        // Digests are only computed for regular files up to 256 MiB
        val (crc, md5, sha256) = if (file.isFile && file.length() <= 256L * 1024 * 1024) {
            IsoAndSplitHelper.computeDigests(file)
        } else {
            // Directories and files over the limit show a dash for all three digests.
            Triple("—", "—", "—")
        }
        val props = FilePropertiesInfo(
            item = item,
            totalFilesCount = count,
            totalFoldersCount = folders,
            calculatedTotalBytes = size,
            crc32Hex = crc,
            md5Hex = md5,
            sha256Hex = sha256,
            canRead = file.canRead(),
            canWrite = file.canWrite(),
            canExecute = file.canExecute(),
            isHidden = file.isHidden || file.name.startsWith(".")
        )
        model._uiState.update {
            it.copy(
                propertiesInfo = props
            )
        }
    }
}
