/*
 * Drives MainActivity under Robolectric through the Tools screen, with Phone standing in for the
 * system file picker and Downloads, both backed by temporary folders. Each test starts on the tool
 * search list, then reaches a tool either by typing a query and tapping a result, or by calling
 * close and select on the activity's EditorModel directly. Results are checked through the texts
 * on screen, the files written into downloads, and the intents Phone reports from systemRequests.
 * In every picker flow the order is fixed: tap "Choose file", read the system requests, then
 * answer the picker with names of files placed in picked beforehand.
 */
package com.zendaza.nativeapp

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.zendaza.host.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Job 7 and tools of job 8, from the start: MainActivity with the host's picker and Downloads (a
 * picture tool, the options the export reads, back while recording a voice).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsScreenTest {
    /**
     * TemporaryFolder gives each test its own empty picked and downloads folders, so files saved
     * by one test never show up in another.
     */
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var picked: File
    private lateinit var downloads: File

    @Before fun setUp() {
        picked = folder.newFolder("picked")
        downloads = folder.newFolder("downloads")
        Phone.install(rule.activity.application, picked, downloads)
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Tools").performClick()
    }

    /**
     * Counting matching nodes returns false when there are none, where an assertion on
     * onNodeWithText would throw; this lets checks combine presence and absence with && and !.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil polls for up to 20 000 ms and fails the test with a timeout if the text never
     * appears.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    private fun tap(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun searchOpenAPictureToolPrepareSaveAndLeave() {
        picture(File(picked, "photo.png"), 400, 200)
        // None of the texts kept below contains this upper-case query, so these assertions check
        // that search matches on more than the visible titles and keeps the "Pictures" heading.
        rule.onNodeWithText("Search tools").performTextInput("PROPORTIONS")
        assertTrue(shown("Change picture size") && shown("Change video size") && shown("Pictures"))
        assertTrue(!shown("Make a video smaller") && !shown("Crop a picture"))
        rule.onNodeWithText("Change picture size").performClick()
        tap("Choose file")
        Phone.systemRequests(rule.activity)
        Phone.answerPicker(listOf("photo.png"))
        waitFor("photo.png")
        tap("Prepare")
        waitFor("Ready to save")
        assertTrue(shown("photo-resized.png"))
        // Prepared files unsaved: Back asks first.
        tap("Back")
        assertTrue(shown("Leave this edit?") && shown("Save your prepared files first if you want to keep them."))
        rule.onNodeWithText("Keep editing").performClick()
        tap("Save")
        waitFor("Saved to Downloads")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(downloads, "photo-resized.png").path, bounds)
        // inJustDecodeBounds reads only the size and MIME type. The expected 200x100 is half of
        // the 400x200 picture made at the start, which keeps the 2:1 proportion.
        assertEquals("200x100 image/png", "${bounds.outWidth}x${bounds.outHeight} ${bounds.outMimeType}")
        tap("Open")
        val opened = Phone.systemRequests(rule.activity).single()
        // single() fails unless tapping Open produced exactly one system request: a view intent
        // carrying the saved file's type.
        assertEquals(listOf(Intent.ACTION_VIEW, "image/png"), listOf(opened.action, opened.type))
        // Prepared again and left anyway: the dialog's "Leave edit" closes the editor.
        tap("Prepare")
        waitFor("Ready to save")
        tap("Back")
        rule.onNodeWithText("Leave edit").performClick()
        waitFor("Search tools")
        // A null tool on the shared EditorModel means "Leave edit" really closed the editor, not
        // just the dialog.
        assertEquals(null, ViewModelProvider(rule.activity)[EditorModel::class.java].tool)
    }

    @Test fun optionsTheExportReadsAreOfferedForTheirTools() {
        wav(File(picked, "tone.wav"), 1f)
        rule.onNodeWithText("Search tools").performTextInput("voice")
        rule.onNodeWithText("Change voice or speed of audio").performClick()
        tap("Choose file")
        Phone.systemRequests(rule.activity)
        Phone.answerPicker(listOf("tone.wav"))
        waitFor("Pitch: +0 semitones")
        // The taps come in pairs: each opens a menu by its current label and then picks a value.
        // The result is speed 1.0× and pitch +12 semitones, so only the pitch changes.
        for (choice in listOf("Speed: 1.5×", "1.0×", "Pitch: +0 semitones", "+12 semitones")) tap(choice)
        tap("Prepare")
        waitFor("Ready to save")
        tap("Save")
        waitFor("Saved to Downloads")
        // An octave up at the same speed: the 440 Hz tone comes back at 880 Hz, as long as before.
        val saved = File(downloads, "tone-adjusted.m4a")
        assertEquals(1_000f, measure(saved).first.toFloat(), 10f)
        // chunk.short reads 16-bit samples. An upward crossing is counted when the previous sample
        // is negative and the current one is not, which happens once per cycle; one second at 880
        // Hz gives about 880. last is kept across chunks so a crossing at a chunk boundary still
        // counts.
        var crossings = 0
        var last = 0
        AudioDecode.pcm(saved) { _, chunk ->
            while (chunk.remaining() >= 2) { val sample = chunk.short.toInt(); if (last < 0 && sample >= 0) crossings++; last = sample }
        }
        assertEquals(880f, crossings.toFloat(), 10f)
        // The compression preset that estimatedVideoBitrate reads.
        val model = ViewModelProvider(rule.activity)[EditorModel::class.java]
        mp4(File(picked, "clip.mp4"), 4_000)
        // runOnIdle calls the model on the main thread. close comes first so the voice tool from
        // above is cleared before COMPRESS is selected.
        rule.runOnIdle { model.close(); model.select(Tool.COMPRESS); model.load(Phone.pick("clip.mp4")) }
        waitFor("Bitrate: 2.5 Mbps")
        tap("Bitrate: 2.5 Mbps")
        tap("1.2 Mbps")
        // The "1.2 Mbps" choice is stored in bits per second, 1 200 000.
        assertEquals(1_200_000, model.options.bitrate)
    }

    @Test fun backWhileRecordingKeepsRecordingAndBackWhenIdleLeaves() {
        rule.onNodeWithText("Search tools").performTextInput("record")
        rule.onNodeWithText("Record your voice").performClick()
        tap("Start recording")
        Phone.systemRequests(rule.activity)
        waitFor("Stop recording")
        // While recording, back must show the warning and keep the Stop button rather than leave.
        // After stopping, the same back press at 126 returns to the search list.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(shown("Stop recording before leaving this tool.") && shown("Stop recording"))
        tap("Stop recording")
        waitFor("Recording ready")
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Search tools")
    }

    @Test fun reactionStudioOpensFromToolsAndBackReturns() {
        tap("Reaction Studio")
        waitFor("Choose original video")
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Search tools")
    }

    @Test fun everyToolOpensItsScreen() {
        val model = ViewModelProvider(rule.activity)[EditorModel::class.java]
        // REACTION is left out because it opens a separate studio, which
        // reactionStudioOpensFromToolsAndBackReturns covers.
        for (tool in Tool.entries - Tool.REACTION) {
            rule.runOnIdle { model.close(); model.select(tool) }
            // The recorder and the three caption tools show a heading that differs from
            // tool.title, so those headings are listed here.
            val title = when (tool) {
                Tool.AUDIO_RECORD -> "Record your voice"
                Tool.CAPTION_EDIT -> CaptionMode.Edit.title
                Tool.CAPTION_SYNC -> CaptionMode.Sync.title
                Tool.CAPTION_CONVERT -> CaptionMode.Convert.title
                else -> tool.title
            }
            rule.waitForIdle()
            // The tool's name is the failure message, so a failing run names the tool whose screen
            // did not open.
            assertTrue(tool.name, shown(title))
        }
        rule.runOnIdle { model.close() }
        assertTrue(shown("Search tools") && shown("Make a video smaller"))
    }
}
