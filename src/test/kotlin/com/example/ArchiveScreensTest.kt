/*
 * Drives the archive features of MainActivity end to end under Robolectric. Before the activity
 * starts, the files rule writes plain files, a zip built in memory and three archives made through
 * createArchiveWork into the Download folder. Each test then taps tagged nodes and checks the
 * result on disk, in the ViewModel's uiState or in the latest toast. The helpers wait for a tag
 * before touching it. awaitUntil pumps Compose to idle on every poll, so jobs that finish on the
 * main looper can complete.
 */
package com.example

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/**
 * Password shared by the archives made in setup, the create dialog and the password prompts, so
 * one value unlocks every encrypted archive here.
 */
private const val PW = "s3cret!"

@RunWith(RobolectricTestRunner::class)
// Narrower than the platform's preferred dialog width (320dp): on wider screens Robolectric measures a
// wrap-content dialog at two widths every frame and a text field inside never lets Compose go idle.
@Config(qualifiers = "w320dp-h1400dp")
class ArchiveScreensTest {
    /**
     * Order 0 makes this the outer rule, so the files exist before the compose rule at order 1
     * launches MainActivity and lists the folder.
     */
    @get:Rule(order = 0)
    val files = beforeActivity {
        File(downloadDir, "a.txt").writeText("alpha")
        File(downloadDir, "b.txt").writeText("bravo")
        // docs.zip holds readme.txt, a directory entry, folder/inner.txt and inner.zip, itself a
        // zip with deep.txt. Its 3 files are the count that the extract and integrity toasts
        // expect.
        File(downloadDir, "docs.zip").writeZip(
            "readme.txt" to README, "folder/" to null, "folder/inner.txt" to "inside",
            "inner.zip" to zipBytes("deep.txt" to "deep down"),
        )
        // Sources for the prebuilt archives sit in the cache dir rather than Download, so they are
        // not among the listed files.
        val src = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "src").apply { mkdirs() }
        val keep = File(src, "keep.txt").apply { writeText("keep") }
        val drop = File(src, "drop.txt").apply { writeText("drop") }
        val hidden = File(src, "hidden.txt").apply { writeText("hidden") }
        // Builds an archive synchronously during setup. Encryption is on only for a non-empty
        // password, and getOrThrow turns a failed creation into a setup failure instead of a
        // missing file later.
        fun make(name: String, sources: List<File>, format: ArchiveFormat, pw: String = "", encNames: Boolean = false) = runBlocking {
            createArchiveWork(sources, CreateArchiveConfig(name, downloadDir.path, format, encryptArchive = pw.isNotEmpty(),
                password = pw, encryptFilenames = encNames)) {}.getOrThrow()
        }
        make("notes", listOf(keep, drop), ArchiveFormat.SEVEN_Z)
        // secret.zip encrypts contents only, while vault.7z also encrypts names, so secret.zip
        // lists without a password and vault.7z asks for one before showing entries.
        make("secret", listOf(hidden), ArchiveFormat.ZIP, PW)
        make("vault", listOf(hidden), ArchiveFormat.SEVEN_Z, PW, encNames = true)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each access from the activity's ViewModelStore, which yields the instance the
     * screen uses, so assertions read the live uiState.
     */
    private val vm get() = ViewModelProvider(compose.activity)[FileManagerViewModel::class.java]

