package com.example

import android.os.Environment
import org.robolectric.shadows.ShadowEnvironment
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import java.io.File

/** Robolectric's device storage: the Download folder the app opens at start. */
val downloadDir: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

/**
 * Runs before the activity starts: clears the static AndroidViewModelFactory (it would keep the
 * previous test's Application) and lets the test write its files first.
 */
fun beforeActivity(setup: () -> Unit = {}): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // A device has its primary volume mounted; Robolectric starts with none.
            ShadowEnvironment.addExternalDir("primary")
            downloadDir.mkdirs()
            setup()
            base.evaluate()
        }
    }
}

/** Waits for the IO work of the view model until a node with the tag or text shows. */
fun ComposeTestRule.awaitTag(tag: String) = waitUntil(10_000) { nodeCount(this, hasTestTag(tag)) > 0 }
fun ComposeTestRule.awaitText(text: String) = waitUntil(10_000) { nodeCount(this, hasText(text)) > 0 }
fun ComposeTestRule.awaitGone(text: String) = waitUntil(10_000) { nodeCount(this, hasText(text)) == 0 }

private fun nodeCount(provider: SemanticsNodeInteractionsProvider, matcher: androidx.compose.ui.test.SemanticsMatcher) =
    provider.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size
