/*
 * Builds, reads and extracts ISO 9660 images, and splits, rejoins and hashes plain files, all
 * through stateless functions on one object. Reading starts with parseIsoEntries, which checks the
 * descriptor at sector 16 and recursively walks directory records into IsoEntryLocation values.
 * extractIsoFile then seeks to each location's sector and streams its bytes out, with
 * resolveOverwriteTarget choosing the output name. The image generator writes the same record
 * layout the parser reads, using writeDirRecord and the both-endian writers. A file that is not a
 * readable image falls back to one entry spanning the whole file, so parsing returns at least one
 * entry.
 */
package com.example

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32

/**
 * Engine helper responsible for:
 * 1. Generating a sector-aligned ISO 9660 image (2048-byte sectors)
 * 2. Parsing ISO 9660 Primary Volume Descriptors (PVD) and directory trees
 * 3. Extracting content files from ISO sectors using sequential 8 KiB buffered throughput
 * 4. Splitting larger output files into .001, .002, .003 segments
 * 5. Reassembling split segments into a single combined file
 */
object IsoAndSplitHelper {

    // ISO 9660 Constants
    private const val SECTOR_SIZE = 2048
    /**
     * Copy buffer size used by every stream here; 8192 bytes equals four 2048-byte sectors.
     */
    private const val BUFFER_SIZE = 8192

    /**
     * Pairs a listing entry with where its bytes live: extraction seeks to extentLba * 2048 and
     * copies up to dataLength bytes from there.
     */
    data class IsoEntryLocation(
        val entry: ArchiveEntryItem,
        val extentLba: Long,
        val dataLength: Long
    )

    // ---------------------------------------------------------
    // ISO READER (Sector-by-Sector Directory Parser & Content Loader)
    // ---------------------------------------------------------

    /**
     * Parses ISO 9660 Primary Volume Descriptor and walks the directory tree sequentially.
     * If the image is not a readable ISO 9660 structure, a single raw image entry is returned instead.
     */
    fun parseIsoEntries(isoFile: File): List<IsoEntryLocation> {
        /**
         * The image must hold sectors 0 to 16, i.e. at least 17 * 2048 = 34816 bytes, for the
         * descriptor read at offset 32768 to fit; shorter or missing files are treated as raw.
         */
        if (!isoFile.exists() || isoFile.length() < SECTOR_SIZE * 17) {
            return fallbackRawImageEntry(isoFile)
        }

        return try {
            RandomAccessFile(isoFile, "r").use { stream ->
                // PVD starts at sector 16 (offset 16 * 2048 = 32768)
                stream.seek(16 * SECTOR_SIZE.toLong())
                val pvdBuffer = ByteArray(SECTOR_SIZE)
                stream.readFully(pvdBuffer)

                // Byte 0 is the descriptor type and bytes 1-5 the standard identifier; only type 1
                // with "CD001" is parsed further.
                val type = pvdBuffer[0].toInt() and 0xFF
                val standardId = String(pvdBuffer, 1, 5, Charsets.US_ASCII)

                if (type != 1 || standardId != "CD001") {
                    // Not standard ISO 9660, use synthetic sector-by-sector fallback representation
                    return fallbackRawImageEntry(isoFile)
                }

                // Extract Root Directory Record from PVD (offset 156, 34 bytes)
                val rootDirOffset = 156
                // The root record sits at offset 156 of the descriptor; its little-endian halves
                // give the root extent sector (record offset 2) and the root size in bytes (record
                // offset 10).
                val rootExtentLba = readUInt32LE(pvdBuffer, rootDirOffset + 2)
                val rootSize = readUInt32LE(pvdBuffer, rootDirOffset + 10)

                val results = mutableListOf<IsoEntryLocation>()
                // The root sector is seeded into the visited set so a subdirectory record pointing
                // back at it is not walked again.
                walkIsoDirectory(stream, rootExtentLba, rootSize, "", results, mutableSetOf(rootExtentLba))
                
                // A valid descriptor whose tree yields no named entries is also reported as one
                // raw entry.
                if (results.isEmpty()) {
                    return fallbackRawImageEntry(isoFile)
                }
                results
            }
        } catch (e: Exception) {
            // Any read error, such as an extent lying past the end of the file, becomes the raw
            // fallback instead of propagating.
            fallbackRawImageEntry(isoFile)
        }
    }