    @Test
    fun createZipAnd7zWithPasswordFromDialog() {
        compose.awaitTag("file_item_a.txt")
        // A long press starts selection and the next tap adds b.txt, so the zip gets both files.
        // The default format gives the .zip name awaited below.
        longPress("file_item_a.txt")
        click("file_item_b.txt")
        click("create_archive_button")
        type("create_archive_name_input", "pack")
        type("archive_password_input", PW)
        click("confirm_create_archive_button")
        compose.awaitTag("file_item_pack.zip")

        longPress("file_item_a.txt")
        click("create_archive_button")
        // The second archive holds only a.txt and switches the format to 7z, so its name ends in
        // .7z.
        click("archive_format_spinner")
        click("format_option_7z")
        type("create_archive_name_input", "pack7")
        type("archive_password_input", PW)
        click("confirm_create_archive_button")
        compose.awaitTag("file_item_pack7.7z")

        for (name in listOf("pack.zip", "pack7.7z")) {
            val archive = File(downloadDir, name)
            val out = File(downloadDir, "out_$name")
            // Extracting without a password must fail with ArchivePasswordRequiredException for
            // both formats before the same call with PW succeeds, which shows the dialog's
            // password encrypted the contents.
            val locked = runBlocking { ArchiveHelper.extractArchive(ExtractConfig(archive, out)) {} }
            assertTrue(name, locked.exceptionOrNull() is ArchivePasswordRequiredException)
            runBlocking { ArchiveHelper.extractArchive(ExtractConfig(archive, out, PW)) {} }.getOrThrow()
            assertEquals("alpha", File(out, "a.txt").readText())
        }
        // Only the zip included b.txt, so only its extraction is checked for it.
        assertEquals("bravo", File(downloadDir, "out_pack.zip/b.txt").readText())
    }

    @Test
    fun quickActionsViewAndExtractHere() {
        quickAction("docs.zip", "action_view_archive")
        compose.awaitTag("archive_entry_readme.txt")
        click("close_archive_view_button")

        quickAction("docs.zip", "action_extract_here")
        awaitToast("3 file berhasil diekstrak")
        assertEquals(README, File(downloadDir, "readme.txt").readText())
        assertEquals("inside", File(downloadDir, "folder/inner.txt").readText())
    }

    @Test
    fun extractDialogToChosenFolderSkipsExistingFiles() {
        // A readme.txt already in the target with different text makes the SKIP policy visible: it
        // must keep "mine" and lower the count from 3 to 2.
        val dest = File(downloadDir, "chosen").apply { mkdirs() }
        File(dest, "readme.txt").writeText("mine")
        quickAction("docs.zip", "action_extract_custom")
        type("extract_destination_input", dest.path)
        // The policy option is found by its label text rather than by a tag.
        compose.onNodeWithText(OverwritePolicy.SKIP.label).performClick()
        click("confirm_extract_button")
        awaitToast("2 file berhasil diekstrak") // readme.txt was skipped
        assertEquals("mine", File(dest, "readme.txt").readText())
        assertEquals("inside", File(dest, "folder/inner.txt").readText())
        assertTrue(File(dest, "inner.zip").isFile)
    }

    @Test
    fun viewerOpensFoldersStepsBackAndShowsEntryDetails() {
        openViewer("docs.zip")
        click("archive_entry_folder")
        compose.awaitTag("archive_entry_inner.txt")
        compose.onNodeWithTag("archive_entry_readme.txt").assertDoesNotExist()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitTag("archive_entry_readme.txt")
        assertEquals("docs.zip", vm.uiState.value.viewingArchiveFile?.name) // back stepped up, viewer still open
        click("archive_entry_folder")
        // The navigate-up row is the on-screen way back to the root, checked after the back-button
        // way.
        click("archive_navigate_up_row")
        compose.awaitTag("archive_entry_readme.txt")

        click("archive_entry_readme.txt")
        click("entry_properties_button")
        // README is 28 bytes, so the dialog must show "(28 B)". ZipOutputStream stores entries
        // with DEFLATE by default. The CRC is computed here over the same bytes and printed as 8
        // upper-case hex digits with leading zeros to match the dialog.
        val crc = CRC32().apply { update(README.toByteArray()) }.value
        compose.onNodeWithText("(${README.length} B)", substring = true).assertExists()
        compose.onNodeWithText("Metode Kompresi: DEFLATE").assertExists()
        compose.onNodeWithText("CRC32: %08X".format(crc)).assertExists()
    }

    @Test
    fun extractSelectedEntriesFromViewer() {
        openViewer("docs.zip")
        longPress("archive_entry_readme.txt")
        click("archive_entry_inner.zip") // while selecting, a tap adds to the selection
        click("extract_selected_entries_button")
        val dest = File(downloadDir, "picked")
        type("extract_destination_input", dest.path)
        click("confirm_extract_button")
        awaitToast("2 file berhasil diekstrak")
        // dest is never created by the test, so this also checks that extraction makes the folder
        // and writes only the two picked entries.
        assertEquals(setOf("readme.txt", "inner.zip"), dest.list()!!.toSet())
    }

