/*
 * Drives the archive engine end to end on files in a JUnit temporary folder: each test builds
 * inputs, calls the create, list, extract, edit, integrity or detection entry points, then checks
 * paths, byte hashes, counts or failure types. Source trees are compared by SHA-256 per file, and
 * archive listings by sets of entry paths in which folders end with a slash. The suspend helpers
 * run inside runBlocking, and all of them except extract unwrap their Result, so a failure ends
 * the test at once. Some tests write archives by hand, including RAR 4 blocks and entries whose
 * names climb above the destination.
 */
package com.example

import com.example.ArchiveFormat.BZIP2
import com.example.ArchiveFormat.GZIP
import com.example.ArchiveFormat.SEVEN_Z
import com.example.ArchiveFormat.TAR_ZST
import com.example.ArchiveFormat.XZ
import com.example.ArchiveFormat.ZIP
import com.example.FileTypeClassifier.DetectedArchive
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The archive engine (jobs 19, 21, 22, 24-28) on real files, without the UI. */
class ArchiveEngineTest {
    /**
     * Gives each test a fresh root folder that JUnit deletes afterwards, so names like "src" or
     * "dest" can repeat across tests but not within one.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Expected listing of sourceTree(): folders carry a trailing slash, files do not, and the
     * empty folder is included, so every format must store directory entries and not only files.
     */
    private val treePaths = setOf("src/", "src/a/", "src/a/c/", "src/empty/", "src/a/b.txt", "src/a/c/d.bin", "src/top.txt")

    /** src/{top.txt, a/b.txt, a/c/d.bin, empty/} */
    private fun sourceTree(): File = tmp.newFolder("src").also { src ->
        File(src, "a/c").mkdirs()
        // Kept empty so the round trip shows that directories without files survive.
        File(src, "empty").mkdirs()
        File(src, "top.txt").writeText("top level\n")
        // 1800 bytes of repeated text; the integrity test later searches a stored archive for this
        // text to find where to corrupt it.
        File(src, "a/b.txt").writeText("nested b ".repeat(200))
        // Seeded, so the same 20,000 bytes come back on every run; random data also barely
        // compresses.
        File(src, "a/c/d.bin").writeBytes(Random(1).nextBytes(20_000))
    }

