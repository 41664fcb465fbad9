/*
 * The main screen as MainActivity starts it: the introduction on first launch and after
 * Settings › "Show introduction", Your files over the Downloads stand-in (its favourite star drawn
 * apart on and off), and the Settings section's licence notices.
 */
package com.zendaza.nativeapp

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zendaza.host.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Drives MainActivity through a Compose test rule under Robolectric. It covers the introduction
 * shown on first launch and again on request, Your files over files published with LocalMedia into
 * a Downloads folder that Phone installs, and the licence notices in Settings. Effects outside the
 * screen are checked through Robolectric's record of started activities and through the folder on
 * disk. The favourite star's colour is checked by drawing the window into a bitmap.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folders = TemporaryFolder()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // The library is read on another thread and handed back through the main looper.
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test fun introductionShowsOnFirstLaunchOnlyAndAgainFromSettings() {
        rule.onNodeWithText("Get started").assertExists()
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Settings").assertExists()
        // Recreating the activity keeps the choice made by Skip, so the introduction does not come
        // back.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Skip").assertDoesNotExist()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Show introduction").performClick()
        rule.onNodeWithText("Get started").performClick()
        // Get started in an introduction reopened from Settings returns to Settings.
        rule.onNodeWithText("Show introduction").assertExists()
    }

    /** The colour drawn at the middle of the favourite star. */
    private fun star(): Int {
        val middle = rule.onNodeWithContentDescription("Favorite").fetchSemanticsNode().boundsInWindow.center
        val window = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The window is drawn once the UI is idle, so the bitmap holds the frame after the last
        // change.
        rule.runOnIdle { window.draw(Canvas(bitmap)) }
        return bitmap.getPixel(middle.x.toInt(), middle.y.toInt())
    }

    /**
     * Native graphics mode draws real pixels, which star needs.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun yourFilesListsSearchesFiltersOpensAndDeletes() {
        val downloads = folders.newFolder("Downloads")
        val app = rule.activity.application
        Phone.install(app, folders.newFolder("picked"), downloads)
        val media = LocalMedia(app, folders.root)
        // Each file holds its own name as text and is published under its MIME type.
        listOf("Beach clip.mp4" to "video/mp4", "Song.wav" to "audio/x-wav").forEach { (name, mime) ->
            media.publish(Prepared(File(folders.root, name).apply { writeText(name) }, name, mime))
        }
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Your files").performClick()
        until { shows("Beach clip.mp4") && shows("Song.wav") }
        rule.onNodeWithText("Search filenames").performTextReplacement("BEACH")
        rule.onNodeWithText("Song.wav").assertDoesNotExist()
        // A file that is not yet a favourite has its star in the line colour; after the tap it
        // turns to ink.
        assertEquals(ThemeColor.line.toArgb(), star())
        rule.onNodeWithContentDescription("Favorite").performClick()
        until { star() == ThemeColor.ink.toArgb() }
        rule.onNodeWithText("Search filenames").performTextReplacement("")
        // The favourites filter keeps only the starred clip.
        rule.onNodeWithText("Favorites").performClick()
        until { !shows("Song.wav") }
        rule.onNodeWithText("Open").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/mp4", opened.action to opened.type)
        // The open intent grants read access to the file's URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        rule.onNodeWithText("Share").performClick()
        // Share starts a chooser, and the intent it wraps streams the same URI that Open viewed.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(opened.data, shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        rule.onNodeWithText("Open Downloads").performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete this file?").assertExists()
        rule.onNodeWithText("Delete file").performClick()
        until { !shows("Beach clip.mp4") }
        // Tapping Favorites again turns the filter off, so the remaining file shows, and on disk
        // only Song.wav is left.
        rule.onNodeWithText("Favorites").performClick()
        until { shows("Song.wav") }
        assertEquals(listOf("Song.wav"), downloads.list()!!.toList())
    }

    @Test fun settingsShowsTheOpenSourceLicenses() {
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Open-source licenses").performClick()
        rule.onNodeWithText("Apache License 2.0", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Apache License 2.0", substring = true).assertDoesNotExist()
    }
}