    @Test
    fun nestedZipOpensInViewer() {
        openViewer("docs.zip")
        // Opening the nested zip switches viewingArchiveFile to inner.zip, so the viewer now lists
        // its entries.
        click("archive_entry_inner.zip")
        click("open_nested_archive_button")
        compose.awaitTag("archive_entry_deep.txt")
        assertEquals("inner.zip", vm.uiState.value.viewingArchiveFile?.name)
    }

    @Test
    fun removeEntriesFromZipAnd7z() {
        openViewer("docs.zip")
        // Removal rewrites docs.zip in place: the row must disappear and the file must keep its
        // other 3 entries in their stored order.
        longPress("archive_entry_readme.txt")
        click("remove_entries_from_archive_button")
        compose.awaitGoneTag("archive_entry_readme.txt")
        compose.onNodeWithTag("archive_entry_inner.zip").assertExists()
        assertEquals(listOf("folder/", "folder/inner.txt", "inner.zip"), zipNames(File(downloadDir, "docs.zip")))

        click("close_archive_view_button")
        openViewer("notes.7z")
        longPress("archive_entry_drop.txt")
        click("remove_entries_from_archive_button")
        compose.awaitGoneTag("archive_entry_drop.txt")
        compose.onNodeWithTag("archive_entry_keep.txt").assertExists()
        // The 7z result is read back through listArchiveEntries, since java.util.zip cannot read
        // that format.
        val left = runBlocking { listArchiveEntries(File(downloadDir, "notes.7z"), downloadDir, "") }.getOrThrow()
        assertEquals(listOf("keep.txt"), left.map { it.path })
    }

    @Test
    fun addFileToZipFromMainScreen() {
        compose.awaitTag("file_item_docs.zip")
        // A long press on the archive selects it first; the tapped file joins the selection, and
        // the add action puts that 1 file into docs.zip.
        longPress("file_item_docs.zip")
        click("file_item_a.txt")
        click("add_to_archive_button")
        awaitToast("1 item ditambahkan ke docs.zip")
        assertTrue("a.txt" in zipNames(File(downloadDir, "docs.zip")))
        openViewer("docs.zip")
        compose.awaitTag("archive_entry_a.txt")
    }

