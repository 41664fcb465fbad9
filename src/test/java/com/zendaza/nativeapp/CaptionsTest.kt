/*
 * The three caption tools on files the test writes into the picker stand-in's folder: Edit through
 * NativeCaptionsScreen and its picker, Sync and Convert through CaptionEditorModel with the URI the
 * picker gives; each saves to the Downloads stand-in, whose file is read back.
 */
package com.zendaza.nativeapp

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zendaza.host.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The h2000dp qualifier gives a 2000dp tall screen for the node lookups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CaptionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folders = TemporaryFolder()
    private lateinit var picked: File
    private lateinit var downloads: File
    private val srt = "1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nBye\r\n"

    /**
     * Runs before each test, so each test gets new folders; the files written into picked are the
     * names that pick and answerPicker choose later.
     */
    @Before fun phone() {
        picked = folders.newFolder("picked")
        downloads = folders.newFolder("Downloads")
        Phone.install(rule.activity.application, picked, downloads)
        // The SRT copy starts with a byte-order mark on top of its CRLF endings.
        File(picked, "talk.srt").writeText("\uFEFF$srt")
        File(picked, "talk.vtt").writeText("WEBVTT\n\nintro\n00:00:01.000 --> 00:00:02.000 align:start\nHello\n\nNOTE timed by hand\n")
    }

    private fun model() = CaptionEditorModel(rule.activity.application)
    /**
     * Idles the main looper and sleeps 10 ms up to 500 times until busy clears, then throws
     * IllegalStateException if it is still set; it returns the model so calls can chain.
     */
    private fun CaptionEditorModel.done() = apply {
        repeat(500) { if (busy) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        check(!busy)
    }
    private fun saved(name: String) = File(downloads, name).readText()

    @Test fun editAddsRemovesAndRewritesCaptionsOnTheScreen() {
        rule.runOnUiThread { rule.activity.setContent { NativeCaptionsScreen(CaptionMode.Edit) {} } }
        rule.onNodeWithText("Choose subtitle file").performClick()
        Phone.systemRequests(rule.activity)
        Phone.answerPicker(listOf("talk.srt"))
        rule.waitUntil(20_000) { rule.onAllNodesWithText("2 captions loaded.").fetchSemanticsNodes().isNotEmpty() }
        // Clicking the text selects that caption, so Remove drops "Bye" and leaves one.
        rule.onNodeWithText("Bye").performClick()
        rule.onNodeWithText("Remove caption").performClick()
        rule.onNodeWithText("Captions (1)").assertExists()
        rule.onNodeWithText("Add caption").performClick()
        rule.onNodeWithText("Caption 2").performTextReplacement("Later")
        // The added caption runs from 2000 to 4000 ms.
        rule.onNodeWithText("2  00:00:02,000 --> 00:00:04,000").assertExists()
        rule.onNodeWithText("Save").performClick()
        // The file appears in Downloads when its entry is made, before it is written.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Saved to Downloads.").fetchSemanticsNodes().isNotEmpty() }
        // The saved file uses plain LF endings, has no byte-order mark, and its name adds
        // "-edited" to the source name.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:02,000 --> 00:00:04,000\nLater\n", saved("talk-edited.srt"))
    }

    @Test fun syncStretchesThenShiftsAndRefusesUnreadableFields() {
        val model = model()
        model.choose(Phone.pick("talk.vtt").single())
        model.done()
        model.stretch = "abc"
        model.save(CaptionMode.Sync)
        // A stretch that is not a whole number is refused before anything is written.
        assertEquals("Enter a whole number for the timing stretch.", model.done().message)
        model.shift = "1,5"; model.stretch = "200"
        model.save(CaptionMode.Sync)
        assertEquals("Saved to Downloads.", model.done().message)
        // Shift "1,5" is 1500 ms and stretch 200 doubles times: 1000 × 2 + 1500 = 3500 and 2000 ×
        // 2 + 1500 = 5500. The note from after the cue is written before it.
        assertEquals("WEBVTT\n\nNOTE timed by hand\n\nintro\n00:00:03.500 --> 00:00:05.500 align:start\nHello\n", saved("talk-edited.vtt"))
    }

    @Test fun convertWritesTextAndRefusesLargeOrNonUtf8Files() {
        // 1,048,577 bytes is one byte over 1,048,576, so it is refused as too large.
        File(picked, "big.srt").writeBytes(ByteArray(1_048_577) { 'a'.code.toByte() })
        // In ISO-8859-1 "é" is a single byte that is not valid UTF-8.
        File(picked, "latin.srt").writeBytes(srt.replace("Bye", "Café").toByteArray(Charsets.ISO_8859_1))
        val model = model()
        model.choose(Phone.pick("big.srt").single())
        assertEquals("Choose an SRT or VTT file up to 1 MB.", model.done().message)
        model.choose(Phone.pick("latin.srt").single())
        assertEquals("Save your subtitles as UTF-8 before opening them.", model.done().message)
        // A valid file is still accepted after the two refusals.
        model.choose(Phone.pick("talk.srt").single())
        model.done().format = CaptionFormat.TXT
        // Outside Sync the shift is not applied.
        model.shift = "5"
        model.save(CaptionMode.Convert)
        model.done()
        // TXT keeps only the caption texts, separated by a blank line, and the times are
        // unchanged.
        assertEquals("Hello\n\nBye\n", saved("talk-edited.txt"))
    }
}