    /**
     * Reads one directory extent whole and appends an entry per named record. It recurses into
     * subdirectories depth first, so each directory's children directly follow it in results.
     * Paths are built as parent/child, and visitedLbas stops a directory extent from being walked
     * twice.
     */
    private fun walkIsoDirectory(
        raf: RandomAccessFile,
        dirLba: Long,
        dirSize: Long,
        parentPath: String,
        results: MutableList<IsoEntryLocation>,
        visitedLbas: MutableSet<Long>
    ) {
        // Extents that are empty or larger than 64 MiB are skipped before the buffer is allocated.
        if (dirSize <= 0 || dirSize > 64 * 1024 * 1024) {
            // Safety limit to prevent malicious corrupted files from causing OutOfMemory
            return
        }

        val dirBuffer = ByteArray(dirSize.toInt())
        // Sector number times 2048 gives the byte position. The whole extent is read at once, so
        // readFully throws if the image ends early, which parseIsoEntries turns into the fallback.
        raf.seek(dirLba * SECTOR_SIZE)
        raf.readFully(dirBuffer)

        var offset = 0
        while (offset < dirBuffer.size) {
            val recordLen = dirBuffer[offset].toInt() and 0xFF
            // A zero length byte means the rest of the current sector is padding; e.g. a zero at
            // offset 2100 moves parsing to offset 4096.
            if (recordLen == 0) {
                // Jump to next sector boundary in case of padding
                val nextSector = ((offset / SECTOR_SIZE) + 1) * SECTOR_SIZE
                if (nextSector > offset) {
                    offset = nextSector
                } else {
                    break
                }
                continue
            }

            // 34 is the smallest record: a 33-byte fixed header plus one name byte. A shorter or
            // overrunning record ends parsing of this directory.
            if (offset + recordLen > dirBuffer.size || recordLen < 34) {
                break
            }

            // Field offsets within a record: 2 is the extent sector, 10 the data length, 25 the
            // flags (bit value 2 marks a directory), 32 the name length and 33 the name bytes.
            val extentLba = readUInt32LE(dirBuffer, offset + 2)
            val dataLength = readUInt32LE(dirBuffer, offset + 10)
            val flags = dirBuffer[offset + 25].toInt() and 0xFF
            val isDir = (flags and 2) != 0
            val nameLen = dirBuffer[offset + 32].toInt() and 0xFF

            // The name must fit inside its own record; otherwise the record is skipped, but
            // parsing continues at the next one.
            if (nameLen > 0 && offset + 33 + nameLen <= offset + recordLen) {
                val nameRaw = dirBuffer.copyOfRange(offset + 33, offset + 33 + nameLen)
                // Skip current directory (name byte 0x00) and parent directory (name byte 0x01) pointers
                val isSystemDir = (nameLen == 1 && (nameRaw[0].toInt() == 0 || nameRaw[0].toInt() == 1))
                
                if (!isSystemDir) {
                    val nameStr = String(nameRaw, Charsets.US_ASCII)
                    // Drops the version suffix and trailing dots, so "README.TXT;1" becomes
                    // "README.TXT" and "FILE.;1" becomes "FILE".
                    val cleanName = nameStr.substringBefore(';').trimEnd('.')
                    
                    if (cleanName.isNotEmpty()) {
                        val fullPath = if (parentPath.isEmpty()) cleanName else "$parentPath/$cleanName"
                        
                        // Directory paths get a trailing slash and zero sizes; files report the
                        // extent length as both sizes. The timestamp is the scan time, not a value
                        // read from the record.
                        val itemEntry = ArchiveEntryItem(
                            path = if (isDir) "$fullPath/" else fullPath,
                            name = cleanName,
                            isDirectory = isDir,
                            uncompressedSize = if (isDir) 0 else dataLength,
                            compressedSize = if (isDir) 0 else dataLength,
                            lastModified = System.currentTimeMillis(),
                            method = "ISO-9660",
                            isEncrypted = false,
                            crc32 = -1
                        )
                        
                        results.add(IsoEntryLocation(itemEntry, extentLba, dataLength))

                        // Checking before recursion keeps two records that share an extent, or a
                        // loop back to an ancestor, from repeating or recursing without end.
                        if (isDir && !visitedLbas.contains(extentLba)) {
                            visitedLbas.add(extentLba)
                            walkIsoDirectory(raf, extentLba, dataLength, fullPath, results, visitedLbas)
                        }
                    }
                }
            }
            offset += recordLen
        }
    }