    /** Relative path -> "/" for a folder, SHA-256 of the bytes for a file. */
    private fun tree(root: File) = root.walkTopDown().drop(1).associate {
        it.relativeTo(root).invariantSeparatorsPath to
            if (it.isDirectory) "/" else MessageDigest.getInstance("SHA-256").digest(it.readBytes()).joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * The progress callback is ignored and getOrThrow rethrows any failure; the result is the
     * created archive file.
     */
    private suspend fun create(sources: List<File>, config: CreateArchiveConfig) = createArchiveWork(sources, config) {}.getOrThrow()
    private suspend fun paths(archive: File, password: String = "") =
        listArchiveEntries(archive, tmp.root, password).getOrThrow().map { it.path }.toSet()
    /**
     * Unlike the other helpers this returns the Result unopened, so tests can check failures as
     * well as the count of extracted files.
     */
    private suspend fun extract(config: ExtractConfig) = ArchiveHelper.extractArchive(config) {}

    @Test
    fun everyFormatIsCreatedListedAndExtractedByteForByte() = runBlocking {
        val src = sourceTree()
        val single = File(tmp.root, "data.bin").apply { writeText("single stream ".repeat(3000)) }
        // Iterates ArchiveFormat.entries, so every declared format goes through the same round
        // trip.
        for (format in ArchiveFormat.entries) {
            // GZIP, BZIP2 and XZ hold a single stream, so they get the one file data.bin and are
            // named after it, while the other formats get the whole tree under the name "t".
            val singleStream = format in setOf(GZIP, BZIP2, XZ)
            val out = tmp.newFolder("out_$format")
            val archive = create(listOf(if (singleStream) single else src), CreateArchiveConfig(if (singleStream) single.name else "t", out.path, format))
            assertEquals(format, FileTypeClassifier.detect(archive).format)
            // The tar.zst output must open with the same four bytes the detect test maps to zst.
            if (format == TAR_ZST) assertArrayEquals(byteArrayOf(0x28, 0xB5.toByte(), 0x2F, 0xFD.toByte()), archive.readBytes().copyOf(4))
            val dest = File(out, "x")
            extract(ExtractConfig(archive, dest)).getOrThrow()
            if (singleStream) {
                assertEquals(setOf("data.bin"), paths(archive))
                assertArrayEquals(format.name, single.readBytes(), File(dest, "data.bin").readBytes())
            } else {
                assertEquals(format.name, treePaths, paths(archive))
                // Entries are rooted at "src/", so the extracted copy is compared under dest/src.
                assertEquals(format.name, tree(src), tree(File(dest, "src")))
            }
        }
    }

    @Test
    fun encryptedZipAnd7zRefuseExtractionWithoutOrWithWrongPassword() = runBlocking {
        val src = sourceTree()
        val out = tmp.newFolder("out").path
        // Base config; the cases copy it, changing the name, encryption method or format, and all
        // keep the same password.
        val zip = CreateArchiveConfig("aes", out, ZIP, encryptArchive = true, password = "s3cret")
        // Listed file entries name the encryption that was applied.
        val cases = listOf(
            zip to "AES",
            zip.copy(archiveName = "zc", encryptionMethod = ArchiveEncryptionMethod.ZIP_CRYPTO) to "ZIP_STANDARD",
            zip.copy(archiveName = "enc", format = SEVEN_Z, encryptFilenames = true) to "AES-256",
        )
        // marker serves both as the assertion label and as the suffix that each encrypted file
        // entry's method must end with.
        for ((config, marker) in cases) {
            val archive = create(listOf(src), config)
            val none = extract(ExtractConfig(archive, tmp.newFolder())).exceptionOrNull()
            // No password must fail with ArchivePasswordRequiredException specifically; a wrong
            // password only has to fail in some way.
            assertTrue("$marker: $none", none is ArchivePasswordRequiredException)
            assertTrue(marker, extract(ExtractConfig(archive, tmp.newFolder(), password = "wrong")).isFailure)
            val dest = tmp.newFolder()
            extract(ExtractConfig(archive, dest, password = "s3cret")).getOrThrow()
            assertEquals(marker, tree(src), tree(File(dest, "src")))
            val listed = listArchiveEntries(archive, tmp.root, "s3cret").getOrThrow()
            assertEquals(marker, treePaths, listed.map { it.path }.toSet())
            // Only file entries are checked, since folder entries need not be encrypted.
            assertTrue(marker, listed.filter { !it.isDirectory }.all { it.isEncrypted && it.method.endsWith(marker) })
            if (config.format == SEVEN_Z) {
                // An encrypted 7z begins with this 8-byte ASCII header instead of the 7z
                // signature, and detect still reports it as 7z.
                assertEquals("PZ7ZENC1", String(archive.readBytes().copyOf(8), Charsets.US_ASCII))
                // Encrypted names: even listing asks for the password.
                assertTrue(listArchiveEntries(archive, tmp.root, "").exceptionOrNull() is ArchivePasswordRequiredException)
            }
        }
        // Cancelled while writing, an encrypted 7z leaves no plain temp copy behind.
        val stopped = tmp.newFolder("stopped")
        // The progress callback cancels the launched coroutine at its first report and join waits
        // for it; the folder must then be empty, holding neither a partial archive nor a temp
        // copy.
        launch(Dispatchers.IO) { createArchiveWork(listOf(src), zip.copy(destinationDir = stopped.path, format = SEVEN_Z)) { cancel() } }.join()
        assertEquals(emptyList<String>(), stopped.list()!!.toList())
    }

    @Test
    fun splitVolumesAreListedAndExtractedFromTheFirstPartAndSourcesDeleted() = runBlocking {
        val big = tmp.newFolder("big")
        // 6 MiB of seeded random data (6 shl 20 = 6,291,456 bytes).
        File(big, "blob.bin").writeBytes(Random(2).nextBytes(6 shl 20))
        val out = tmp.newFolder("out")
        // Extraction joins the parts under this name in java.io.tmpdir, so it is unique.
        val name = "split-${UUID.randomUUID()}"
        // STORE keeps the size at 6 MiB, so 5 MiB volumes split it into exactly two parts: a full
        // 5,242,880-byte first part and the rest in .002.
        create(listOf(big), CreateArchiveConfig(name, out.path, ZIP, method = ArchiveCompressionMethod.STORE,
            splitVolume = SplitVolumeSize.VOL_5M, deleteSourceAfterCompress = true))
        // deleteSourceAfterCompress removes the source folder once the archive is written.
        assertFalse(big.exists())
        assertEquals(listOf("$name.zip.001", "$name.zip.002"), out.list()!!.sorted())
        val first = File(out, "$name.zip.001")
        assertEquals(5L shl 20, first.length())
        // Listing from the first part alone sees the entries of the whole set.
        assertEquals(setOf("big/", "big/blob.bin"), paths(first))
        val dest = tmp.newFolder("dest")
        // The count covers files only: the big/ folder entry does not add to it.
        assertEquals(1, extract(ExtractConfig(first, dest)).getOrThrow())
        // A new Random(2) repeats the same sequence, so it regenerates the original bytes for
        // comparison.
        assertArrayEquals(Random(2).nextBytes(6 shl 20), File(dest, "big/blob.bin").readBytes())
    }

    @Test
    fun isoImageIsListedAndExtracted() = runBlocking {
        val iso = File(tmp.root, "disk.iso").also { IsoAndSplitHelper.createValidIso9660Image(it) }
        // The helper's image holds three files at its root and no folder entries.
        assertEquals(setOf("README.TXT", "KERNEL.BIN", "CONFIG.XML"), paths(iso))
        val dest = tmp.newFolder("dest")
        assertEquals(3, extract(ExtractConfig(iso, dest)).getOrThrow())
        // Rebuilds the expected content: byte i is (i * 31 + 7) truncated to 8 bits, for 16,384
        // bytes.
        assertArrayEquals(ByteArray(16384) { (it * 31 + 7).toByte() }, File(dest, "KERNEL.BIN").readBytes())
        assertTrue(File(dest, "README.TXT").readText().startsWith("PowerZ Archiver"))
        assertTrue(File(dest, "CONFIG.XML").readText().contains("<iso-manifest"))
    }

    @Test
    fun rar5IsRefusedWithAMessage() = runBlocking {
        // The eight leading bytes are the ones the detect test maps to rar, padded with 64 zero
        // bytes.
        val rar = File(tmp.root, "new.rar").apply { writeBytes(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00) + ByteArray(64)) }
        val listing = listArchiveEntries(rar, tmp.root, "").exceptionOrNull()
        val extracting = extract(ExtractConfig(rar, tmp.newFolder("dest"))).exceptionOrNull()
        // Both listing and extraction must fail with a message naming RAR5, not just fail.
        assertTrue("$listing", listing?.message.orEmpty().contains("RAR5"))
        assertTrue("$extracting", extracting?.message.orEmpty().contains("RAR5"))
    }

