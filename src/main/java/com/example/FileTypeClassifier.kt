/*
 * Sorts files into categories and archive kinds by lower-cased name suffix, and separately sniffs
 * archive formats from a file's first bytes. Name rules work in two layers: compound tar suffixes
 * such as .tar.gz are checked first, then only the text after the last dot. detect combines both,
 * with the leading bytes picking the container and the name deciding whether a compressed stream
 * wraps a tar. Hidden and dot-prefixed names are filtered both on disk and inside archive paths,
 * and toFileItem gathers category, extension, size, permissions and a filtered child count into
 * one FileItem.
 */
package com.example

import java.io.File
import java.util.Locale

/**
 * Determines file categories and builds [FileItem] entries for files.
 */
object FileTypeClassifier {

    /**
     * Used only by isArchiveFile against the text after the last dot; classifyByName keeps its own
     * sets, so "data.db" or "a.bin" counts as an archive here but is classified DATABASE or
     * EXECUTABLE.
     */
    private val archiveExtensions = setOf(
        "7z","zip","rar","bzip2","bz2","gzip","gz","xz","tar","arj","cab","lha","lzh","lzma","xar",
        "tgz","tbz","tbz2","txz","tzst","zst","z","deb","rpm","jar","iso","img","001","cpio","bin","db"
    )