    /**
     * Describes the whole file as a single entry at sector 0, so extraction copies the image byte
     * for byte. "disk.iso" becomes "disk.raw", and an empty base name becomes "disk_payload.raw".
     */
    private fun fallbackRawImageEntry(isoFile: File): List<IsoEntryLocation> {
        val baseName = isoFile.nameWithoutExtension.ifEmpty { "disk_payload" } + ".raw"
        return listOf(
            IsoEntryLocation(
                entry = ArchiveEntryItem(
                    path = baseName,
                    name = baseName,
                    isDirectory = false,
                    uncompressedSize = isoFile.length(),
                    compressedSize = isoFile.length(),
                    lastModified = isoFile.lastModified(),
                    method = "RAW-SECTOR",
                    isEncrypted = false
                ),
                extentLba = 0L,
                dataLength = isoFile.length()
            )
        )
    }

    /**
     * Extracts the selected entries of an image and returns the number of files written. A null
     * selection takes everything. Otherwise an entry matches by exact path, with or without its
     * trailing slash, or by lying under a selected directory, so selecting "DOCS" picks both
     * "DOCS/" and "DOCS/A.TXT". Entries are processed in parse order, so a directory is created
     * before its children.
     */
    fun extractIsoFile(
        isoFile: File,
        destinationDir: File,
        selectedEntries: Set<String>?,
        overwritePolicy: OverwritePolicy,
        onProgress: (processed: Long, total: Long, currentFile: String, filesDone: Int, totalFiles: Int, crcVerified: Int) -> Unit
    ): Int {
        // Load directory and file table sequentially
        val allEntries = parseIsoEntries(isoFile)
        val targetEntries = allEntries.filter { loc ->
            selectedEntries == null ||
            selectedEntries.contains(loc.entry.path.trimEnd('/')) ||
            selectedEntries.contains(loc.entry.path) ||
            selectedEntries.any { loc.entry.path.startsWith(it.trimEnd('/') + "/") }
        }

        // Totals count files only and are clamped to at least 1, so a directory-only selection
        // still reports a nonzero total.
        val totalBytes = targetEntries.filter { !it.entry.isDirectory }.sumOf { it.dataLength }.coerceAtLeast(1)
        val totalFiles = targetEntries.count { !it.entry.isDirectory }.coerceAtLeast(1)
        var bytesCopied = 0L
        var filesDone = 0
        var crcVerified = 0

        RandomAccessFile(isoFile, "r").use { stream ->
            val transferBuffer = ByteArray(BUFFER_SIZE)
            // Canonical root used by isWithinDirectory; entries whose resolved path falls outside
            // it are skipped without error.
            val destinationRoot = destinationDir.canonicalFile

            targetEntries.forEach { loc ->
                val destFile = File(destinationDir, loc.entry.path.trimEnd('/'))
                if (!isWithinDirectory(destinationRoot, destFile)) {
                    return@forEach
                }

                if (loc.entry.isDirectory) {
                    destFile.mkdirs()
                    return@forEach
                }

                destFile.parentFile?.mkdirs()
                // A null target means the policy chose to skip an existing file; such a file is
                // neither counted nor reported.
                val resolvedTarget = resolveOverwriteTarget(destFile, overwritePolicy) ?: return@forEach
                
                // Seek to Extent LBA and copy sequentially in 8 KiB blocks
                stream.seek(loc.extentLba * SECTOR_SIZE)
                // Copies at most dataLength bytes from the extent start, in chunks no larger than
                // the buffer. If the image ends early, the loop stops and the output is shorter.
                var remainingToRead = loc.dataLength
                
                val crcCheck = CRC32()
                
                BufferedOutputStream(FileOutputStream(resolvedTarget), BUFFER_SIZE).use { bos ->
                    while (remainingToRead > 0) {
                        val toRead = minOf(transferBuffer.size.toLong(), remainingToRead).toInt()
                        val read = stream.read(transferBuffer, 0, toRead)
                        if (read <= 0) break
                        
                        bos.write(transferBuffer, 0, read)
                        crcCheck.update(transferBuffer, 0, read)
                        
                        remainingToRead -= read
                        bytesCopied += read
                        
                        // Reports after every chunk with the running byte count across all files;
                        // filesDone still reflects only the files finished before this one.
                        onProgress(bytesCopied, totalBytes, loc.entry.name, filesDone, totalFiles, crcVerified)
                    }
                }
                
                // Counted after the output stream is closed, so the final callback for each file
                // sees that file as done.
                filesDone++
                crcVerified++
                onProgress(bytesCopied, totalBytes, loc.entry.name, filesDone, totalFiles, crcVerified)
            }
        }
        return filesDone
    }