    /** A RAR 4.x archive holding one stored file, built from the format description (technote). */
    private fun rar4(name: String, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Little-endian encoder writing n bytes, lowest first: le(0x1234, 2) gives 0x34, 0x12, and
        // bytes above n are dropped.
        fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        fun block(type: Int, flags: Int, body: ByteArray) {
            // The size field counts 7 bytes (2 CRC, 1 type, 2 flags, 2 size) plus the body; the
            // CRC is computed over everything after the CRC field.
            val head = byteArrayOf(type.toByte()) + le(flags.toLong(), 2) + le(7L + body.size, 2) + body
            out.write(le(CRC32().apply { update(head) }.value, 2)) // HEAD_CRC: low 16 bits
            out.write(head)
        }
        out.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)) // marker block
        block(0x73, 0, ByteArray(6)) // main header: RESERVED1, RESERVED2
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        // DOS date fields: years since 1980 from bit 25, month from bit 21 and day from bit 16, so
        // 44 gives 2024 and the time bits stay zero.
        val dosTime = (44L shl 25) or (1L shl 21) or (1L shl 16) // 2024-01-01 00:00
        // File header body: packed and unpacked sizes are equal because the data is stored
        // uncompressed, followed by the data's CRC32, the timestamp, the name length and finally
        // the name itself.
        block(0x74, 0x8000, le(data.size.toLong(), 4) + le(data.size.toLong(), 4) + byteArrayOf(2) +
            le(CRC32().apply { update(data) }.value, 4) + le(dosTime, 4) + byteArrayOf(29, 0x30) +
            le(nameBytes.size.toLong(), 2) + le(0x20, 4) + nameBytes)
        // The file's bytes follow its header directly, their length given by the size fields.
        out.write(data)
        block(0x7B, 0x4000, ByteArray(0)) // end of archive
        return out.toByteArray()
    }

    @Test
    fun rar4ArchiveIsListedAndExtracted() = runBlocking {
        // 26 characters times 40 gives 1,040 bytes.
        val data = "stored in a RAR 4 archive\n".repeat(40).toByteArray()
        val rar = File(tmp.root, "old.rar").apply { writeBytes(rar4("hello.txt", data)) }
        assertEquals(setOf("hello.txt"), paths(rar))
        val dest = tmp.newFolder("dest")
        assertEquals(1, extract(ExtractConfig(rar, dest)).getOrThrow())
        assertArrayEquals(data, File(dest, "hello.txt").readBytes())
    }

    @Test
    fun filesAreAddedToAndEntriesRemovedFromZipAnd7z() = runBlocking {
        val src = sourceTree()
        val extra = File(tmp.root, "extra.txt").apply { writeText("extra") }
        val more = tmp.newFolder("more").also { File(it, "m.txt").writeText("m") }
        for (format in listOf(ZIP, SEVEN_Z)) {
            val archive = create(listOf(src), CreateArchiveConfig("e", tmp.newFolder("edit_$format").path, format))
            // With the empty path the additions land at the archive root, and the folder is added
            // with its contents, giving more/ and more/m.txt.
            addFilesToArchiveAction(archive, "", listOf(extra, more)).getOrThrow()
            assertEquals(format.name, treePaths + setOf("extra.txt", "more/", "more/m.txt"), paths(archive))
            // Removing "src/a/" also removes everything under it, as the expected set shows.
            removeEntriesBlock(archive, "", setOf("src/a/", "extra.txt")).getOrThrow()
            assertEquals(format.name, setOf("src/", "src/empty/", "src/top.txt", "more/", "more/m.txt"), paths(archive))
        }
        // Files added with the password of a protected zip are encrypted too.
        val locked = create(listOf(src), CreateArchiveConfig("locked", tmp.newFolder("locked").path, ZIP, encryptArchive = true, password = "s3cret"))
        // Passing the archive's password here makes the added entry encrypted as well.
        ArchiveHelper.addFilesToArchive(locked, listOf(extra), "s3cret").getOrThrow()
        assertTrue(listArchiveEntries(locked, tmp.root, "s3cret").getOrThrow().single { it.path == "extra.txt" }.isEncrypted)
    }

    @Test
    fun onlySelectedEntriesAreExtracted() = runBlocking {
        val src = sourceTree()
        val archive = create(listOf(src), CreateArchiveConfig("s", tmp.root.path, SEVEN_Z))
        val dest = tmp.newFolder("dest")
        // Selecting a folder selects its contents, so b.txt, d.bin and top.txt make 3 files.
        assertEquals(3, extract(ExtractConfig(archive, dest, selectedEntries = setOf("src/a/", "src/top.txt"))).getOrThrow())
        // The result matches the source minus the unselected empty folder, while parent folders
        // such as src/a/c are still created.
        assertEquals(tree(src) - "empty", tree(File(dest, "src")))
    }

    @Test
    fun integrityTestPassesOnGoodZipAndFailsOnCorruptedOne() = runBlocking {
        // STORE keeps file bytes literal in the archive, which the corruption step relies on.
        val archive = create(listOf(sourceTree()), CreateArchiveConfig("i", tmp.root.path, ZIP, method = ArchiveCompressionMethod.STORE))
        // 3 counts only files: top.txt, a/b.txt and a/c/d.bin.
        assertEquals("CRC32 & stream integrity verified across 3 file(s) — 0 errors found.",
            testArchiveIntegrityBlock(archive, "") {}.getOrThrow())
        val bytes = archive.readBytes()
        // ISO-8859-1 maps each byte to one char, so the string index is the byte index, and +100
        // lands inside the 1800 bytes of b.txt.
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("nested b nested b") + 100
        // Flipping all bits of one byte breaks that entry's CRC32, which the failure message must
        // mention.
        bytes[at] = (bytes[at].toInt() xor 0xFF).toByte()
        archive.writeBytes(bytes)
        val failure = testArchiveIntegrityBlock(archive, "") {}.exceptionOrNull()
        assertTrue("$failure", failure?.message.orEmpty().contains("crc", ignoreCase = true))
    }

    @Test
    fun skipKeepsTheExistingFileAndRenameWritesANumberedCopy() = runBlocking {
        val note = File(tmp.newFolder("p"), "note.txt").apply { writeText("new") }
        val archive = create(listOf(note), CreateArchiveConfig("o", tmp.root.path, ZIP))
        val dest = tmp.newFolder("dest")
        File(dest, "note.txt").writeText("old")
        // SKIP leaves the existing file untouched.
        extract(ExtractConfig(archive, dest, overwritePolicy = OverwritePolicy.SKIP)).getOrThrow()
        assertEquals(mapOf("note.txt" to "old"), dest.listFiles()!!.associate { it.name to it.readText() })
        // RENAME keeps the old file and writes the entry as note_(1).txt.
        extract(ExtractConfig(archive, dest, overwritePolicy = OverwritePolicy.RENAME)).getOrThrow()
        assertEquals(mapOf("note.txt" to "old", "note_(1).txt" to "new"), dest.listFiles()!!.associate { it.name to it.readText() })
    }

    @Test
    fun entryNamedDotDotIsNotWrittenOutsideTheDestination() = runBlocking {
        val payload = "payload".toByteArray()
        val zip = File(tmp.root, "evil.zip")
        // Both archives hold a "../x" entry that would land in box beside dest, plus a normal
        // ok.txt.
        ZipOutputStream(zip.outputStream()).use { z ->
            for (n in listOf("../x", "ok.txt")) { z.putNextEntry(ZipEntry(n)); z.write(payload); z.closeEntry() }
        }
        val tar = File(tmp.root, "evil.tar")
        TarArchiveOutputStream(tar.outputStream()).use { t ->
            for (n in listOf("../x", "ok.txt")) {
                t.putArchiveEntry(TarArchiveEntry(n).apply { size = payload.size.toLong() }); t.write(payload); t.closeArchiveEntry()
            }
        }
        for (archive in listOf(zip, tar)) {
            val box = tmp.newFolder("box_${archive.name}")
            val dest = File(box, "dest")
            // Extraction still succeeds: the climbing entry is left out while ok.txt is written.
            extract(ExtractConfig(archive, dest)).getOrThrow()
            assertEquals(archive.name, listOf("dest"), box.list()!!.toList())
            assertEquals(archive.name, listOf("ok.txt"), dest.list()!!.toList())
        }
    }

    @Test
    fun detectTellsFormatsByLeadingBytes() {
        // The given leading bytes followed by 32 zero bytes.
        fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() } + ByteArray(32)
        // 512-byte tar header with "ustar" at offset 257, which has to be recognised by content
        // since its file name has no extension.
        val tarHeader = ByteArray(512).also { "ustar".toByteArray().copyInto(it, 257) }
        val cases = listOf(
            Triple("a.zip", b(0x50, 0x4B, 0x03, 0x04), DetectedArchive("zip", null)),
            Triple("a.7z", b(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C), DetectedArchive("7z", null)),
            Triple("locked.bin", "PZ7ZENC1".toByteArray() + ByteArray(32), DetectedArchive("7z", null)),
            Triple("new.rar", b(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00), DetectedArchive("rar", null)),
            Triple("a.gz", b(0x1F, 0x8B), DetectedArchive("gz", null)),
            Triple("a.tar.gz", b(0x1F, 0x8B), DetectedArchive("tar", "gz")),
            Triple("a.xz", b(0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00), DetectedArchive("xz", null)),
            Triple("a.bz2", b(0x42, 0x5A, 0x68), DetectedArchive("bz2", null)),
            Triple("a.zst", b(0x28, 0xB5, 0x2F, 0xFD), DetectedArchive("zst", null)),
            Triple("noext", tarHeader, DetectedArchive("tar", null)),
            Triple("a.dat", "just text".toByteArray(), DetectedArchive(null, null)),
        )
        for ((name, bytes, expected) in cases) {
            assertEquals(name, expected, FileTypeClassifier.detect(File(tmp.root, name).apply { writeBytes(bytes) }))
        }
        // a.dat still holds "just text" from the loop, and detect again returns a null format.
        assertEquals(null, FileTypeClassifier.detect(File(tmp.root, "a.dat")).format)
    }
}