    fun isArchiveFile(fileName: String): Boolean {
        val lower = fileName.lowercase()

        // Names with no dot give an empty extension below and so return false.
        if (lower.endsWith(".tar.gz") ||
            lower.endsWith(".tar.bz2") ||
            lower.endsWith(".tar.xz") ||
            lower.endsWith(".tar.zst")
        ) {
            return true
        }

        val ext = lower.substringAfterLast(".", "")
        return ext in archiveExtensions
    }
    /**
     * Keeps two-part endings for compressed tars and split 7z/zip sets: "Backup.TAR.GZ" gives
     * "tar.gz", "disk.7z.001" gives "7z.001", "notes.Txt" gives "txt", and "README" gives an empty
     * string.
     */
    fun getFullExtension(fileName: String): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".tar.gz") -> "tar.gz"
            lower.endsWith(".tar.bz2") -> "tar.bz2"
            lower.endsWith(".tar.xz") -> "tar.xz"
            lower.endsWith(".tar.zst") -> "tar.zst"
            lower.endsWith(".7z.001") -> "7z.001"
            lower.endsWith(".zip.001") -> "zip.001"
            else -> lower.substringAfterLast(".", "")
        }
    }

    fun classify(file: File): FileCategory =
        if (file.isDirectory) FileCategory.FOLDER else classifyByName(file.name, false)

    fun classifyByName(fileName: String, isDirectory: Boolean = false): FileCategory {
        if (isDirectory) return FileCategory.FOLDER
        val lower = fileName.lowercase()

        // Short tar aliases such as tgz or tzst appear only in these checks, not in the extension
        // table below; a compressed tar shares the category of its single-stream compressor.
        if ((lower.endsWith(".tar.gz") || lower.endsWith(".tgz"))) return FileCategory.ARCHIVE_GZ
        if (lower.endsWith(".tar.bz2") || lower.endsWith(".tbz") || lower.endsWith(".tbz2")) return FileCategory.ARCHIVE_BZ2
        if (lower.endsWith(".tar.xz") || lower.endsWith(".txz")) return FileCategory.ARCHIVE_XZ
        if (lower.endsWith(".tar.zst") || lower.endsWith(".tzst")) return FileCategory.ARCHIVE_ZST

        val ext = lower.substringAfterLast('.', "")
        // The first matching branch wins and each branch matches the exact text after the last
        // dot, so "clip.ts" is VIDEO and a dotless name falls to UNKNOWN.
        return when (ext) {
            in setOf("zip","jar","war","ear","cbz") -> FileCategory.ARCHIVE_ZIP
            in setOf("7z","cb7") -> FileCategory.ARCHIVE_7Z
            in setOf("rar","cbr","r00","r01") -> FileCategory.ARCHIVE_RAR
            in setOf("gz","gzip","z") -> FileCategory.ARCHIVE_GZ
            in setOf("xz","lzma") -> FileCategory.ARCHIVE_XZ
            in setOf("bz2","bzip2") -> FileCategory.ARCHIVE_BZ2
            "zst","zstd" -> FileCategory.ARCHIVE_ZST
            "tar","cpio" -> FileCategory.ARCHIVE_TAR
            in setOf("iso","img","udf","nrg") -> FileCategory.ARCHIVE_ISO
            in setOf("001","002","003","z01","z02") -> FileCategory.SPLIT_PART
            in setOf("arj","cab","lha","lzh","dmg","deb","rpm","xar") -> FileCategory.ARCHIVE_OTHER

            "apk","apks","xapk","aab","dex" -> FileCategory.APK
            in setOf("pdf") -> FileCategory.PDF
            in setOf("doc","docx","odt","rtf","pages") -> FileCategory.DOCUMENT
            in setOf("xls","xlsx","ods","csv","tsv") -> FileCategory.SPREADSHEET
            in setOf("ppt","pptx","odp","key") -> FileCategory.PRESENTATION
            in setOf("epub","mobi","azw3","fb2","djvu") -> FileCategory.EBOOK
            in setOf("mp3","flac","wav","ogg","m4a","aac","wma","opus","mid") -> FileCategory.AUDIO
            in setOf("mp4","mkv","avi","mov","webm","flv","3gp","m4v","ts") -> FileCategory.VIDEO
            in setOf("jpg","jpeg","png","gif","webp","bmp","svg","ico","heic","raw") -> FileCategory.IMAGE
            in setOf("exe","bin","elf","so","dll","rom","dat") -> FileCategory.EXECUTABLE
            in setOf("kt","java","py","js","tsx","c","cpp","h","cs","swift","go","rs","rb","php","sh","bat","css","html","sql","kts") -> FileCategory.CODE
            in setOf("xml","json","yaml","yml","toml","properties","env","gradle") -> FileCategory.JSON_XML
            in setOf("log","trace","dmp") -> FileCategory.LOG
            in setOf("txt","md","cfg","conf","ini","rst","markdown") -> FileCategory.TEXT
            in setOf("stl","obj","fbx","gltf","glb","blend") -> FileCategory.MODEL_3D
            in setOf("ttf","otf","woff","woff2") -> FileCategory.FONT
            in setOf("torrent") -> FileCategory.TORRENT
            in setOf("jks","keystore","p12","pfx","pem","cer","crt") -> FileCategory.CERTIFICATE
            in setOf("db","sqlite","sqlite3","mdb","realm") -> FileCategory.DATABASE
            else -> FileCategory.UNKNOWN
        }
    }

    /**
     * Returns true for an empty name, which File gives for a filesystem root, for anything the
     * platform reports as hidden, and for any dot-prefixed name.
     */
    fun shouldSkipSystemJunk(file: File): Boolean {
        val name = file.name
        if (name.isEmpty()) return true
        // Skip files that appear hidden on their own
        if (file.isHidden) return true
        // Skip files that start with a dot (they are considered hidden in Unix-like systems)
        if (name.startsWith(".")) return true
        // Specific system junk names
        val lower = name.lowercase()
        return when (lower) {
            ".nomedia", ".database_uuid", ".thumbnails" -> true
            else -> false
        }
    }


    fun shouldSkipArchiveEntryPath(entryPath: String): Boolean {
        // Backslashes become slashes and outer slashes are dropped, so "\\.git\\config" and
        // "/.git/config" both split into ".git" and "config"; empty segments from doubled slashes
        // are ignored, and one dot-prefixed segment anywhere, including "." or "..", is enough to
        // skip the entry.
        val normalized = entryPath.replace('\\', '/').trim('/')
        return normalized.split('/').any { segment ->
            if (segment.isEmpty()) return@any false
            if (segment.startsWith(".")) return@any true
            when (segment.lowercase()) {
                ".nomedia", ".database_uuid", ".thumbnails" -> true
                else -> false
            }
        }
    }

    /**
     * What [detect] found. container is "zip", "7z", "rar", "tar", or the single stream "gz", "xz",
     * "bz2", "zst", "lzma"; tarCompressor is set only for a compressed tar.
     */
    data class DetectedArchive(val container: String?, val tarCompressor: String?) {
        val isZip get() = container == "zip"
        val is7z get() = container == "7z"
        val isRar get() = container == "rar"
        /**
         * A tar counts as plain only with no compressor; a compressed tar answers true to exactly
         * one of the isTarXxx flags instead.
         */
        val isTar get() = container == "tar" && tarCompressor == null
        val isTarGz get() = container == "tar" && tarCompressor == "gz"
        val isTarXz get() = container == "tar" && tarCompressor == "xz"
        val isTarBz2 get() = container == "tar" && tarCompressor == "bz2"
        val isTarZstd get() = container == "tar" && tarCompressor == "zst"
        val isGzip get() = container == "gz"
        val isXz get() = container == "xz"
        val isBzip2 get() = container == "bz2"
        val isZstd get() = container == "zst"
        val isLzma get() = container == "lzma"
        /**
         * Maps zip, 7z, the tar variants, gz, xz and bz2; rar, single-stream zst, lzma and an
         * undetected file all give null.
         */
        val format: ArchiveFormat?
            get() = when {
                isZip -> ArchiveFormat.ZIP
                is7z -> ArchiveFormat.SEVEN_Z
                isTar -> ArchiveFormat.TAR
                isTarGz -> ArchiveFormat.TAR_GZ
                isTarXz -> ArchiveFormat.TAR_XZ
                isTarBz2 -> ArchiveFormat.TAR_BZ2
                isTarZstd -> ArchiveFormat.TAR_ZST
                isGzip -> ArchiveFormat.GZIP
                isXz -> ArchiveFormat.XZ
                isBzip2 -> ArchiveFormat.BZIP2
                else -> null
            }
    }

    /**
     * Compares each byte as an unsigned value (0..255) so it can match the int literals; a header
     * shorter than the magic never matches.
     */
    private fun startsWith(header: ByteArray, vararg magic: Int) =
        header.size >= magic.size && magic.indices.all { (header[it].toInt() and 0xFF) == magic[it] }

    /**
     * Detects an archive by its leading bytes. The app's encrypted 7z container counts as 7z and RAR5
     * as RAR; a compressed tar and an lzma stream are told apart by name, since their bytes do not
     * say so.
     */
    fun detect(file: File): DetectedArchive {
        val header = ByteArray(512)
        // One read may return fewer than 512 bytes; an empty file's -1 becomes 0, and any open or
        // read failure also leaves zero bytes, so every byte check then fails and the result is
        // (null, null) unless the name ends in .lzma.
        val read = try {
            file.inputStream().use { input -> input.read(header).coerceAtLeast(0) }
        } catch (_: Exception) {
            0
        }
        // Trimming to the bytes actually read stops the buffer's zero padding from matching a
        // magic.
        val bytes = header.copyOf(read)
        val lower = file.name.lowercase(Locale.ROOT)
        val stream = when {
            startsWith(bytes, 0x1F, 0x8B) -> "gz"
            startsWith(bytes, 0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00) -> "xz"
            startsWith(bytes, 0x42, 0x5A, 0x68) -> "bz2"
            startsWith(bytes, 0x28, 0xB5, 0x2F, 0xFD) -> "zst"
            else -> null
        }
        // Consulted only when a compression stream was found, to decide whether that stream wraps
        // a tar.
        val tarNamed = lower.contains(".tar.") || lower.endsWith(".tgz") || lower.endsWith(".tbz") ||
            lower.endsWith(".tbz2") || lower.endsWith(".txz") || lower.endsWith(".tzst")
        // Order sets priority: zip, 7z and rar signatures win over a tar marker or a compressed
        // stream.
        val container = when {
            startsWith(bytes, 0x50, 0x4B, 0x03, 0x04) || startsWith(bytes, 0x50, 0x4B, 0x05, 0x06) ||
                startsWith(bytes, 0x50, 0x4B, 0x07, 0x08) -> "zip"
            // copyOf(8) pads a shorter header with zero bytes, so this comparison always covers
            // exactly eight characters.
            startsWith(bytes, 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C) ||
                String(bytes.copyOf(8), Charsets.US_ASCII) == ArchiveHelper.SEVENZ_ENC_MAGIC -> "7z"
            startsWith(bytes, 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07) -> "rar"
            // The five-byte tar marker sits at offset 257, so read must exceed 262; this catches
            // an uncompressed tar whatever its name.
            read > 262 && String(bytes, 257, 5, Charsets.US_ASCII) == "ustar" -> "tar"
            // Example: "logs.tar.gz" whose bytes matched the gz check becomes ("tar", "gz"), while
            // "logs.gz" falls to the next branch and becomes ("gz", null).
            stream != null && tarNamed -> "tar"
            stream != null -> stream
            // An lzma stream is recognised by name alone, with no byte check.
            lower.endsWith(".lzma") -> "lzma"
            else -> null
        }
        // A tar found by its marker had no stream match, so its compressor stays null and isTar is
        // true.
        return DetectedArchive(container, if (container == "tar") stream else null)
    }

    fun toFileItem(file: File): FileItem {
        val isDir = file.isDirectory
        // Only the owner triplet reflects this process's access checks; the group and other
        // triplets are the fixed text "r--r--".
        val perms = buildString {
            append(if (isDir) "d" else "-")
            append(if (file.canRead()) "r" else "-")
            append(if (file.canWrite()) "w" else "-")
            append(if (file.canExecute()) "x" else "-")
            append("r--r--")
        }
        val category = classify(file)
        // Directories are never archives here, even when the name ends in an archive extension.
        val isArc = if (isDir) false else isArchiveFile(file.name)
        // Counts direct children left after the junk filter; an unreadable directory, where
        // listFiles returns null, counts as 0.
        val childCount = if (isDir) (file.listFiles()?.count { !shouldSkipSystemJunk(it) } ?: 0) else 0

        // A root's empty name is shown as "/" and directories report size 0; the extension still
        // comes from the name, so a folder named "v1.2" gets "2".
        return FileItem(
            file = file,
            name = file.name.ifEmpty { "/" },
            path = file.absolutePath,
            isDirectory = isDir,
            size = if (isDir) 0L else file.length(),
            lastModified = file.lastModified(),
            permissions = perms,
            extension = getFullExtension(file.name),
            category = category,
            isArchive = isArc,
            childCount = childCount
        )
    }
}