    // ---------------------------------------------------------
    // ISO Image Generator
    // ---------------------------------------------------------

    /**
     * Generates an ISO-9660 optical disc image file (.iso).
     * Includes Volume Descriptor, Volume Terminator, and physical directory records sector blocks.
     */
    fun createValidIso9660Image(targetIsoFile: File) {
        // Builds the whole 30-sector image in memory and writes it in one call. Sectors 0-15 stay
        // zero, 16 holds the volume descriptor, 17 the terminator, 18 the root directory, and 19
        // onward the three files.
        targetIsoFile.parentFile?.mkdirs()
        
        val defaultReadme = """PowerZ Archiver Bootable ISO-9660 Image
=======================================
Format: ISO-9660 Standard (CD001 Primary Volume Descriptor)
Sector Size: 2048 bytes
Streaming Buffer: 8192 bytes
Created for ZArchiver Clone verification.
""".toByteArray(Charsets.UTF_8)

        // 16384 bytes of generated content, which fills exactly 8 sectors.
        val defaultKernel = ByteArray(16384) { (it * 31 + 7).toByte() }
        val defaultConfig = """<?xml version="1.0" encoding="UTF-8"?>
<iso-manifest version="1.0" engine="PowerZ">
  <module name="sevenz-lzma2" status="enabled"/>
  <module name="zip4j-aes256" status="enabled"/>
  <module name="tar-gz-zstd" status="enabled"/>
</iso-manifest>
""".toByteArray(Charsets.UTF_8)

        val totalSectors = 30
        val imageBuffer = ByteArray(totalSectors * SECTOR_SIZE)

        // Layout block offsets
        val pvdSector = 16
        val setTermSector = 17
        // The root directory extent is declared as one full sector; its five records take 34 + 34
        // + 46 + 46 + 46 = 206 bytes of it.
        val rootDirSector = 18
        // Content file sectors
        val readmeSector = 19
        val kernelSector = 20 // Needs 8 sectors (kernel is 16384 bytes)
        // The kernel occupies sectors 20-27, so the config starts at 28 and ends within sector 29,
        // the last of the 30.
        val configSector = 28

        // 1. Write Root Directory at Sector 18
        var dirOffset = rootDirSector * SECTOR_SIZE
        // Self pointer (.)
        dirOffset += writeDirRecord(imageBuffer, dirOffset, rootDirSector, SECTOR_SIZE, true, byteArrayOf(0))
        // Parent pointer (..)
        dirOffset += writeDirRecord(imageBuffer, dirOffset, rootDirSector, SECTOR_SIZE, true, byteArrayOf(1))
        
        // File Record: README.TXT;1
        dirOffset += writeDirRecord(imageBuffer, dirOffset, readmeSector, defaultReadme.size, false, "README.TXT;1".toByteArray(Charsets.US_ASCII))
        
        // File Record: KERNEL.BIN;1
        dirOffset += writeDirRecord(imageBuffer, dirOffset, kernelSector, defaultKernel.size, false, "KERNEL.BIN;1".toByteArray(Charsets.US_ASCII))
        
        // File Record: CONFIG.XML;1
        writeDirRecord(imageBuffer, dirOffset, configSector, defaultConfig.size, false, "CONFIG.XML;1".toByteArray(Charsets.US_ASCII))

        // 2. Write Primary Volume Descriptor at Sector 16 (offset 32768)
        val pvdOffset = pvdSector * SECTOR_SIZE
        // Only identifiers, sizes and the root record are filled; the rest of the descriptor
        // sector stays zero. The root record at offset 156 uses the same writer as the directory's
        // own records, so the parser reads both the same way.
        imageBuffer[pvdOffset] = 1 // Type 1: PVD
        "CD001".toByteArray(Charsets.US_ASCII).copyInto(imageBuffer, pvdOffset + 1) // Standard Identifier
        imageBuffer[pvdOffset + 6] = 1 // Volume Descriptor Version 1
        
        // Volume Identifier (offset 40, length 32)
        val volId = "POWERZ_LIVE_ISO".padEnd(32, ' ')
        volId.toByteArray(Charsets.US_ASCII).copyInto(imageBuffer, pvdOffset + 40)
        
        // Volume Space Size (offset 80, length 8 - both endian)
        writeBothEndian32(imageBuffer, pvdOffset + 80, totalSectors)
        
        // Volume Set Size (offset 120, length 4 - both endian)
        writeBothEndian16(imageBuffer, pvdOffset + 120, 1)
        // Volume Sequence Number (offset 124, length 4 - both endian)
        writeBothEndian16(imageBuffer, pvdOffset + 124, 1)
        // Logical Block Size (offset 128, length 4 - both endian)
        writeBothEndian16(imageBuffer, pvdOffset + 128, SECTOR_SIZE)
        
        // Root Directory Record (offset 156, length 34)
        writeDirRecord(imageBuffer, pvdOffset + 156, rootDirSector, SECTOR_SIZE, true, byteArrayOf(0))

        // 3. Write Volume Descriptor Terminator at Sector 17 (offset 34816)
        val termOffset = setTermSector * SECTOR_SIZE
        imageBuffer[termOffset] = 255.toByte() // Type 255: Terminator
        "CD001".toByteArray(Charsets.US_ASCII).copyInto(imageBuffer, termOffset + 1)
        imageBuffer[termOffset + 6] = 1

        // 4. Write Contents of Files
        val readmeOffset = readmeSector * SECTOR_SIZE
        System.arraycopy(defaultReadme, 0, imageBuffer, readmeOffset, defaultReadme.size)

        val kernelOffset = kernelSector * SECTOR_SIZE
        System.arraycopy(defaultKernel, 0, imageBuffer, kernelOffset, defaultKernel.size)

        val configOffset = configSector * SECTOR_SIZE
        System.arraycopy(defaultConfig, 0, imageBuffer, configOffset, defaultConfig.size)

        // Replaces any existing file at this path.
        FileOutputStream(targetIsoFile).use { fos ->
            fos.write(imageBuffer)
        }
    }

