/*
 * Exercises the file browser through MainActivity under Robolectric. The files rule seeds the
 * Download folder with four files whose names, sizes, dates and types sort differently, plus a
 * hidden file and a Music folder, and then the compose rule launches the activity. Tests tap
 * tagged nodes and check the ViewModel's uiState, the file system, toasts and the intents the
 * activity starts. listed() recovers the on-screen order from node bounds. Two nested classes
 * stand in for the platform: SdCardApplication adds a second storage volume, and TreeProvider
 * serves a document tree for folder import.
 */
package com.example

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.LightBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The file-browser jobs (2-18 of JOBS.md) through MainActivity, on files in Robolectric's Download folder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A width qualifier above 320dp makes a dialog with a text field never idle (robolectric#8460): height only.
@Config(qualifiers = "h891dp")
class FileBrowserTest {
    /**
     * Runs before the activity launches, as the outer rule. Sizes are apple 5, berry 1, cherry 9
     * and delta 3 bytes, and the modified times lie 3, 1, 2 and 4 minutes past one base. So size
     * order is berry, delta, apple, cherry, and date order is berry, cherry, apple, delta.
     */
    @get:Rule(order = 0)
    val files = beforeActivity {
        // Name, type, size and date orders all differ, so each of the 8 sorts gives its own order.
        listOf("apple.txt" to "hello", "berry.md" to "b", "cherry.bin" to "123456789", "delta.csv" to "abc")
            .zip(listOf(3, 1, 2, 4)) { (name, text), minute ->
                File(downloadDir, name).apply { writeText(text); setLastModified(1_700_000_000_000 + minute * 60_000L) }
            }
        // The leading dot makes this file hidden, so it is listed only after the hidden toggle.
        File(downloadDir, ".secret").writeText("hidden")
        // Music is the only folder, and every sort expects it at the top.
        File(downloadDir, "Music").mkdirs()
        File(downloadDir, "Music/song.mp3").writeText("la")
        // As on a device, Download lies in the storage root (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStorageDirectory(downloadDir.parentFile!!.toPath())
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each access asks the activity's ViewModelStore, so state reads the live uiState.
     */
    private val vm get() = ViewModelProvider(compose.activity)[FileManagerViewModel::class.java]
    private val state get() = vm.uiState.value
    private val music get() = File(downloadDir, "Music")

    /**
     * apple.txt appearing means the first listing has loaded.
     */
    private fun start() = compose.awaitTag("file_item_apple.txt")
    /**
     * Clicks at once, without waiting or scrolling; callers wait for the tag or scroll first where
     * needed.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()
    private fun longPress(name: String) = compose.onNodeWithTag("file_item_$name").performTouchInput { longClick() }
    /**
     * Compares absolute paths, so the given File matches the ViewModel's currentPath however it
     * was built.
     */
    private fun awaitPath(dir: File) = compose.waitUntil(10_000) { state.currentPath == dir.absolutePath }
    /**
     * Uses the unmerged tree, so a tag inside a merged node is not missed.
     */
    private fun awaitNoTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    private fun awaitToast(text: String) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun typeName(name: String) {
        // Clearing first drops any text already in the field before the name is typed.
        compose.onNodeWithTag("name_input").performTextClearance()
        compose.onNodeWithTag("name_input").performTextInput(name)
        click("name_confirm_button")
    }

    /** The names listed on screen, top to bottom. */
    private fun listed(): List<String> = compose.onAllNodes(SemanticsMatcher("file item") {
        // Matches every node whose test tag starts with file_item_, then sorts by top edge to get
        // the on-screen order.
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("file_item_") == true
    }).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.map { it.config[SemanticsProperties.TestTag].removePrefix("file_item_") }

    @Test
    fun openFolderGoUpRefreshAndBookmarks() {
        start()
        click("file_item_Music")
        compose.awaitTag("file_item_song.mp3")
        assertEquals(music.absolutePath, state.currentPath)
        click("navigate_up_button")
        awaitPath(downloadDir)
        click("file_item_Music")
        awaitPath(music)
        // System back from Music goes up to Download rather than leaving the activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        awaitPath(downloadDir)
        compose.awaitTag("file_item_apple.txt")

        // A file written behind the app's back is picked up by the refresh button.
        File(downloadDir, "late.txt").writeText("new")
        click("refresh_button")
        compose.awaitTag("file_item_late.txt")

        // Internal Storage leads to the storage root set in setup, where Download is listed.
        click("bookmark_Internal Storage")
        awaitPath(Environment.getExternalStorageDirectory())
        compose.awaitTag("file_item_Download")
        click("bookmark_Download")
        awaitPath(downloadDir)

        // Of two navigations in a row the later one stands, also when the earlier listing takes longer.
        val many = File(downloadDir, "Many").apply { mkdirs(); repeat(3000) { File(this, "f$it.txt").writeText("") } }
        // Times one listing of 3000 files to size the wait below.
        val started = System.currentTimeMillis()
        vm.navigateTo(many.path)
        awaitPath(many)
        val listing = System.currentTimeMillis() - started
        // A second request for Many, followed at once by Music, races a slow listing against a
        // fast one.
        vm.navigateTo(many.path)
        vm.navigateTo(music.path)
        awaitPath(music)
        // Sleeping three listings long gives a stale Many result time to land; currentPath must
        // still be Music.
        Thread.sleep(3 * listing)
        assertEquals(music.absolutePath, state.currentPath)
    }

    @Test
    fun searchNarrowsTheListingAndNoMatchShowsEmptyFolder() {
        start()
        // The search ignores case: ERR matches berry.md and cherry.bin but not apple.txt,
        // delta.csv or Music.
        compose.onNodeWithTag("search_input").performTextInput("ERR")
        awaitNoTag("file_item_apple.txt")
        assertEquals(listOf("berry.md", "cherry.bin"), listed())
        compose.onNodeWithTag("search_input").performTextClearance()
        compose.onNodeWithTag("search_input").performTextInput("nothing-like-this")
        // The texts come from resources, so the check follows the app's own strings.
        compose.awaitText(compose.activity.getString(R.string.empty_folder_title))
        compose.onNodeWithText(compose.activity.getString(R.string.empty_folder_subtitle)).assertExists()
    }

    @Test
    fun hiddenFilesToggle() {
        start()
        compose.onNodeWithTag("file_item_.secret").assertDoesNotExist()
        click("toggle_hidden_button")
        compose.awaitTag("file_item_.secret")
        click("toggle_hidden_button")
        awaitNoTag("file_item_.secret")
    }

    @Test
    fun eachSortListsFoldersFirstThenItsOrder() {
        start()
        val ascending = mapOf(
            SortBy.NAME to listOf("apple.txt", "berry.md", "cherry.bin", "delta.csv"),
            SortBy.DATE to listOf("berry.md", "cherry.bin", "apple.txt", "delta.csv"),
            SortBy.SIZE to listOf("berry.md", "delta.csv", "apple.txt", "cherry.bin"),
            SortBy.TYPE to listOf("cherry.bin", "delta.csv", "berry.md", "apple.txt")
        )
        // Each of the 4 keys runs with both orders, 8 sorts in all, and the sort menu is opened
        // again for each choice. Type order here goes by extension: bin, csv, md, txt.
        for ((by, files) in ascending) for (order in SortOrder.entries) {
            click("sort_button")
            click("sort_by_${by.name}")
            click("sort_button")
            click("sort_order_${order.name}")
            // Music heads the list in descending order too, so only the files are reversed.
            val expected = listOf("Music") + if (order == SortOrder.ASCENDING) files else files.reversed()
            assertEquals("$by $order", expected, listed())
        }
    }

    @Test
    fun gridViewReplacesTheList() {
        start()
        // Grid mode swaps file_list for file_grid, while the items keep their tags.
        click("toggle_view_mode_button")
        compose.onNodeWithTag("file_grid").assertExists()
        compose.onNodeWithTag("file_list").assertDoesNotExist()
        compose.onNodeWithTag("file_item_apple.txt").assertExists()
        click("toggle_view_mode_button")
        compose.onNodeWithTag("file_list").assertExists()
    }

    @Test
    fun themeSwitchRepaintsTheBackground() {
        start()
        // Renders the decor view into a bitmap and reads a pixel 2 px inside the list's top-left
        // corner, which the test expects to be background. NATIVE graphics mode makes the drawing
        // produce real pixels.
        fun background(): Int {
            compose.waitForIdle()
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val list = compose.onNodeWithTag("file_list").fetchSemanticsNode().boundsInWindow
            return bitmap.getPixel(list.left.toInt() + 2, list.top.toInt() + 2)
        }
        // The app starts in the dark theme.
        assertEquals(DarkBackground.toArgb(), background())
        click("toggle_theme_button")
        assertFalse(state.isDarkTheme)
        assertEquals(LightBackground.toArgb(), background())
    }

    @Test
    fun longPressSelectsTapTogglesSelectAllAndClear() {
        start()
        val path = { name: String -> File(downloadDir, name).absolutePath }
        // A long press enters selection mode with apple.txt; the next two taps add berry.md and
        // remove apple.txt.
        longPress("apple.txt")
        compose.onNodeWithTag("selection_count").assertExists()
        click("file_item_berry.md")
        click("file_item_apple.txt")
        assertEquals(setOf(path("berry.md")), state.selectedPaths)
        click("select_all_button")
        assertEquals(state.items.map { it.path }.toSet(), state.selectedPaths)
        // 5 items: the 4 files and Music, since .secret stays hidden.
        assertEquals(5, state.selectedPaths.size)
        click("clear_selection_button")
        assertTrue(state.selectedPaths.isEmpty())
        compose.onNodeWithTag("selection_count").assertDoesNotExist()
        // system back first ends the selection, and stays in the folder
        longPress("apple.txt")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(state.selectedPaths.isEmpty())
        assertEquals(downloadDir.absolutePath, state.currentPath)
    }

    @Test
    fun copyPasteCutPasteAndClearClipboard() {
        start()
        longPress("apple.txt")
        click("copy_button")
        click("file_item_Music")
        awaitPath(music)
        click("paste_button")
        compose.awaitTag("file_item_apple.txt")
        assertEquals("hello", File(music, "apple.txt").readText())
        // a copy pasted into its own folder gets "_copy"
        longPress("apple.txt")
        click("copy_button")
        click("paste_button")
        compose.awaitTag("file_item_apple_copy.txt")
        assertEquals("hello", File(music, "apple_copy.txt").readText())

        click("navigate_up_button")
        compose.awaitTag("file_item_berry.md")
        longPress("berry.md")
        click("cut_button")
        click("file_item_Music")
        awaitPath(music)
        click("paste_button")
        compose.awaitTag("file_item_berry.md")
        assertTrue(File(music, "berry.md").exists())
        assertFalse(File(downloadDir, "berry.md").exists())
        // apple.txt was copied, not cut, so it is still in Download.
        assertTrue(File(downloadDir, "apple.txt").exists())

        longPress("song.mp3")
        click("copy_button")
        click("clear_clipboard_button")
        compose.onNodeWithTag("paste_button").assertDoesNotExist()
    }

    @Test
    fun newFolderAndExistingNameRefused() {
        start()
        click("new_folder_button")
        typeName("Projects")
        compose.awaitTag("file_item_Projects")
        assertTrue(File(downloadDir, "Projects").isDirectory)
        click("new_folder_button")
        // Music already exists, so creating it fails and a toast is expected.
        typeName("Music")
        awaitToast("Gagal membuat folder")
        // the message is shown once, then consumed
        compose.waitUntil(10_000) { state.toastMessage == null }
    }

    @Test
    fun renameFromTheFileDialog() {
        start()
        // A tap on a file opens its action dialog, from which it is renamed.
        click("file_item_berry.md")
        click("file_action_rename")
        typeName("blue.md")
        compose.awaitTag("file_item_blue.md")
        assertEquals("b", File(downloadDir, "blue.md").readText())
        assertFalse(File(downloadDir, "berry.md").exists())
        // a folder, which opens on tap, is renamed from the selection bar
        longPress("Music")
        // The selection bar may need scrolling to reach this button.
        compose.onNodeWithTag("rename_selected_button").performScrollTo().performClick()
        typeName("Songs")
        compose.awaitTag("file_item_Songs")
        assertTrue(File(downloadDir, "Songs/song.mp3").exists())
    }

    @Test
    fun deleteSelectionAndOneItem() {
        start()
        longPress("cherry.bin")
        // In selection mode a tap on a folder adds it instead of opening it, so both are deleted,
        // and Music goes with its contents.
        click("file_item_Music")
        compose.onNodeWithTag("delete_button").performScrollTo().performClick()
        click("confirm_delete_button")
        awaitNoTag("file_item_Music")
        assertFalse(File(downloadDir, "cherry.bin").exists() || music.exists())
        click("file_item_delta.csv")
        click("file_action_delete")
        click("confirm_delete_button")
        awaitNoTag("file_item_delta.csv")
        assertFalse(File(downloadDir, "delta.csv").exists())
        // Only two visible files remain; .secret is still hidden.
        assertEquals(listOf("apple.txt", "berry.md"), listed())
    }

    @Test
    fun propertiesShowSizeAndDigests() {
        start()
        click("file_item_apple.txt")
        click("file_action_properties")
        compose.awaitTag("properties_dialog")
        // apple.txt holds "hello", 5 bytes, so the dialog must show that size and the CRC32, MD5
        // and SHA-256 of those bytes.
        listOf(
            "Isi: 1 file, 0 folder", "Ukuran: ${formatBytes(5)} (5 B)", "CRC32: 3610A686",
            "MD5: 5d41402abc4b2a76b9719d911017c592",
            "SHA-256: 2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Tutup").performClick()
        // a folder counts every nested file and folder, without digests
        File(music, "live").mkdirs()
        // Music now holds song.mp3 (2 bytes) and live/a.mp3 (1 byte) inside the folder live. That
        // gives 2 files, 1 folder and 3 B, and a folder shows a dash for CRC32.
        File(music, "live/a.mp3").writeText("x")
        longPress("Music")
        compose.onNodeWithTag("properties_selected_button").performScrollTo().performClick()
        compose.awaitText("Isi: 2 file, 1 folder")
        listOf("Ukuran: 3 B (3 B)", "CRC32: —").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    @Config(application = SdCardApplication::class)
    fun openInAnotherAppThroughTheFileProvider() {
        // The file sits at the root of the second volume, which the SD Card 1 bookmark opens. It
        // is 6 bytes long.
        File(SdCardApplication.volume, "route.txt").writeText("via SD")
        start()
        // a file in Download and one on the SD card open alike
        for ((bookmark, name, size) in listOf(Triple("Download", "apple.txt", 5L), Triple("SD Card 1", "route.txt", 6L))) {
            // the bookmark row composes only the chips it shows
            compose.onNode(hasScrollAction() and hasAnyChild(hasTestTag("bookmark_Download"))).performScrollToNode(hasTestTag("bookmark_$bookmark"))
            click("bookmark_$bookmark")
            compose.awaitTag("file_item_$name")
            click("file_item_$name")
            click("file_action_open")
            // nextStartedActivity takes the intent the activity passed to startActivity, so no
            // other app is needed.
            val intent = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content", intent.data!!.scheme)
            assertEquals("com.example.fileprovider", intent.data!!.authority)
            assertEquals("text/plain", intent.type)
            // the URI resolves to the file: its name and size, through the app's FileProvider
            compose.activity.contentResolver.query(intent.data!!, null, null, null, null)!!.use {
                it.moveToFirst()
                assertEquals(name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                assertEquals(size, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }
        }
    }

    @Test
    fun importPickedFolderCopiesItAndOpensTheCopy() {
        // The picked folder lives in a fresh temp dir, so TreeProvider's root holds only Picked
        // and, later, Online.
        val picked = RuntimeEnvironment.getTempDirectory().create("saf").toFile().resolve("Picked")
        File(picked, "sub").mkdirs()
        File(picked, "one.txt").writeText("1")
        File(picked, "sub/two.txt").writeText("22")
        // The provider reads root through its companion, so root must be set before the provider
        // is registered.
        TreeProvider.root = picked.parentFile!!
        // Registers TreeProvider under the authority test.tree, which the tree URIs below use.
        Robolectric.setupContentProvider(TreeProvider::class.java, "test.tree")
        val tree = DocumentsContract.buildTreeDocumentUri("test.tree", "Picked")
        // File contents come from registered streams: closing a provider's ParcelFileDescriptor
        // needs java.io opened to Robolectric, which this JVM's argLine does not do.
        for (name in listOf("one.txt", "sub/two.txt")) {
            // Only these two documents get streams, so any other document cannot be opened.
            shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(
                DocumentsContract.buildDocumentUriUsingTree(tree, "Picked/$name")) { File(picked, name).inputStream() }
        }
        // Answers the activity's document-tree request as the system picker would: it checks the
        // request, then delivers RESULT_OK with the tree on the UI thread.
        fun pick(tree: Uri) {
            click("import_folder_button")
            val request = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            compose.runOnUiThread {
                shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
            }
        }
        start()
        pick(tree)
        // The import copies into Download under the picked folder's name and then opens the copy.
        val copy = File(downloadDir, "Picked")
        awaitPath(copy)
        compose.awaitTag("file_item_one.txt")
        assertEquals("1", File(copy, "one.txt").readText())
        assertEquals("22", File(copy, "sub/two.txt").readText())
        // A document that the provider cannot open, such as a virtual one, ends the import with a message.
        File(picked.parentFile, "Online/sheet.gsheet").apply { parentFile!!.mkdirs() }.writeText("")
        // sheet.gsheet has no registered stream, so reading it fails and the import ends with the
        // toast awaited below.
        pick(DocumentsContract.buildTreeDocumentUri("test.tree", "Online"))
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Gagal mengimpor folder") }
    }

    @Test
    fun permissionBannerOpensTheSettingAndFollowsTheGrantOnResume() {
        start()
        compose.onNodeWithTag("permission_banner").assertDoesNotExist()
        // Sets the all-files-access app op, then moves the activity to STARTED and back to
        // RESUMED, so its resume handling checks the permission again.
        fun allFilesAccess(mode: Int) {
            val app = compose.activity.application
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        }
        // MODE_IGNORED denies the access, so the banner appears.
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        compose.awaitTag("permission_banner")
        compose.onNodeWithText(compose.activity.getString(R.string.permission_banner_title)).assertExists()
        click("grant_access_button")
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        // The settings intent targets this package through a package: URI.
        assertEquals("package:com.example", intent.dataString)
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        awaitNoTag("permission_banner")
    }

    /** Robolectric's Context has one storage volume: this Application adds a second, an SD card. */
    class SdCardApplication : Application() {
        /**
         * Each read returns the same sdcard1 temp folder, creating it on first use.
         */
        companion object { val volume: File get() = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard1").toFile() }
        /**
         * The added entry lies in Android/data/<package>/files under the volume, the usual layout
         * of an app's external files dir, so the volume root sits four levels up.
         */
        override fun getExternalFilesDirs(type: String?) = super.getExternalFilesDirs(type) + File(volume, "Android/data/$packageName/files")
    }

    /** A minimal documents tree: document ids are paths below [root]; queries only. */
    class TreeProvider : ContentProvider() {
        /**
         * Set by the test before the provider is registered; every document id is resolved against
         * it.
         */
        companion object { lateinit var root: File }
        override fun onCreate() = true
        /**
         * getDocumentId takes the document id from the URI, which here is a path relative to root.
         */
        private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))
        /**
         * Without a projection only the id column is returned, and columns not handled below get
         * null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
                val f = file(uri)
                // URIs ending in children list the folder's entries, which fails if the document
                // is not a directory; any other URI describes the document itself.
                for (doc in if (uri.lastPathSegment == "children") f.listFiles()!!.toList() else listOf(f)) {
                    addRow(columnNames.map {
                        when (it) {
                            // Ids are paths relative to root, so Picked/sub/two.txt names a file
                            // two levels down.
                            Document.COLUMN_DOCUMENT_ID -> doc.relativeTo(root).path
                            Document.COLUMN_DISPLAY_NAME -> doc.name
                            // Every document that is not a folder is reported as text/plain.
                            Document.COLUMN_MIME_TYPE -> if (doc.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                            else -> null
                        }
                    })
                }
            }
        /**
         * The rest of the provider does nothing: it gives no type and ignores inserts, deletes and
         * updates.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
