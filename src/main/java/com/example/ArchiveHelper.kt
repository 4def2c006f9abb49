/*
 * Creates, lists, extracts, modifies and integrity-tests archives in ZIP, 7z, RAR, TAR (plain or
 * compressed), single-stream compressed files and other formats that Commons Compress detects.
 * Every public call runs on the IO dispatcher inside runCatching and returns a Result. Creation
 * first turns the sources into (file, archive path) pairs, then hands them to a per-format writer
 * that streams bytes and reports running byte and file counts through a callback. Listing and
 * extraction pick a reader from FileTypeClassifier's detection plus a few file-name checks.
 * Extraction filters by the selected entries, skips paths that leave the destination, resolves
 * overwrite targets and can check CRCs. Encrypted 7z is a custom container: a plain 7z is written
 * to a temp file, then wrapped in a header and AES-GCM, and readers unwrap it to a temp file
 * before reading.
 */
package com.example

import com.github.junrar.Archive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.AesVersion
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.compress.compressors.z.ZCompressorInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.io.CipherInputStream
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds no mutable state; the functions share only the two constants below and coordinate through
 * parameters, callbacks and temp files.
 */
object ArchiveHelper {

    /**
     * Eight ASCII bytes written at the start of the encrypted 7z container.
     * isCustomEncryptedSevenZ compares the first 8 bytes of a file with it, and both readers skip
     * exactly 8 bytes for it, so its length has to stay at 8.
     */
    internal const val SEVENZ_ENC_MAGIC = "PZ7ZENC1"
    /**
     * Size in bytes of every copy buffer and buffered stream wrapper here, so progress callbacks
     * fire at most once per 8192 bytes read.
     */
    private const val STREAM_BUFFER_SIZE = 8192

    /**
     * Collects [File] entries with stable archive-relative paths (handles nested directories).
     */
    internal fun collectFilesWithRelativePaths(sources: List<File>): List<Pair<File, String>> {
        // Pairs come out in source order, and a directory's own entry comes before its subtree. A
        // directory's entry ends in "/", which is how the writers and later listings tell folders
        // from files.
        val result = mutableListOf<Pair<File, String>>()
        for (source in sources) {
            // Missing sources are skipped silently, so the result can be shorter than the input or
            // empty.
            if (!source.exists()) continue
            if (source.isDirectory) {
                // A directory's archive root is its own name with slashes trimmed; a name that
                // trims to nothing, such as the filesystem root's, becomes "Folder". For example,
                // /data/Photos yields the entry "Photos/".
                val root = source.name.trim('/').ifEmpty { "Folder" }
                result.add(source to "$root/")
                walkDir(source, root, result, source)
            } else {
                // The junk filter is applied to top-level files here and to everything inside
                // directories in walkDir; a top-level directory itself is never filtered.
                if (FileTypeClassifier.shouldSkipSystemJunk(source)) continue
                result.add(source to source.name)
            }
        }
        return result
    }

    /**
     * Recurses depth-first. Every path is computed relative to the original root, not currentDir,
     * so the prefix stays correct however deep the recursion goes.
     */
    private fun walkDir(root: File, rootName: String, result: MutableList<Pair<File, String>>, currentDir: File) {
        // listFiles returns null for unreadable folders, which yields an empty list. The sort key
        // !isDirectory is false for folders, so subfolders come before files, then each group is
        // ordered by lower-cased name.
        val children = currentDir.listFiles()?.filter { !FileTypeClassifier.shouldSkipSystemJunk(it) }
            ?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
        for (child in children) {
            // invariantSeparatorsPath always uses "/", so entry names look the same on every
            // platform. For example, root /data/Photos and child /data/Photos/2020/a.jpg give
            // "2020/a.jpg" and then "Photos/2020/a.jpg".
            val relFromRoot = child.relativeTo(root).invariantSeparatorsPath
            val entryPath = "$rootName/$relFromRoot"
            if (child.isDirectory) {
                result.add(child to "$entryPath/")
                // The folder entry is added before recursing, so each directory precedes its
                // contents in the list that the 7z and TAR writers consume in order.
                walkDir(root, rootName, result, child)
            } else {
                result.add(child to entryPath)
            }
        }
    }