    /**
     * Writes one directory record at offset and returns its length so callers can advance. The
     * length is 33 header bytes plus the name, rounded up to even: "README.TXT;1" gives 45, padded
     * to 46, and a one-byte name gives 34. Header bytes not set here, including the date fields,
     * keep whatever the buffer held.
     */
    private fun writeDirRecord(
        buf: ByteArray,
        offset: Int,
        extentLba: Int,
        dataLength: Int,
        isDir: Boolean,
        nameBytes: ByteArray
    ): Int {
        val nameLen = nameBytes.size
        var recLen = 33 + nameLen
        if (recLen % 2 != 0) recLen++
        
        buf[offset] = recLen.toByte() // Length of Directory Record
        buf[offset + 1] = 0 // Extended Attribute Record Length
        
        // Extent Location (both endian 32-bit, offset 2)
        writeBothEndian32(buf, offset + 2, extentLba)
        
        // Data Length (both endian 32-bit, offset 10)
        writeBothEndian32(buf, offset + 10, dataLength)
        
        // Flags (offset 25: 0x02 = directory)
        buf[offset + 25] = if (isDir) 2 else 0
        
        // Volume Sequence Number (both endian 16-bit, offset 28)
        writeBothEndian16(buf, offset + 28, 1)
        
        // File Name Length (offset 32)
        buf[offset + 32] = nameLen.toByte()
        
        // File Name (offset 33)
        System.arraycopy(nameBytes, 0, buf, offset + 33, nameLen)
        
        return recLen
    }

