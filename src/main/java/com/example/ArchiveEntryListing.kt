/*
 * Lists the entries of an archive on the IO dispatcher and wraps any exception in a Result instead
 * of throwing it. Multi-volume parts are first joined into one resolved file. The lowercased file
 * name's suffix then picks the lister. Entries with skipped paths are filtered out, and any
 * temporary joined file is deleted whether listing succeeds or fails.
 */
package com.example

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun listArchiveEntries(
    archiveFile: File,
    cacheDir: File,
    password: String,
): Result<List<ArchiveEntryItem>> = withContext(Dispatchers.IO) { runCatching {
    // When a joined file is produced it differs from archiveFile, and the finally block below
    // deletes it.
    val resolvedFile = IsoAndSplitHelper.combineMultiVolumePartsIfNeeded(archiveFile, cacheDir)
    try {
        val lower = resolvedFile.name.lowercase()
        val entries = when {
            // Branches are tested top to bottom, so the first matching suffix wins.
            lower.endsWith(".iso") || lower.endsWith(".img") || lower.endsWith(".bin") ->
                IsoAndSplitHelper.parseIsoEntries(resolvedFile).map { it.entry }

            lower.endsWith(".zip") || lower.endsWith(".jar") ||
                lower.endsWith(".apk") || lower.endsWith(".cbz") ->
                ArchiveHelper.listZipEntries(resolvedFile, password)
            lower.endsWith(".7z") || lower.endsWith(".cb7") ->
                ArchiveHelper.listSevenZEntries(resolvedFile, password)
            lower.endsWith(".rar") || lower.endsWith(".cbr") ->
                ArchiveHelper.listRarEntries(resolvedFile)
            // Checked before the bare ".gz" branch, so "a.tar.gz" lists the tar's contents rather
            // than one compressed stream.
            lower.endsWith(".tar.gz") || lower.endsWith(".tgz") ->
                ArchiveHelper.listTarEntries(resolvedFile, "gz")
            lower.endsWith(".tar.bz2") || lower.endsWith(".tbz") || lower.endsWith(".tbz2") ->
                ArchiveHelper.listTarEntries(resolvedFile, "bz2")
            lower.endsWith(".tar.xz") || lower.endsWith(".txz") ->
                ArchiveHelper.listTarEntries(resolvedFile, "xz")
            lower.endsWith(".tar.zst") || lower.endsWith(".tzst") ->
                ArchiveHelper.listTarEntries(resolvedFile, "zst")
            lower.endsWith(".tar") ->
                ArchiveHelper.listTarEntries(resolvedFile, "tar")
            lower.endsWith(".gz") || lower.endsWith(".bz2") || lower.endsWith(".xz") ||
                lower.endsWith(".zst") || lower.endsWith(".lzma") || lower.endsWith(".z") ->
                ArchiveHelper.listSingleCompressedStreamEntry(resolvedFile)
            else ->
                ArchiveHelper.listGenericCommonsArchiveEntries(resolvedFile)
        }

        // The filter applies to every branch's result, ISO entries included.
        entries.filter { !FileTypeClassifier.shouldSkipArchiveEntryPath(it.path) }
    } finally {
        // Remove the temporary file produced by joining multi-volume parts
        if (resolvedFile != archiveFile && resolvedFile.exists()) {
            // The return value of delete is ignored, so a failed delete leaves the Result
            // unchanged.
            resolvedFile.delete()
        }
    }
} }