    /**
     * Collects items and totals, clears any existing output, dispatches on the format to one
     * writer, then sends a final report with full counts. Any exception, including cancellation
     * inside the writers, ends up in the returned Result.
     */
    suspend fun createArchive(
        sources: List<File>,
        config: CreateArchiveConfig,
        onProgress: (ArchiveProgressState) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val allItems = collectFilesWithRelativePaths(sources)
            // Only regular files count toward the file total; directory entries add neither files
            // nor bytes.
            val totalFiles = allItems.count { !it.first.isDirectory }
            // Clamped to at least 1, so a selection of only empty folders or zero-length files
            // still gives a total of 1 rather than 0.
            val totalBytes = allItems.sumOf { if (it.first.isDirectory) 0L else it.first.length() }.coerceAtLeast(1L)

            var bytesDone = 0L
            var filesDone = 0

            val outputFile = config.outputFile
            // The local report function reads bytesDone and filesDone when it is called, so each
            // format's callback below stores the writer's counts in them before calling it.
            val reporter = CreateArchiveReporter(System.currentTimeMillis(), totalBytes, outputFile, onProgress, totalFiles)
            fun report(currentFile: String) = reporter(bytesDone, filesDone, currentFile)

            // zip4j's ZipFile adds to an existing archive, so any old output is deleted first to
            // make every format start from an empty file.
            outputFile.parentFile?.mkdirs()
            if (outputFile.exists()) outputFile.delete()

            // Every branch forwards the writer's (bytes, files, name) into the shared counters and
            // reports; ZIP and 7z get the config, TAR variants also get a compressor key, and
            // single-stream formats get only the level.
            when (config.format) {
                ArchiveFormat.ZIP -> createZipArchive(allItems, outputFile, config, reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.SEVEN_Z -> createSevenZArchive(allItems, outputFile, config, reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.TAR -> createTarVariantArchive(allItems, outputFile, config, "tar", reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.TAR_GZ -> createTarVariantArchive(allItems, outputFile, config, "gz", reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.TAR_XZ -> createTarVariantArchive(allItems, outputFile, config, "xz", reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.TAR_BZ2 -> createTarVariantArchive(allItems, outputFile, config, "bz2", reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.TAR_ZST -> createTarVariantArchive(allItems, outputFile, config, "zst", reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                // Single-stream formats compress only the first collected item. An empty item list
                // makes first() throw, which runCatching returns as a failure.
                ArchiveFormat.GZIP -> compressSingleStream(allItems.first().first, outputFile, "gz", config.level, reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.XZ -> compressSingleStream(allItems.first().first, outputFile, "xz", config.level, reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                ArchiveFormat.BZIP2 -> compressSingleStream(allItems.first().first, outputFile, "bz2", config.level, reportProgress = { bytes, files, name ->
                    bytesDone = bytes
                    filesDone = files
                    report(name)
                })
                else -> throw UnsupportedOperationException("Creating ${config.format.extension} archives is not supported. Use ZIP or 7Z.")
            }

            // Forces the final report to the totals computed up front, whatever the writer
            // counted, for example when a file vanished or changed size after collection.
            bytesDone = totalBytes
            filesDone = totalFiles
            report(outputFile.name)
        }
    }

    internal suspend fun createZipArchive(
        allItems: List<Pair<File, String>>,
        outputFile: File,
        config: CreateArchiveConfig,
        reportProgress: (Long, Int, String) -> Unit
    ): Unit {
        // Base settings shared by folders and files; per-call copies are made below so
        // fileNameInZip and root-folder options do not leak between entries.
        val params = ZipParameters().apply {
            isReadHiddenFiles = false
            isReadHiddenFolders = false
            // zip4j is given only STORE or DEFLATE here, so every other requested method, such as
            // BZIP2 or LZMA, is written as DEFLATE.
            compressionMethod = when (config.method) {
                ArchiveCompressionMethod.STORE -> CompressionMethod.STORE
                else -> CompressionMethod.DEFLATE
            }
            compressionLevel = when (config.level) {
                ArchiveCompressionLevel.STORE -> CompressionLevel.NO_COMPRESSION
                ArchiveCompressionLevel.FASTEST -> CompressionLevel.FASTEST
                ArchiveCompressionLevel.FAST -> CompressionLevel.FAST
                ArchiveCompressionLevel.NORMAL -> CompressionLevel.NORMAL
                ArchiveCompressionLevel.MAXIMUM -> CompressionLevel.MAXIMUM
                ArchiveCompressionLevel.ULTRA -> CompressionLevel.ULTRA
            }
            // Encryption needs both the flag and a non-empty password; the flag with an empty
            // password gives an unencrypted archive.
            val doEncrypt = config.encryptArchive && config.password.isNotEmpty()
            if (doEncrypt) {
                isEncryptFiles = true
                // AES_256 selects AES with a 256-bit key and AE-2; every other encryption choice
                // falls back to traditional ZipCrypto.
                if (config.encryptionMethod == ArchiveEncryptionMethod.AES_256) {
                    encryptionMethod = EncryptionMethod.AES
                    aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                    aesVersion = AesVersion.TWO
                } else {
                    encryptionMethod = EncryptionMethod.ZIP_STANDARD
                }
            }
        }

        // Uses the same condition as doEncrypt, so the password reaches zip4j exactly when entries
        // are set to be encrypted.
        val zipFile = if (config.encryptArchive && config.password.isNotEmpty()) {
            ZipFile(outputFile, config.password.toCharArray())
        } else {
            ZipFile(outputFile)
        }

        // Directories are recreated in a staging folder so zip4j can add them, including empty ones, as folder entries.
        val stageDir = File(outputFile.parentFile ?: File("/tmp"), ".pz_stage_${System.currentTimeMillis()}")
        try {
            // A LinkedHashSet keeps the first-seen order and records each top-level folder once,
            // however many subfolders it has.
            val dirEntries = LinkedHashSet<String>()
            for ((file, relPath) in allItems) {
                if (!file.isDirectory) continue
                // Removes outer slashes before staging; for example "Photos/2020/" becomes
                // "Photos/2020", mkdirs builds that tree under the staging folder, and "Photos" is
                // recorded as the top level.
                val normalized = relPath.trimStart('/').trimEnd('/')
                if (normalized.isEmpty()) continue
                File(stageDir, normalized).mkdirs()
                // Only the first path segment is kept because addFolder on a top-level staged
                // folder also adds every folder beneath it.
                dirEntries.add(normalized.substringBefore('/'))
            }

            // isIncludeRootFolder makes the staged folder's own name the entry prefix, so staged
            // "Photos" produces "Photos/" and "Photos/2020/" rather than bare subfolder names.
            val addFolderParams = ZipParameters(params).apply {
                isIncludeRootFolder = true
                isReadHiddenFiles = false
                isReadHiddenFolders = false
            }
            // Folders are added before any files, and the staged tree holds only empty
            // directories, so this step writes folder entries and no file data.
            for (topLevel in dirEntries) {
                currentCoroutineContext().ensureActive()
                val stagedTop = File(stageDir, topLevel)
                if (stagedTop.exists() && stagedTop.isDirectory) {
                    zipFile.addFolder(stagedTop, addFolderParams)
                }
            }

            // Files are added in a second pass, each under its relative path, so they land inside
            // the folder entries created above.
            var bytesDone = 0L
            var filesDone = 0
            for ((file, relPath) in allItems) {
                currentCoroutineContext().ensureActive()
                // Files deleted since collection are skipped without error and are not counted,
                // which is why createArchive overwrites the counts at the end.
                if (file.isDirectory || !file.exists()) continue
                // addFile writes a whole file in one call, so byte progress moves in whole-file
                // steps: one report before it with the old totals and one after with the file's
                // length added.
                reportProgress(bytesDone, filesDone, file.name)
                val fileParams = ZipParameters(params).apply {
                    // Setting fileNameInZip is what places the file under its folder path; without
                    // it zip4j would store the bare file name at the archive root.
                    fileNameInZip = relPath.trimStart('/')
                }
                zipFile.addFile(file, fileParams)
                // Counts the source file's length, not the compressed bytes written.
                bytesDone += file.length()
                filesDone++
                reportProgress(bytesDone, filesDone, file.name)
            }
        } finally {
            // Runs on success, failure or cancellation, so the staging folder never outlives the
            // call.
            stageDir.deleteRecursively()
        }

        // Splitting runs only after the archive is complete and the staging folder is gone; a
        // volume size of 0 or less leaves one file.
        if (config.splitVolume.bytes > 0L) {
            IsoAndSplitHelper.splitFileIntoVolumes(outputFile, config.splitVolume.bytes)
        }
    }

    internal suspend fun createSevenZArchive(
        allItems: List<Pair<File, String>>,
        outputFile: File,
        config: CreateArchiveConfig,
        reportProgress: (Long, Int, String) -> Unit
    ): Unit {
        // Same rule as ZIP: encrypting needs both the flag and a non-empty password.
        val doEncrypt = config.encryptArchive && config.password.isNotEmpty()
        val targetSevenZ = if (doEncrypt) {
            // When encrypting, the plain 7z goes to a dot-prefixed temp file beside the output,
            // and outputFile later receives only the container.
            File(outputFile.parentFile, ".tmp_${System.currentTimeMillis()}_${outputFile.name}")
        } else {
            outputFile
        }

        // Order matters. A STORE level or STORE method always wins and gives COPY, then explicit
        // BZIP2, DEFLATE or LZMA, else LZMA2. For example, level STORE with method LZMA gives
        // COPY, and level MAXIMUM with method DEFLATE gives DEFLATE. The level does not otherwise
        // affect 7z.
        val method = when {
            config.level == ArchiveCompressionLevel.STORE || config.method == ArchiveCompressionMethod.STORE -> SevenZMethod.COPY
            config.method == ArchiveCompressionMethod.BZIP2 -> SevenZMethod.BZIP2
            config.method == ArchiveCompressionMethod.DEFLATE -> SevenZMethod.DEFLATE
            config.method == ArchiveCompressionMethod.LZMA -> SevenZMethod.LZMA
            else -> SevenZMethod.LZMA2
        }

        var bytesDone = 0L
        var filesDone = 0
        val buffer = ByteArray(STREAM_BUFFER_SIZE)

        try {
            // use closes the 7z file even when cancellation throws mid-entry, which releases the
            // file handle before the finally block deletes the temp.
            SevenZOutputFile(targetSevenZ).use { sevenZ ->
                sevenZ.setContentMethods(listOf(SevenZMethodConfiguration(method)))
                for ((file, relPath) in allItems) {
                    currentCoroutineContext().ensureActive()
                    // Entries are created in collection order from the file and its relative path;
                    // directory entries are put and closed with no data written.
                    val entry = sevenZ.createArchiveEntry(file, relPath)
                    sevenZ.putArchiveEntry(entry)
                    if (!file.isDirectory) {
                        BufferedInputStream(FileInputStream(file), STREAM_BUFFER_SIZE).use { stream ->
                            var read: Int
                            // Reports after every buffer; filesDone at that point is the count of
                            // files already finished, not including the current one.
                            while (stream.read(buffer).also { read = it } != -1) {
                                currentCoroutineContext().ensureActive()
                                sevenZ.write(buffer, 0, read)
                                bytesDone += read
                                reportProgress(bytesDone, filesDone, file.name)
                            }
                        }
                        // Only regular files advance the file count, matching totalFiles in
                        // createArchive.
                        filesDone++
                    }
                    sevenZ.closeArchiveEntry()
                }
                // finish writes the 7z headers that index all entries; the archive is not readable
                // until this has run.
                sevenZ.finish()
            }

            // Runs after the 7z is closed because the container encrypts the whole finished file.
            if (doEncrypt) {
                encryptSevenZContainer(
                    plainSevenZFile = targetSevenZ,
                    encryptedOutput = outputFile,
                    password = config.password,
                    encryptFilenames = config.encryptFilenames,
                    allItems = allItems
                )
            }
        } finally {
            // The plain 7z temp is removed whether or not the container was written, so no plaintext
            // copy stays behind after a failure or cancellation.
            if (doEncrypt) targetSevenZ.delete()
        }

        // When encrypting, the split is applied to the encrypted container, not to the plain 7z.
        if (config.splitVolume.bytes > 0L) {
            IsoAndSplitHelper.splitFileIntoVolumes(outputFile, config.splitVolume.bytes)
        }
    }

    // Container layout: magic, filename-encryption flag, salt, IV, optional plain manifest, then the AES-GCM encrypted 7z.
    private fun encryptSevenZContainer(
        plainSevenZFile: File,
        encryptedOutput: File,
        password: String,
        encryptFilenames: Boolean,
        allItems: List<Pair<File, String>>
    ) {
        // A fresh random 16-byte salt per archive means the same password yields a different key
        // each time; the salt is stored in clear so the reader can derive the key again.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 12 random bytes form the GCM nonce; it is stored in clear after the salt and is never
        // reused, because each call draws a new one.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val secretKey = deriveAes256Key(password, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag is appended after the ciphertext; the reader passes the same tag length.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))

        // DataOutputStream writes integers big-endian. Both readers must follow this exact order:
        // 8 magic bytes, 1 flag byte, 16 salt bytes, 12 IV bytes, a 4-byte count, the manifest
        // records, then the ciphertext.
        DataOutputStream(BufferedOutputStream(FileOutputStream(encryptedOutput), STREAM_BUFFER_SIZE)).use { out ->
            out.write(SEVENZ_ENC_MAGIC.toByteArray(StandardCharsets.US_ASCII))
            // One byte; true means no manifest is written, so listing requires the password.
            out.writeBoolean(encryptFilenames)
            out.write(salt)
            out.write(iv)
            // The clear manifest lets listSevenZEntries show names, sizes and times without a
            // password. It comes from the source files now, not from the finished 7z.
            if (!encryptFilenames) {
                // The count is written in both branches, so readers can always read four bytes
                // here before the ciphertext.
                out.writeInt(allItems.size)
                for ((file, path) in allItems) {
                    // writeUTF uses modified UTF-8 with a two-byte length prefix, so a path longer
                    // than 65535 encoded bytes throws UTFDataFormatException.
                    out.writeUTF(path)
                    out.writeBoolean(file.isDirectory)
                    out.writeLong(if (file.isDirectory) 0L else file.length())
                    out.writeLong(file.lastModified())
                }
            } else {
                out.writeInt(0)
            }
            // The GCM tag is emitted when the cipher stream closes, so the container is complete
            // only after this use block exits; an exception before then leaves a container without
            // a tag.
            CipherOutputStream(out, cipher).use { cos ->
                BufferedInputStream(FileInputStream(plainSevenZFile), STREAM_BUFFER_SIZE).use { fis ->
                    fis.copyTo(cos, STREAM_BUFFER_SIZE)
                }
            }
        }
    }

    private fun decryptSevenZContainerToTemp(encryptedFile: File, password: String): File {
        // An empty password is rejected before any bytes are read, with a typed exception distinct
        // from the wrong-password error below.
        if (password.isEmpty()) {
            throw ArchivePasswordRequiredException("Password required to unlock encrypted 7z archive")
        }
        DataInputStream(BufferedInputStream(FileInputStream(encryptedFile), STREAM_BUFFER_SIZE)).use { input ->
            val magic = ByteArray(8)
            input.readFully(magic)
            val encryptFilenames = input.readBoolean()
            val salt = ByteArray(16)
            input.readFully(salt)
            val iv = ByteArray(12)
            input.readFully(iv)
            // The count is always present; a manifest is skipped field by field, in the writer's
            // order, only to reach the first ciphertext byte.
            val manifestCount = input.readInt()
            if (!encryptFilenames && manifestCount > 0) {
                repeat(manifestCount) {
                    input.readUTF()
                    input.readBoolean()
                    input.readLong()
                    input.readLong()
                }
            }

            // Uses the same PBKDF2 settings and the stored salt, so the right password reproduces
            // the encryption key exactly.
            val secretKey = deriveAes256Key(password, salt)
            // Bouncy Castle's GCM hands on plaintext as it decrypts, holding back only the tag, so
            // a large container does not have to fit in memory. The tag is checked at the end.
            val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
            // false selects decryption; the key bytes, 128-bit tag length and stored IV must match
            // what encryptSevenZContainer used.
            cipher.init(false, AEADParameters(KeyParameter(secretKey.encoded), 128, iv))

            // The decrypted 7z is written beside the container with a time-stamped dot name; the
            // caller owns it and deletes it after use.
            val tempFile = File(encryptedFile.parentFile ?: File("/tmp"), ".dec_${System.currentTimeMillis()}.7z")
            try {
                // With a wrong password or altered data, plaintext bytes may be written before the
                // failure surfaces, usually when the tag is checked at the end of the stream.
                CipherInputStream(input, cipher).use { cis ->
                    BufferedOutputStream(FileOutputStream(tempFile), STREAM_BUFFER_SIZE).use { fos ->
                        cis.copyTo(fos, STREAM_BUFFER_SIZE)
                    }
                }
            } catch (e: Exception) {
                // Removes any partial output before rethrowing, so a failed unlock leaves no
                // decrypted bytes on disk.
                tempFile.delete()
                throw IllegalArgumentException("Incorrect password or corrupted AES-256 7z archive", e)
            }
            // Reached only after the whole stream was read and the tag accepted.
            return tempFile
        }
    }

    private fun isCustomEncryptedSevenZ(file: File): Boolean {
        // Files shorter than the 8-byte magic cannot be containers and are treated as ordinary 7z.
        if (!file.exists() || file.length() < 8) return false
        return try {
            file.inputStream().use { input ->
                val header = ByteArray(8)
                val read = input.read(header)
                // Read errors also return false, so an unreadable file goes down the ordinary 7z
                // path and fails there instead.
                read == 8 && String(header, StandardCharsets.US_ASCII) == SEVENZ_ENC_MAGIC
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256, 12,000 iterations and 256 output bits gives an AES-256 key.
     * Changing any of these values makes existing containers impossible to open.
     */
    private fun deriveAes256Key(password: String, salt: ByteArray): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password.toCharArray(), salt, 12_000, 256)
        val secret = factory.generateSecret(spec)
        return SecretKeySpec(secret.encoded, "AES")
    }

    internal suspend fun createTarVariantArchive(
        allItems: List<Pair<File, String>>,
        outputFile: File,
        config: CreateArchiveConfig,
        compressorType: String,
        reportProgress: (Long, Int, String) -> Unit
    ): Unit {
        var bytesDone = 0L
        var filesDone = 0
        val buffer = ByteArray(STREAM_BUFFER_SIZE)

        // The chain is file, then buffer, then optional compressor, then tar; closing the tar
        // stream closes the chain down to the file, which writes the compressor trailer.
        FileOutputStream(outputFile).use { fos ->
            val bufferedOut = BufferedOutputStream(fos, STREAM_BUFFER_SIZE)
            // xz presets are clamped to 0..9, bzip2 block sizes to 1..9 and zstd levels to at
            // least 1. Plain "tar", or any other key, writes the buffered stream with no
            // compression.
            val compressedOut: OutputStream = when (compressorType) {
                "gz" -> GzipCompressorOutputStream(
                    bufferedOut,
                    GzipParameters().apply {
                        // Maps levels to Deflater levels 0..9, where -1 means Deflater's default;
                        // for example NORMAL gives -1 and ULTRA gives 9.
                        compressionLevel = when (config.level) {
                            ArchiveCompressionLevel.STORE -> 0
                            ArchiveCompressionLevel.FASTEST -> 1
                            ArchiveCompressionLevel.FAST -> 3
                            ArchiveCompressionLevel.NORMAL -> -1
                            ArchiveCompressionLevel.MAXIMUM -> 7
                            ArchiveCompressionLevel.ULTRA -> 9
                        }
                    }
                )
                "xz" -> XZCompressorOutputStream(bufferedOut, config.level.numericLevel.coerceIn(0, 9))
                "bz2" -> BZip2CompressorOutputStream(bufferedOut, config.level.numericLevel.coerceIn(1, 9))
                "zst" -> ZstdCompressorOutputStream.builder().setOutputStream(bufferedOut).setLevel(config.level.numericLevel.coerceAtLeast(1)).get()
                else -> bufferedOut
            }
            // Entry names are encoded as UTF-8.
            TarArchiveOutputStream(compressedOut, "UTF-8").use { tar ->
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                // POSIX big-number mode allows entries larger than the 8 GiB octal size field can
                // hold.
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                for ((file, relPath) in allItems) {
                    currentCoroutineContext().ensureActive()
                    // TarArchiveEntry(file, name) takes the size, mtime and directory flag from
                    // the file on disk; directories carry the trailing "/" from collection.
                    val entry = TarArchiveEntry(file, relPath)
                    tar.putArchiveEntry(entry)
                    // Directory entries get a header only; files stream in 8 KiB chunks with a
                    // cancellation check and a progress report per chunk.
                    if (!file.isDirectory) {
                        BufferedInputStream(FileInputStream(file), STREAM_BUFFER_SIZE).use { stream ->
                            var read: Int
                            while (stream.read(buffer).also { read = it } != -1) {
                                currentCoroutineContext().ensureActive()
                                tar.write(buffer, 0, read)
                                bytesDone += read
                                reportProgress(bytesDone, filesDone, file.name)
                            }
                        }
                        filesDone++
                    }
                    tar.closeArchiveEntry()
                }
                // finish writes the end-of-archive blocks before use closes the chain.
                tar.finish()
            }
        }
    }

    internal suspend fun compressSingleStream(
        sourceFile: File,
        outputFile: File,
        compressorType: String,
        level: ArchiveCompressionLevel,
        reportProgress: (Long, Int, String) -> Unit
    ): Unit {
        // Compresses exactly one file, with no archive headers, so the output keeps the data but
        // not the source name.
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        var bytesDone = 0L
        FileOutputStream(outputFile).use { fos ->
            val bufferedOut = BufferedOutputStream(fos, STREAM_BUFFER_SIZE)
            // gzip gets numericLevel unclamped, xz and bzip2 are clamped, and any other key,
            // including "zst", copies the bytes uncompressed.
            val compressed = when (compressorType) {
                "gz" -> GzipCompressorOutputStream(bufferedOut, GzipParameters().apply { compressionLevel = level.numericLevel })
                "xz" -> XZCompressorOutputStream(bufferedOut, level.numericLevel.coerceIn(0, 9))
                "bz2" -> BZip2CompressorOutputStream(bufferedOut, level.numericLevel.coerceIn(1, 9))
                else -> bufferedOut
            }
            // Closing the compressor stream writes its trailer and closes the file stream.
            compressed.use { out ->
                BufferedInputStream(FileInputStream(sourceFile), STREAM_BUFFER_SIZE).use { input ->
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        currentCoroutineContext().ensureActive()
                        out.write(buffer, 0, read)
                        bytesDone += read
                        // Reports zero finished files while copying; the single file counts only
                        // after the streams are closed.
                        reportProgress(bytesDone, 0, sourceFile.name)
                    }
                }
            }
        }
        // Sent after all streams are closed, so by then the output file is complete.
        reportProgress(bytesDone, 1, sourceFile.name)
    }

    /**
     * Detects the format and routes to one lister. Branch order matters: ZIP, by signature or a
     * case-insensitive ".zip" name, wins over everything, and anything unmatched goes to Commons
     * Compress auto-detection.
     */
    suspend fun listArchiveEntries(
        archiveFile: File,
        password: String = "",
        cacheDir: File = archiveFile.parentFile ?: File("/tmp")
    ): Result<List<ArchiveEntryItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val detected = FileTypeClassifier.detect(archiveFile)
            when {
                detected.isZip || archiveFile.name.endsWith(".zip", true) -> listZipEntries(archiveFile, password)
                detected.is7z -> listSevenZEntries(archiveFile, password)
                detected.isRar -> listRarEntries(archiveFile)
                // ".tar" anywhere in the lower-cased name chooses the TAR lister even without
                // signature detection; the compressor comes from detection or defaults to "tar".
                detected.isTar || detected.isTarGz || detected.isTarXz || detected.isTarBz2 || detected.isTarZstd ||
                    archiveFile.name.lowercase().contains(".tar") ->
                    listTarEntries(archiveFile, detected.tarCompressor ?: "tar")
                // Single compressed streams are reported as one entry without being decompressed.
                detected.isGzip || detected.isXz || detected.isBzip2 || detected.isZstd || detected.isLzma ->
                    listSingleCompressedStreamEntry(archiveFile)
                else -> listGenericCommonsArchiveEntries(archiveFile)
            }
        }
    }

    internal fun listZipEntries(file: File, password: String): List<ArchiveEntryItem> {
        // The password is optional for listing; zip4j reads headers without it.
        val zipFile = if (password.isNotEmpty()) ZipFile(file, password.toCharArray()) else ZipFile(file)
        return zipFile.fileHeaders.map { header ->
            val normalizedPath = header.fileName.trimStart('/')
            val name = normalizedPath.trimEnd('/').substringAfterLast('/').ifEmpty { normalizedPath }
            ArchiveEntryItem(
                path = normalizedPath,
                name = name,
                isDirectory = header.isDirectory,
                uncompressedSize = header.uncompressedSize.coerceAtLeast(0L),
                compressedSize = header.compressedSize.coerceAtLeast(0L),
                lastModified = header.getLastModifiedTimeEpoch(),
                method = if (header.isEncrypted) "${header.compressionMethod.name} + ${header.encryptionMethod.name}" else header.compressionMethod.name,
                isEncrypted = header.isEncrypted,
                crc32 = header.crc
            )
        }
    }

    internal fun listSevenZEntries(file: File, password: String): List<ArchiveEntryItem> {
        // For the custom container, the clear manifest is used when present and no password is
        // needed. Otherwise the let block yields null and the elvis branch decrypts the whole
        // container to list it.
        if (isCustomEncryptedSevenZ(file)) {
            return DataInputStream(BufferedInputStream(FileInputStream(file), STREAM_BUFFER_SIZE)).use { input ->
                val magic = ByteArray(8)
                input.readFully(magic)
                val encrypted = input.readBoolean()
                val salt = ByteArray(16)
                input.readFully(salt)
                val iv = ByteArray(12)
                input.readFully(iv)
                val manifestCount = input.readInt()
                // A container whose flag is false but whose count is 0 also falls through to
                // decryption.
                if (!encrypted && manifestCount > 0) {
                    buildList {
                        repeat(manifestCount) {
                            val raw = input.readUTF()
                            val isDir = input.readBoolean()
                            val size = input.readLong()
                            val lastModified = input.readLong()
                            val path = raw.trimStart('/')
                            add(
                                ArchiveEntryItem(
                                    path = path,
                                    name = path.trimEnd('/').substringAfterLast('/'),
                                    isDirectory = isDir,
                                    uncompressedSize = size,
                                    compressedSize = (size * 0.65).toLong(),
                                    lastModified = lastModified,
                                    method = "LZMA2 + AES-256",
                                    isEncrypted = true
                                )
                            )
                        }
                    }
                } else {
                    null
                }
            } ?: run {
                // The inner 7z has no 7z-level password, so it is listed with an empty one and
                // marked encrypted; the decrypted temp is deleted even if listing fails.
                val decryptedTemp = decryptSevenZContainerToTemp(file, password)
                try {
                    listStandardSevenZEntries(decryptedTemp, password = "", forceEncryptedBadge = true)
                } finally {
                    decryptedTemp.delete()
                }
            }
        }

        // An ordinary 7z is listed directly; the password is passed for 7z archives that use their
        // own AES encryption.
        return listStandardSevenZEntries(file, password, forceEncryptedBadge = false)
    }

    private fun listStandardSevenZEntries(
        file: File,
        password: String,
        forceEncryptedBadge: Boolean
    ): List<ArchiveEntryItem> {
        // A non-empty password is handed to Commons Compress; an empty one leaves it unset.
        val builder = SevenZFile.builder().setFile(file)
        if (password.isNotEmpty()) {
            builder.setPassword(password.toCharArray())
        }
        builder.get().use { sevenZFile ->
            return sevenZFile.entries.map { entry ->
                val rawName = entry.name ?: "entry"
                val normalizedPath = rawName.trimStart('/')
                // An entry's coder names are joined with "+"; an entry with no method list is
                // shown as "LZMA2".
                val contentMethods = entry.contentMethods?.joinToString("+") { it.method.name } ?: "LZMA2"
                ArchiveEntryItem(
                    path = if (entry.isDirectory && !normalizedPath.endsWith("/")) "$normalizedPath/" else normalizedPath,
                    name = normalizedPath.trimEnd('/').substringAfterLast('/'),
                    isDirectory = entry.isDirectory,
                    uncompressedSize = entry.size.coerceAtLeast(0L),
                    compressedSize = entry.size.coerceAtLeast(0L),
                    lastModified = if (entry.hasLastModifiedDate) entry.lastModifiedDate.time else file.lastModified(),
                    method = if (forceEncryptedBadge) "$contentMethods + AES-256" else contentMethods,
                    isEncrypted = forceEncryptedBadge,
                    crc32 = if (entry.hasCrc) entry.crcValue else -1L
                )
            }
        }
    }

    internal fun listRarEntries(file: File): List<ArchiveEntryItem> {
        // RAR5 is recognised by signature and rejected with its own message before junrar opens
        // the file.
        if (isRar5Format(file)) {
            throw IllegalArgumentException(
                "RAR5 v5.0 header detected. Junrar supports RAR v4 archives; convert RAR5 to 7z/ZIP or extract with RAR4."
            )
        }
        Archive(file).use { archive ->
            return archive.fileHeaders.map { header ->
                val rawPath = header.fileName.replace('\\', '/').trimStart('/')
                ArchiveEntryItem(
                    path = if (header.isDirectory && !rawPath.endsWith("/")) "$rawPath/" else rawPath,
                    name = rawPath.trimEnd('/').substringAfterLast('/'),
                    isDirectory = header.isDirectory,
                    uncompressedSize = header.getFullUnpackSize().coerceAtLeast(0L),
                    compressedSize = header.getFullPackSize().coerceAtLeast(0L),
                    lastModified = header.mTime?.time ?: file.lastModified(),
                    method = "RAR v${header.unpVersion.toInt()}",
                    isEncrypted = header.isEncrypted,
                    crc32 = (header.fileCRC).toLong() and 0xFFFFFFFFL
                )
            }
        }
    }

    // Matches the eight-byte RAR 5.0 signature "Rar!\u001A\u0007\u0001\u0000".
    private fun isRar5Format(file: File): Boolean {
        // A file shorter than the 8-byte signature cannot be RAR5.
        if (file.length() < 8) return false
        val expected = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)
        return try {
            file.inputStream().use { input ->
                val header = ByteArray(8)
                val read = input.read(header)
                // Needs a full 8-byte read with every byte equal; read errors count as not RAR5.
                read == 8 && header.contentEquals(expected)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The true flags make gzip, xz and bzip2 decode concatenated streams to the end. Unknown keys,
     * including "tar", return the buffered raw stream, which is how plain TAR is read.
     */
    private fun openCompressorStream(rawIn: InputStream, compressorType: String): InputStream {
        val buffered = BufferedInputStream(rawIn, STREAM_BUFFER_SIZE)
        return when (compressorType) {
            "gz" -> GzipCompressorInputStream(buffered, true)
            "xz" -> XZCompressorInputStream(buffered, true)
            "bz2" -> BZip2CompressorInputStream(buffered, true)
            "zst" -> ZstdCompressorInputStream(buffered)
            "lzma" -> LZMACompressorInputStream(buffered)
            "z" -> ZCompressorInputStream(buffered)
            else -> buffered
        }
    }

    /**
     * TAR has no index, so listing reads and decompresses the whole archive from start to end.
     */
    internal fun listTarEntries(file: File, compressorType: String): List<ArchiveEntryItem> {
        val entries = mutableListOf<ArchiveEntryItem>()
        file.inputStream().use { raw ->
            openCompressorStream(raw, compressorType).use { decompressed ->
                TarArchiveInputStream(decompressed, "UTF-8").use { tar ->
                    var entry = tar.nextEntry
                    while (entry != null) {
                        val path = entry.name.trimStart('/')
                        // Entries whose name is empty after trimming "/" are left out.
                        if (path.isNotEmpty()) {
                            entries.add(
                                ArchiveEntryItem(
                                    path = if (entry.isDirectory && !path.endsWith("/")) "$path/" else path,
                                    name = path.trimEnd('/').substringAfterLast('/'),
                                    isDirectory = entry.isDirectory,
                                    uncompressedSize = entry.realSize.coerceAtLeast(0L),
                                    compressedSize = entry.size.coerceAtLeast(0L),
                                    lastModified = entry.lastModifiedDate.time,
                                    method = if (compressorType == "tar") "POSIX TAR" else "TAR+${compressorType.uppercase()}",
                                    isEncrypted = false
                                )
                            )
                        }
                        entry = tar.nextEntry
                    }
                }
            }
        }
        return entries
    }

    internal fun listSingleCompressedStreamEntry(file: File): List<ArchiveEntryItem> {
        // Drops the last extension, so "log.txt.gz" gives "log.txt"; a name like ".gz" would trim
        // to empty and becomes ".gz.out".
        val innerName = file.name.substringBeforeLast('.').ifEmpty { "${file.name}.out" }
        return listOf(
            ArchiveEntryItem(
                path = innerName,
                name = innerName,
                isDirectory = false,
                uncompressedSize = file.length(),
                compressedSize = file.length(),
                lastModified = file.lastModified(),
                method = file.extension.uppercase(),
                isEncrypted = false
            )
        )
    }

    internal fun listGenericCommonsArchiveEntries(file: File): List<ArchiveEntryItem> {
        val entries = mutableListOf<ArchiveEntryItem>()
        // ArchiveStreamFactory picks the format from the leading bytes, which needs a stream that
        // supports mark and reset; the BufferedInputStream provides that.
        BufferedInputStream(FileInputStream(file), STREAM_BUFFER_SIZE).use { buffered ->
            ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<out ArchiveEntry>>(buffered).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    val path = entry.name.trimStart('/')
                    entries.add(
                        ArchiveEntryItem(
                            path = if (entry.isDirectory && !path.endsWith("/")) "$path/" else path,
                            name = path.trimEnd('/').substringAfterLast('/'),
                            isDirectory = entry.isDirectory,
                            uncompressedSize = entry.size.coerceAtLeast(0L),
                            compressedSize = entry.size.coerceAtLeast(0L),
                            lastModified = entry.lastModifiedDate?.time ?: file.lastModified(),
                            method = file.extension.uppercase(),
                            isEncrypted = false
                        )
                    )
                    entry = input.nextEntry
                }
            }
        }
        return entries
    }

    suspend fun extractArchive(
        config: ExtractConfig,
        onProgress: (ArchiveProgressState) -> Unit
    ): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            // A split set's .001 is joined into one temporary file first, as listing does.
            val archiveFile = IsoAndSplitHelper.combineMultiVolumePartsIfNeeded(config.archiveFile, File(System.getProperty("java.io.tmpdir")))
            // Checked after combining, so the message names the file actually being opened.
            if (!archiveFile.exists()) throw FileNotFoundException("Archive not found: ${archiveFile.absolutePath}")
            config.destinationDir.mkdirs()

            val detected = FileTypeClassifier.detect(archiveFile)
            // Totals start at 1 so that any report before an extractor calls back never has a zero
            // total.
            var totalBytes = 1L
            var totalFiles = 1
            var bytesProcessed = 0L
            var filesProcessed = 0
            var crcVerified = 0
            val startTime = System.currentTimeMillis()

            // The reporter is given the caller's archive file, not the joined temp, so progress
            // names what the user picked.
            val reporter = ExtractArchiveReporter(startTime, config.archiveFile, onProgress, config)
            fun report(currentFile: String) = reporter(bytesProcessed, totalBytes, currentFile, filesProcessed, totalFiles, crcVerified)

            // Every extractor reports through this lambda with (bytes, total, name, files,
            // filesTotal, verified); it stores all six before calling report.
            val reportProgress: (Long, Long, String, Int, Int, Int) -> Unit = { bytes, total, name, files, filesTotal, verified ->
                bytesProcessed = bytes
                totalBytes = total
                filesProcessed = files
                totalFiles = filesTotal
                crcVerified = verified
                report(name)
            }

            // The joined temp is deleted in the finally block whether extraction succeeds, fails
            // or is cancelled.
            val extracted = try { when {
                // Disk images are named as listing names them and go through the ISO 9660 reader.
                archiveFile.name.lowercase().let { it.endsWith(".iso") || it.endsWith(".img") || it.endsWith(".bin") } ->
                    IsoAndSplitHelper.extractIsoFile(archiveFile, config.destinationDir, config.selectedEntries, config.overwritePolicy, reportProgress)
                detected.isZip || archiveFile.name.endsWith(".zip", true) -> extractZipArchive(archiveFile, config, reportProgress)
                detected.is7z -> extractSevenZArchive(archiveFile, config, reportProgress)
                detected.isRar -> extractRarArchive(archiveFile, config, reportProgress)
                detected.isTar || detected.isTarGz || detected.isTarXz || detected.isTarBz2 || detected.isTarZstd ||
                    archiveFile.name.lowercase().contains(".tar") ->
                    extractTarStreamArchive(archiveFile, detected.tarCompressor ?: "tar", config, reportProgress)
                // Gzip, xz, bzip2 and zstd map to their keys; any remaining single-stream case,
                // here LZMA, uses "lzma".
                detected.isGzip || detected.isXz || detected.isBzip2 || detected.isZstd || detected.isLzma -> {
                    val compressorType = when {
                        detected.isGzip -> "gz"
                        detected.isXz -> "xz"
                        detected.isBzip2 -> "bz2"
                        detected.isZstd -> "zst"
                        else -> "lzma"
                    }
                    extractSingleCompressedStream(archiveFile, compressorType, config, reportProgress)
                }
                else -> extractGenericCommonsArchive(archiveFile, config, reportProgress)
            } } finally {
                // The joined temporary file is removed; the caller's parts are kept.
                if (archiveFile != config.archiveFile) archiveFile.delete()
            }

            // Forces a final full-progress report with an empty file name after the extractor
            // finishes.
            bytesProcessed = totalBytes
            filesProcessed = totalFiles
            report("")
            // The Result carries the extractor's count of written files; entries skipped by path
            // or overwrite policy are not counted.
            extracted
        }
    }

    private suspend fun extractZipArchive(
        file: File,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        val zipFile = if (config.password.isNotEmpty()) ZipFile(file, config.password.toCharArray()) else ZipFile(file)
        // An encrypted archive opened without a password fails early with a typed exception,
        // before any output is created.
        if (zipFile.isEncrypted && config.password.isEmpty()) {
            throw ArchivePasswordRequiredException("Password required to extract encrypted ZIP archive")
        }
        // Directories are kept for mkdirs but excluded from the byte and file totals.
        val filteredHeaders = zipFile.fileHeaders.filter { matchesSelection(it.fileName, config.selectedEntries) }
        val fileHeaders = filteredHeaders.filter { !it.isDirectory }
        // Totals come from the stored uncompressed sizes and are clamped to at least 1 byte and 1
        // file.
        val totalBytes = fileHeaders.sumOf { it.uncompressedSize.coerceAtLeast(0L) }.coerceAtLeast(1L)
        val totalFiles = fileHeaders.size.coerceAtLeast(1)
        var bytesDone = 0L
        var filesDone = 0
        var crcVerified = 0
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        for (header in filteredHeaders) {
            currentCoroutineContext().ensureActive()
            // The leading "/" is trimmed so absolute entry names resolve inside the destination.
            val outFile = File(config.destinationDir, header.fileName.trimStart('/'))
            // Entries that resolve outside the destination are skipped without error and are not
            // counted.
            if (!isWithinDirectory(config.destinationDir, outFile)) continue
            if (header.isDirectory) {
                outFile.mkdirs()
                continue
            }
            outFile.parentFile?.mkdirs()
            // When resolveOverwriteTarget returns null the entry is skipped; otherwise the
            // returned file, which may differ from outFile, receives the data.
            val targetFile = IsoAndSplitHelper.resolveOverwriteTarget(outFile, config.overwritePolicy) ?: continue
            val crc = CRC32()
            zipFile.getInputStream(header).use { input ->
                BufferedOutputStream(FileOutputStream(targetFile), STREAM_BUFFER_SIZE).use { output ->
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        currentCoroutineContext().ensureActive()
                        output.write(buffer, 0, read)
                        // The CRC is updated only when verification is enabled, so a disabled
                        // check costs nothing per buffer.
                        if (config.verifyCrcAfterExtract) crc.update(buffer, 0, read)
                        bytesDone += read
                        reportProgress(bytesDone, totalBytes, header.fileName, filesDone, totalFiles, crcVerified)
                    }
                }
            }
            // Entries with a stored CRC of 0 are not checked or counted; an empty file has CRC 0,
            // and AE-2 AES entries store 0.
            if (config.verifyCrcAfterExtract && header.crc > 0) {
                // Both sides are masked to unsigned 32 bits before comparing and printing in hex.
                val actualCrc = crc.value and 0xffffffffL
                val expectedCrc = header.crc and 0xffffffffL
                // With keepBrokenFiles set, the mismatched file stays on disk and extraction
                // continues with the next entry. Only a matching CRC counts as verified.
                if (actualCrc != expectedCrc && !config.keepBrokenFiles) {
                    targetFile.delete()
                    throw IllegalStateException(
                        "CRC32 mismatch on ${header.fileName} (expected ${expectedCrc.toString(16)}, got ${actualCrc.toString(16)})"
                    )
                }
                if (actualCrc == expectedCrc) crcVerified++
            }
            filesDone++
            reportProgress(bytesDone, totalBytes, header.fileName, filesDone, totalFiles, crcVerified)
        }
        // Returns the number of files written; directories and skipped entries are not included.
        return filesDone
    }

    private fun matchesSelection(entryPath: String, selected: Set<String>?): Boolean {
        // null selects everything; an empty set selects nothing.
        if (selected == null) return true
        val normalized = entryPath.trimStart('/').trimEnd('/')
        // Matches exactly, with or without a trailing "/"; otherwise an entry matches when it lies
        // under a selected folder. For example, {"docs"} matches "docs/a.txt" but not
        // "docs2/a.txt", because "/" is appended to the choice.
        if (selected.contains(normalized) || selected.contains("$normalized/")) return true
        return selected.any { chosen ->
            val choice = chosen.trimStart('/').trimEnd('/')
            normalized.startsWith("$choice/")
        }
    }

    // Keeps entries such as "../x" from being written outside the destination directory.
    internal fun isWithinDirectory(dir: File, target: File): Boolean {
        // Canonical paths resolve ".." and symbolic links before comparing.
        val dirPath = dir.canonicalPath
        val targetPath = target.canonicalPath
        // The separator suffix stops a sibling such as /out2 from passing as being inside /out.
        return targetPath == dirPath || targetPath.startsWith(dirPath + File.separator)
    }

    private suspend fun extractRarArchive(
        file: File,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        // RAR5 is rejected before junrar opens the archive.
        if (isRar5Format(file)) {
            throw IllegalArgumentException("RAR5 v5.0 format detected. Please use RAR4, 7z, or ZIP.")
        }
        var bytesDone = 0L
        var filesDone = 0
        Archive(file).use { archive ->
            val headers = archive.fileHeaders.filter { matchesSelection(it.fileName.replace('\\', '/'), config.selectedEntries) }
            val totalBytes = headers.filter { !it.isDirectory }.sumOf { it.getFullUnpackSize().coerceAtLeast(0L) }.coerceAtLeast(1L)
            val totalFiles = headers.filter { !it.isDirectory }.size.coerceAtLeast(1)
            for (header in headers) {
                currentCoroutineContext().ensureActive()
                val entryPath = header.fileName.replace('\\', '/').trimStart('/')
                val outFile = File(config.destinationDir, entryPath)
                if (!isWithinDirectory(config.destinationDir, outFile)) continue
                if (header.isDirectory) {
                    outFile.mkdirs()
                    continue
                }
                outFile.parentFile?.mkdirs()
                val target = IsoAndSplitHelper.resolveOverwriteTarget(outFile, config.overwritePolicy) ?: continue
                // junrar writes the whole entry in one call, so cancellation is checked only
                // between entries.
                BufferedOutputStream(FileOutputStream(target), STREAM_BUFFER_SIZE).use { output ->
                    archive.extractFile(header, output)
                }
                // Progress moves in whole-entry steps using the header's unpacked size, and the
                // verified argument receives filesDone.
                bytesDone += header.getFullUnpackSize().coerceAtLeast(0L)
                filesDone++
                reportProgress(bytesDone, totalBytes, entryPath, filesDone, totalFiles, filesDone)
            }
        }
        return filesDone
    }

    private suspend fun extractSevenZArchive(
        file: File,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        // A custom container is decrypted to a temp 7z and extracted with the password cleared,
        // because the inner 7z is plain; the temp is deleted afterwards.
        if (isCustomEncryptedSevenZ(file)) {
            val decTemp = decryptSevenZContainerToTemp(file, config.password)
            return try {
                extractStandardSevenZArchive(decTemp, config.copy(password = ""), reportProgress)
            } finally {
                decTemp.delete()
            }
        }
        return extractStandardSevenZArchive(file, config, reportProgress)
    }

    /**
     * Reads entries sequentially in archive order through nextEntry, reading each entry's data
     * before moving on.
     */
    private suspend fun extractStandardSevenZArchive(
        file: File,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        // A non-empty password is handed to Commons Compress for 7z archives with their own AES
        // encryption.
        val builder = SevenZFile.builder().setFile(file)
        if (config.password.isNotEmpty()) {
            builder.setPassword(config.password.toCharArray())
        }
        var bytesDone = 0L
        var filesDone = 0
        var crcVerified = 0
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        builder.get().use { sevenZFile ->
            val entries = sevenZFile.entries.toList().filter { matchesSelection(it.name ?: "", config.selectedEntries) }
            val files = entries.filter { !it.isDirectory }
            val totalBytes = files.sumOf { it.size.coerceAtLeast(0L) }.coerceAtLeast(1L)
            val totalFiles = files.size.coerceAtLeast(1)
            var entry: SevenZArchiveEntry? = sevenZFile.nextEntry
            while (entry != null) {
                currentCoroutineContext().ensureActive()
                // Unnamed entries are written as "entry", matching the lister's fallback name.
                val entryPath = (entry.name ?: "entry").trimStart('/')
                // Every skip path advances nextEntry before continue; without that the loop would
                // never end.
                if (!matchesSelection(entryPath, config.selectedEntries)) {
                    entry = sevenZFile.nextEntry
                    continue
                }
                val outFile = File(config.destinationDir, entryPath)
                if (!isWithinDirectory(config.destinationDir, outFile)) {
                    entry = sevenZFile.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                    entry = sevenZFile.nextEntry
                    continue
                }
                outFile.parentFile?.mkdirs()
                val targetFile = IsoAndSplitHelper.resolveOverwriteTarget(outFile, config.overwritePolicy)
                if (targetFile == null) {
                    entry = sevenZFile.nextEntry
                    continue
                }
                val crc = CRC32()
                BufferedOutputStream(FileOutputStream(targetFile), STREAM_BUFFER_SIZE).use { output ->
                    var read: Int
                    // sevenZFile.read returns only the current entry's bytes and -1 at its end.
                    while (sevenZFile.read(buffer, 0, buffer.size).also { read = it } != -1) {
                        currentCoroutineContext().ensureActive()
                        output.write(buffer, 0, read)
                        crc.update(buffer, 0, read)
                        bytesDone += read
                        reportProgress(bytesDone, totalBytes, entryPath, filesDone, totalFiles, crcVerified)
                    }
                }
                // Counts each written entry that has a stored CRC while verification is enabled.
                if (config.verifyCrcAfterExtract && entry.hasCrc) {
                    crcVerified++
                }
                filesDone++
                reportProgress(bytesDone, totalBytes, entryPath, filesDone, totalFiles, crcVerified)
                entry = sevenZFile.nextEntry
            }
        }
        return filesDone
    }

    /**
     * Makes two full passes: listTarEntries decompresses the archive once for totals, then the
     * loop decompresses it again to extract.
     */
    private suspend fun extractTarStreamArchive(
        file: File,
        compressorType: String,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        // Selection is matched on the lister's paths, which carry a trailing "/" for directories;
        // matchesSelection trims it.
        val entries = listTarEntries(file, compressorType).filter { matchesSelection(it.path, config.selectedEntries) }
        val totalBytes = entries.filter { !it.isDirectory }.sumOf { it.uncompressedSize }.coerceAtLeast(1L)
        val totalFiles = entries.filter { !it.isDirectory }.size.coerceAtLeast(1)
        var bytesDone = 0L
        var filesDone = 0
        var crcVerified = 0
        val buffer = ByteArray(STREAM_BUFFER_SIZE)

        file.inputStream().use { raw ->
            openCompressorStream(raw, compressorType).use { decompressed ->
                TarArchiveInputStream(decompressed, "UTF-8").use { tar ->
                    var entry = tar.nextEntry
                    while (entry != null) {
                        currentCoroutineContext().ensureActive()
                        val entryPath = entry.name.trimStart('/')
                        // Empty names and unselected entries are skipped; each skip advances
                        // nextEntry first.
                        if (entryPath.isEmpty() || !matchesSelection(entryPath, config.selectedEntries)) {
                            entry = tar.nextEntry
                            continue
                        }
                        val outFile = File(config.destinationDir, entryPath)
                        if (!isWithinDirectory(config.destinationDir, outFile)) {
                            entry = tar.nextEntry
                            continue
                        }
                        if (entry.isDirectory) {
                            outFile.mkdirs()
                            entry = tar.nextEntry
                            continue
                        }
                        outFile.parentFile?.mkdirs()
                        val targetFile = IsoAndSplitHelper.resolveOverwriteTarget(outFile, config.overwritePolicy)
                        if (targetFile == null) {
                            entry = tar.nextEntry
                            continue
                        }
                        val crc = CRC32()
                        BufferedOutputStream(FileOutputStream(targetFile), STREAM_BUFFER_SIZE).use { output ->
                            var read: Int
                            // tar.read returns only the current entry's data and -1 at its end, so
                            // each file gets exactly its own bytes.
                            while (tar.read(buffer).also { read = it } != -1) {
                                currentCoroutineContext().ensureActive()
                                output.write(buffer, 0, read)
                                crc.update(buffer, 0, read)
                                bytesDone += read
                                reportProgress(bytesDone, totalBytes, entryPath, filesDone, totalFiles, crcVerified)
                            }
                        }
                        filesDone++
                        reportProgress(bytesDone, totalBytes, entryPath, filesDone, totalFiles, crcVerified)
                        entry = tar.nextEntry
                    }
                }
            }
        }
        return filesDone
    }

    /**
     * Decodes one stream into one file named like the listing entry; no archive structure is
     * involved.
     */
    private suspend fun extractSingleCompressedStream(
        file: File,
        compressorType: String,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        // Drops the last extension, for example "data.csv.xz" gives "data.csv"; a name that trims
        // to empty gets ".extracted" appended.
        val outputName = file.name.substringBeforeLast('.').ifEmpty { "${file.name}.extracted" }
        val targetPreferred = File(config.destinationDir, outputName)
        // When the overwrite policy gives no target, nothing is written and 0 files are returned.
        val targetFile = IsoAndSplitHelper.resolveOverwriteTarget(targetPreferred, config.overwritePolicy) ?: return 0
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        var bytesDone = 0L
        // The total is the compressed file's length, while bytesDone counts decompressed bytes.
        val totalBytes = file.length().coerceAtLeast(1L)
        file.inputStream().use { raw ->
            openCompressorStream(raw, compressorType).use { input ->
                BufferedOutputStream(FileOutputStream(targetFile), STREAM_BUFFER_SIZE).use { output ->
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        currentCoroutineContext().ensureActive()
                        output.write(buffer, 0, read)
                        bytesDone += read
                        reportProgress(bytesDone, totalBytes, outputName, 0, 1, 1)
                    }
                }
            }
        }
        // Sent after all streams are closed, when the output file is complete.
        reportProgress(bytesDone, totalBytes, outputName, 1, 1, 1)
        return 1
    }

    /**
     * Lets Commons Compress detect the format from the stream, then writes entries in stream order
     * with the same selection, containment and overwrite rules as the other extractors.
     */
    private suspend fun extractGenericCommonsArchive(
        file: File,
        config: ExtractConfig,
        reportProgress: (Long, Long, String, Int, Int, Int) -> Unit
    ): Int {
        var bytesDone = 0L
        var filesDone = 0
        // No entry sizes are gathered up front, so the archive file's length serves as the byte
        // total.
        val totalBytes = file.length().coerceAtLeast(1L)
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        BufferedInputStream(FileInputStream(file), STREAM_BUFFER_SIZE).use { raw ->
            ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<out ArchiveEntry>>(raw).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    currentCoroutineContext().ensureActive()
                    val entryPath = entry.name.trimStart('/')
                    if (!matchesSelection(entryPath, config.selectedEntries)) {
                        entry = input.nextEntry
                        continue
                    }
                    val outFile = File(config.destinationDir, entryPath)
                    if (!isWithinDirectory(config.destinationDir, outFile)) {
                        entry = input.nextEntry
                        continue
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                        entry = input.nextEntry
                        continue
                    }
                    outFile.parentFile?.mkdirs()
                    val targetFile = IsoAndSplitHelper.resolveOverwriteTarget(outFile, config.overwritePolicy)
                    if (targetFile == null) {
                        entry = input.nextEntry
                        continue
                    }
                    BufferedOutputStream(FileOutputStream(targetFile), STREAM_BUFFER_SIZE).use { output ->
                        var read: Int
                        // input.read returns only the current entry's bytes and -1 when that entry
                        // ends.
                        while (input.read(buffer).also { read = it } != -1) {
                            currentCoroutineContext().ensureActive()
                            output.write(buffer, 0, read)
                            bytesDone += read
                            reportProgress(bytesDone, totalBytes, entryPath, filesDone, 1, filesDone)
                        }
                    }
                    // Only written files advance the count; directories and skipped entries do
                    // not.
                    filesDone++
                    entry = input.nextEntry
                }
            }
        }
        return filesDone
    }