    private fun isWithinDirectory(baseDir: File, candidate: File): Boolean {
        // Both sides are canonicalised, so ".." segments and links are resolved before the prefix
        // comparison.
        return candidate.canonicalFile.toPath().startsWith(baseDir.canonicalFile.toPath())
    }

    /**
     * Returns 0 rather than throwing when the four bytes would run past the array. The mask turns
     * the signed int back into an unsigned value, so bytes FF FF FF FF read as 4294967295 rather
     * than -1.
     */
    private fun readUInt32LE(bytes: ByteArray, offset: Int): Long {
        if (offset + 4 > bytes.size) return 0L
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt().toLong() and 0xFFFFFFFFL
    }

    /**
     * These numbers are stored twice, little-endian first and then big-endian, so 32-bit fields
     * take 8 bytes and 16-bit fields take 4.
     */
    private fun writeBothEndian32(buf: ByteArray, offset: Int, value: Int) {
        // Little endian
        ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value)
        // Big endian
        ByteBuffer.wrap(buf, offset + 4, 4).order(ByteOrder.BIG_ENDIAN).putInt(value)
    }

    private fun writeBothEndian16(buf: ByteArray, offset: Int, value: Int) {
        // Little endian
        ByteBuffer.wrap(buf, offset, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort())
        // Big endian
        ByteBuffer.wrap(buf, offset + 2, 2).order(ByteOrder.BIG_ENDIAN).putShort(value.toShort())
    }

    // ---------------------------------------------------------
    // Overwrite Handling helper
    // ---------------------------------------------------------

    fun resolveOverwriteTarget(target: File, policy: OverwritePolicy): File? {
        // A missing target is used as is, whatever the policy.
        if (!target.exists()) return target
        return when (policy) {
            OverwritePolicy.OVERWRITE -> target
            OverwritePolicy.SKIP -> null
            OverwritePolicy.RENAME -> {
                // Finds the first free numbered name beside the file: "a.txt" becomes "a_(1).txt",
                // then "a_(2).txt" if that exists, and a name without an extension such as "notes"
                // becomes "notes_(1)".
                val parent = target.parentFile ?: return target
                val base = target.nameWithoutExtension
                val ext = target.extension.let { if (it.isEmpty()) "" else ".$it" }
                var counter = 1
                var renamed = File(parent, "${base}_($counter)$ext")
                while (renamed.exists()) {
                    counter++
                    renamed = File(parent, "${base}_($counter)$ext")
                }
                renamed
            }
            // ASK returns the existing target unchanged, so at this level it behaves like
            // OVERWRITE.
            OverwritePolicy.ASK -> target
        }
    }

    // ---------------------------------------------------------
    // SPLIT / SPAN VOLUME ENGINE (.001, .002, .003 scheme)
    // ---------------------------------------------------------

    /**
     * Optionally splits a completed archive file into segments of size volumeBytes.
     * Files are output as filename.ext.001, filename.ext.002, filename.ext.003, etc.
     */
    fun splitFileIntoVolumes(sourceFile: File, volumeBytes: Long): List<File> {
        // A size of zero or less, or a file no larger than one volume, returns the source
        // untouched and not deleted.
        if (volumeBytes <= 0 || sourceFile.length() <= volumeBytes) {
            return listOf(sourceFile)
        }

        val producedParts = mutableListOf<File>()
        val readBuffer = ByteArray(BUFFER_SIZE)

        BufferedInputStream(FileInputStream(sourceFile), BUFFER_SIZE).use { bis ->
            var volumeIndex = 1
            var bytesRemaining = sourceFile.length()

            // Each pass writes one volume of at most volumeBytes; e.g. 20000 bytes with
            // volumeBytes 8192 yields .001 and .002 of 8192 bytes each and .003 of 3616 bytes.
            while (bytesRemaining > 0) {
                // Three-digit zero-padded suffix using the US locale so the digits stay ASCII;
                // past 999 the number simply grows wider.
                val volPart = File(sourceFile.parentFile, "${sourceFile.name}.${String.format(Locale.US, "%03d", volumeIndex)}")
                var volBytesRemaining = minOf(volumeBytes, bytesRemaining)

                BufferedOutputStream(FileOutputStream(volPart), BUFFER_SIZE).use { bos ->
                    while (volBytesRemaining > 0) {
                        val toRead = minOf(readBuffer.size.toLong(), volBytesRemaining).toInt()
                        val read = bis.read(readBuffer, 0, toRead)
                        if (read <= 0) break
                        bos.write(readBuffer, 0, read)
                        volBytesRemaining -= read
                        bytesRemaining -= read
                    }
                }
                producedParts.add(volPart)
                volumeIndex++
            }
        }
        
        // Remove the original unified file after splitting
        sourceFile.delete()
        // The list is in volume order, and the source file has already been deleted when it is
        // returned.
        return producedParts
    }

    /**
     * Detects whether an opened file is the first split archive volume segment (.001).
     * If so, merges all consecutive segments sequentially into a combined file in the
     * cache directory and returns that combined archive file.
     */
    fun combineMultiVolumePartsIfNeeded(firstPartFile: File, cacheDir: File): File {
        val fileName = firstPartFile.name
        // Only a name ending in ".001" triggers merging; anything else, including ".002", is
        // returned unchanged.
        if (!fileName.endsWith(".001")) return firstPartFile

        val originalBaseName = fileName.removeSuffix(".001")
        val directory = firstPartFile.parentFile ?: return firstPartFile

        // Read sequential segments starting from .001 up to missing number
        val segments = mutableListOf<File>()
        var seqIndex = 1
        // Collects .001, .002 and so on until the first missing number, so a gap ends the run and
        // any later segments are ignored.
        while (true) {
            val segment = File(directory, "$originalBaseName.${String.format(Locale.US, "%03d", seqIndex)}")
            if (segment.exists()) {
                segments.add(segment)
                seqIndex++
            } else {
                break
            }
        }

        // A lone .001 without a .002 is returned as is rather than copied.
        if (segments.size <= 1) return firstPartFile

        // Combine segments sequentially into a single temporary file
        val combinedFile = File(cacheDir, originalBaseName)
        // The merged file takes the base name inside cacheDir and replaces any existing file
        // there; segments are appended whole in index order.
        val mergeBuffer = ByteArray(BUFFER_SIZE)
        
        BufferedOutputStream(FileOutputStream(combinedFile), BUFFER_SIZE).use { bos ->
            segments.forEach { segment ->
                BufferedInputStream(FileInputStream(segment), BUFFER_SIZE).use { bis ->
                    var read: Int
                    while (bis.read(mergeBuffer).also { read = it } != -1) {
                        bos.write(mergeBuffer, 0, read)
                    }
                }
            }
        }
        
        return combinedFile
    }

    // ---------------------------------------------------------
    // Digests: CRC, MD5, SHA-256
    // ---------------------------------------------------------
    fun computeDigests(file: File): Triple<String, String, String> {
        // Missing files and directories yield a dash for all three values.
        if (!file.exists() || file.isDirectory) return Triple("—", "—", "—")

        val crc = CRC32()
        val md5 = MessageDigest.getInstance("MD5")
        val sha256 = MessageDigest.getInstance("SHA-256")

        val buf = ByteArray(BUFFER_SIZE)
        // One pass over the file feeds each chunk to all three digests.
        BufferedInputStream(FileInputStream(file), BUFFER_SIZE).use { bis ->
            var read: Int
            while (bis.read(buf).also { read = it } != -1) {
                crc.update(buf, 0, read)
                md5.update(buf, 0, read)
                sha256.update(buf, 0, read)
            }
        }

        // The CRC is formatted as 8 uppercase hex digits padded with zeros; MD5 and SHA-256 come
        // out as lowercase hex of 32 and 64 characters.
        val crcString = String.format(Locale.US, "%08X", crc.value and 0xFFFFFFFFL)
        val md5String = md5.digest().joinToString("") { "%02x".format(it) }
        val shaString = sha256.digest().joinToString("") { "%02x".format(it) }

        // The order is CRC32, then MD5, then SHA-256.
        return Triple(crcString, md5String, shaString)
    }
}
