/*
 * Robolectric UI tests for MainActivity, run on a fixed screen size and density. The rule order
 * matters: the order-0 rule writes the Download-folder files before the order-1 Compose rule
 * launches the activity. The first test waits for the folder listing and checks that the seeded
 * entries are shown and that the report file is gone from disk. It then saves a PNG screenshot.
 * The second test checks that every field in R resolves to a resource with a matching type and
 * entry name.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode gives real rendering for the screenshot, and the qualifiers fix its size,
 * for example 411dp × 3 = 1233 px wide at xxhdpi.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    /**
     * Order 0 wraps order 1, so the files exist before the activity starts.
     */
    @get:Rule(order = 0)
    val files = beforeActivity {
        File(downloadDir, "Alpha_Report_2026.txt").writeText("legacy demo")
        // The file is empty, so a zero-byte entry must still be listed.
        File(downloadDir, "holiday.zip").writeBytes(ByteArray(0))
        File(downloadDir, "notes.txt").writeText("hello")
        File(downloadDir, "Music").mkdirs()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startListsDownloadFolderAndSavesScreenshot() {
        // The listing arrives asynchronously, so the wait is bounded at 10 seconds.
        compose.awaitTag("file_item_notes.txt")
        compose.onNodeWithTag("file_item_Music").assertIsDisplayed()
        compose.onNodeWithTag("file_item_holiday.zip").assertIsDisplayed()
        // the legacy demo file is removed before the first listing
        compose.onNodeWithTag("file_item_Alpha_Report_2026.txt").assertDoesNotExist()
        check(!File(downloadDir, "Alpha_Report_2026.txt").exists())

        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream throws if the target
        // folder is missing.
        File("target/powerz-main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun handWrittenIdsMatchResourceTable() {
        val res = compose.activity.resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // R fields are static, so the receiver is null.
                val id = field.getInt(null)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                // Dots in entry names become underscores in field names, for example
                // Theme.MyApplication becomes Theme_MyApplication.
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            }
        }
        assertEquals(R.style.Theme_MyApplication, compose.activity.applicationInfo.theme)
        assertEquals("com.example:id/view_tree_lifecycle_owner", res.getResourceName(androidx.lifecycle.runtime.`R$id`.view_tree_lifecycle_owner))
        assertNotNull(ResourcesCompat.getFont(compose.activity, R.font.jetbrains_mono))
    }
}