    /**
     * Only ZIP is modified in place; 7z and every other format fail with
     * UnsupportedOperationException inside the Result.
     */
    suspend fun addFilesToArchive(
        archiveFile: File,
        filesToAdd: List<File>,
        password: String = ""
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            when (FileTypeClassifier.detect(archiveFile).format) {
                ArchiveFormat.ZIP -> {
                    val zipFile = if (password.isNotEmpty()) ZipFile(archiveFile, password.toCharArray()) else ZipFile(archiveFile)
                    // With a password the added entries are encrypted too, with AES-256.
                    val params = ZipParameters().apply {
                        compressionMethod = CompressionMethod.DEFLATE
                        compressionLevel = CompressionLevel.NORMAL
                        // With a password, only the newly added entries are AES-256 encrypted;
                        // entries already in the archive are left unchanged.
                        if (password.isNotEmpty()) {
                            isEncryptFiles = true
                            encryptionMethod = EncryptionMethod.AES
                            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                        }
                    }
                    for (added in filesToAdd) {
                        // Files are added under their own names at the archive root; missing files
                        // are skipped without error.
                        if (added.exists()) zipFile.addFile(added, params)
                    }
                }
                ArchiveFormat.SEVEN_Z -> {
                    throw UnsupportedOperationException("In-place modification of 7z archives requires full repackaging. Please use the extract and re-compress workflow.")
                }
                else -> throw UnsupportedOperationException("Modification is only supported natively for ZIP archives.")
            }
        }
    }

    /**
     * Removes ZIP entries by path; other formats fail with UnsupportedOperationException.
     */
    suspend fun removeEntriesFromArchive(
        archiveFile: File,
        entryPathsToRemove: Set<String>,
        password: String = ""
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            when (FileTypeClassifier.detect(archiveFile).format) {
                ArchiveFormat.ZIP -> {
                    val zipFile = if (password.isNotEmpty()) ZipFile(archiveFile, password.toCharArray()) else ZipFile(archiveFile)
                    for (entryPath in entryPathsToRemove) {
                        // A failure on one path, for any reason, is swallowed so the remaining
                        // paths are still tried.
                        try {
                            zipFile.removeFile(entryPath)
                        } catch (_: Exception) {
                            // Ignore if not found
                        }
                    }
                }
                ArchiveFormat.SEVEN_Z -> {
                    throw UnsupportedOperationException("Deleting entries from 7z archive is not supported. Please extract then create modified archive.")
                }
                else -> throw UnsupportedOperationException("Modification is only supported natively for ZIP archives.")
            }
        }
    }

    /**
     * Runs a full extraction with CRC verification enabled and returns the number of files
     * written; getOrThrow passes any extraction failure to the outer runCatching, so it becomes
     * this call's failure.
     */
    suspend fun testArchiveIntegrity(
        archiveFile: File,
        password: String = "",
        onProgress: (ArchiveProgressState) -> Unit
    ): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            // Extracts into a throwaway directory with CRC checks enabled, then discards the output.
            val testDir = File(archiveFile.parentFile ?: File("/tmp"), ".pz_test_${System.currentTimeMillis()}")
            try {
                extractArchive(
                    ExtractConfig(
                        archiveFile = archiveFile,
                        destinationDir = testDir,
                        password = password,
                        verifyCrcAfterExtract = true
                    ),
                    onProgress
                ).getOrThrow()
            } finally {
                // Runs after success or failure, so the test output is always deleted. While the
                // test runs it needs as much disk space as the extracted contents.
                testDir.deleteRecursively()
            }
        }
    }
}