    @Test
    fun integrityTestShowsResult() {
        openViewer("docs.zip")
        click("archive_view_test_crc_button")
        // Only the prefix is matched, as the toast may carry more text after the file count.
        awaitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("CRC32 & stream integrity verified across 3 file(s)") == true }
    }

    @Test
    fun encryptedArchivesAskForPasswordAndRetryUsesIt() {
        openViewer("secret.zip") // zip headers list without a password
        click("archive_view_test_crc_button")
        // The CRC test needs the encrypted contents, so it raises the password prompt even though
        // the listing did not.
        compose.awaitTag("password_prompt_input")
        type("password_prompt_input", PW)
        click("password_prompt_confirm_button")
        awaitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("CRC32 & stream integrity verified") == true }

        click("close_archive_view_button")
        quickAction("vault.7z", "action_view_archive")
        compose.awaitTag("password_prompt_input")
        type("password_prompt_input", PW)
        click("password_prompt_confirm_button")
        compose.awaitTag("archive_entry_hidden.txt")
        assertEquals(PW, vm.uiState.value.viewingArchivePassword)

        click("close_archive_view_button")
        quickAction("secret.zip", "action_extract_custom")
        click("confirm_extract_button") // no password: the dialog comes back asking for one
        compose.awaitText("Masukkan Password")
        val dest = File(downloadDir, "opened")
        type("extract_destination_input", dest.path)
        type("extract_password_input", PW)
        click("confirm_extract_button")
        awaitToast("1 file berhasil diekstrak")
        assertEquals("hidden", File(dest, "hidden.txt").readText())
    }

    @Test
    fun progressCardShowsRunningJobAndCancelStopsIt() {
        // 40 MiB of seeded random bytes barely compresses, so the 7z job runs long enough to show
        // progress and to be cancelled midway.
        File(downloadDir, "big.bin").writeBytes(Random(7).nextBytes(40 shl 20))
        compose.awaitTag("file_item_a.txt")
        click("refresh_button")
        compose.awaitTag("file_item_big.bin")
        longPress("file_item_big.bin")
        click("create_archive_button")
        click("archive_format_spinner")
        click("format_option_7z")
        // No name is typed, so the archive takes the name of the single selected file, as the
        // awaited "Compressing big.7z" title shows.
        click("confirm_create_archive_button")

        awaitUntil { vm.uiState.value.progressState.bytesProcessed > 0 }
        compose.awaitTag("progress_card")
        compose.onNodeWithText("Compressing big.7z").assertExists()
        compose.onNodeWithTag("progress_text").assertTextContains("% •", substring = true)
        // The private activeOperationJob is read by reflection, so the test can wait until the
        // cancelled coroutine has really finished before checking the card and the state.
        val job = FileManagerViewModel::class.java.getDeclaredField("activeOperationJob")
            .apply { isAccessible = true }.get(vm) as kotlinx.coroutines.Job
        click("cancel_operation_button")
        awaitToast("Dibatalkan")
        awaitUntil { job.isCompleted } // the IO thread may still have sent one more update
        compose.onNodeWithTag("progress_card").assertDoesNotExist()
        assertFalse(vm.uiState.value.progressState.isActive)
        // the last word to the foreground service is STOP, so its notification is gone
        val lastIntent = generateSequence { shadowOf(compose.activity.application).nextStartedService }.last()
        assertEquals("com.example.action.STOP_PROGRESS", lastIntent.action)
    }

    // ── helpers ──
    private fun click(tag: String) {
        // Waiting for the tag first avoids failing on a node that a recomposition has not yet
        // added.
        compose.awaitTag(tag)
        val node = compose.onNodeWithTag(tag)
        // the main screen's bottom bar scrolls sideways on a narrow screen
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
        // Waiting for idle after each click lets the next step see the state that the click
        // caused.
        compose.waitForIdle()
    }

    private fun longPress(tag: String) {
        compose.awaitTag(tag)
        compose.onNodeWithTag(tag).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) {
        compose.awaitTag(tag)
        // Replacement overwrites whatever the field held, so prefilled names or paths never mix
        // with the typed text.
        compose.onNodeWithTag(tag).performTextReplacement(text)
    }

    private fun quickAction(archive: String, action: String) {
        // A tap on an archive row opens its quick actions, and the given action tag is then
        // clicked.
        click("file_item_$archive")
        click(action)
    }

    private fun openViewer(archive: String) {
        quickAction(archive, "action_view_archive")
        // Waiting for the entries list makes sure the listing has loaded before callers touch its
        // rows.
        compose.awaitTag("archive_entries_list")
    }

    /** For conditions outside Compose: waitUntil alone does not run the main looper the jobs finish on. */
    private fun awaitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * On timeout the assertEquals runs instead, so a failure reports the expected and the latest
     * toast text rather than a bare timeout.
     */
    private fun awaitToast(text: String) = try {
        awaitUntil { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitGoneTag(tag: String) =
        waitUntil(10_000) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    private companion object {
        const val README = "read me first, then the rest"

        /**
         * Each pair is an entry name and its content. A String or ByteArray is written, and
         * anything else, such as null, leaves the entry empty. A name ending in "/" becomes a
         * directory entry.
         */
        fun zipBytes(vararg entries: Pair<String, Any?>): ByteArray =
            java.io.ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { zip ->
                    for ((name, content) in entries) {
                        zip.putNextEntry(ZipEntry(name))
                        when (content) {
                            is String -> zip.write(content.toByteArray())
                            is ByteArray -> zip.write(content)
                        }
                        zip.closeEntry()
                    }
                }
            }.toByteArray()

        fun File.writeZip(vararg entries: Pair<String, Any?>) = writeBytes(zipBytes(*entries))

        /**
         * Returns entry names in the order stored in the archive, which the removal test compares
         * as a list.
         */
        fun zipNames(file: File) = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
    }
}
