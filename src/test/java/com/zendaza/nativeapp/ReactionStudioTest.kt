/*
 * Reaction Studio: the screen run with the phone stand-ins (picker, media parsers) from choosing
 * both videos (and a cancelled camera permission request) to the export's failure, then
 * ReactionModel's rules (settings changes, prepare's checks before the export, a rejected
 * recording) and the placement rules of ReactionLayout.
 */
package com.zendaza.nativeapp

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.zendaza.host.Phone
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactionStudioTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val picked = File(app.filesDir, "picked")

    @Before fun phone() {
        picked.mkdirs()
        File(picked, "original.mp4").writeBytes(movie(12_000, 1920, 1080, sound = true))
        File(picked, "reaction.mp4").writeBytes(movie(8_000, 720, 1280, sound = true))
        Phone.install(app, picked, File(app.filesDir, "downloads"))
    }

    @Test fun choosesBothVideosAndTheExportFailureReachesTheMessage() {
        rule.runOnUiThread { rule.activity.setContent { ReactionStudio {} } }
        for ((button, file) in listOf("Choose original video" to "original.mp4", "Choose reaction video" to "reaction.mp4")) {
            rule.onNodeWithText(button).performClick()
            Phone.systemRequests(rule.activity)
            Phone.answerPicker(listOf(file))
            rule.waitUntil(20_000) { rule.onAllNodes(hasText(file, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.onNodeWithText("original.mp4 · 12.0 s").assertExists()
        // A cancelled permission request answers with no entries, which is no grant.
        rule.onNodeWithText("Record reaction").performSemanticsAction(SemanticsActions.OnClick)
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("Allow the camera and microphone in system settings to record.").assertExists()
        rule.onNodeWithContentDescription("Camera preview").assertDoesNotExist()
        rule.onNodeWithText("Original: 0.0 s to 12.0 s").assertExists()
        rule.onNodeWithText("Reaction: 0.0 s to 8.0 s").assertExists()
        // The placeholder column does not scroll, so the button is pressed through its action.
        rule.onNodeWithText("Prepare reaction").performSemanticsAction(SemanticsActions.OnClick)
        // Video rendering is past the export stand-in: it fails through onError.
        val failed = "The reaction could not be prepared. Try a shorter clip or a different video."
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(failed)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Remove reaction").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Prepare reaction").assertDoesNotExist()
    }

    @Test fun prepareChecksTheKeptLengthAndSettingsChangesClearTheResult() {
        val model = ReactionModel(app)
        model.prepare()
        assertNull(model.message)
        model.stage(Phone.pick("original.mp4").single(), take = false)
        settle(model)
        model.stage(Phone.pick("reaction.mp4").single(), take = true)
        settle(model)
        assertEquals(ReactionSettings(originalEndMs = 12_000, reactionEndMs = 8_000), model.settings)

        val short = "Keep at least one tenth of a second in the finished clip."
        model.set(model.settings.copy(originalStartMs = 5_000, originalEndMs = 5_099))
        model.prepare()
        settle(model)
        assertEquals(short, model.message)
        // Without the whole original the shorter of the two parts counts.
        model.set(model.settings.copy(originalEndMs = 9_000, keepOriginal = false, reactionStartMs = 7_950))
        model.prepare()
        settle(model)
        assertEquals(short, model.message)
        // Equal settings keep the result; a real change discards it.
        model.set(model.settings.copy())
        assertEquals(short, model.message)
        model.set(model.settings.copy(caption = "Wait for it"))
        assertNull(model.message)
        assertNull(model.prepared)

        // A recording needs both picture and sound; a rejected one is deleted.
        val silent = model.recordingFile().apply { writeBytes(movie(3_000, 640, 480, sound = false)) }
        model.attach(silent)
        settle(model)
        assertEquals("The recording needs picture and microphone sound.", model.message)
        assertFalse(silent.exists())
        model.removeTake()
        assertNull(model.reaction)
        assertEquals(0L, model.settings.reactionEndMs)
    }

    @Test fun placementMapsPositionsOntoTheFreeSpace() {
        // The overlay's width is capped so its height fits: scale .8 of 1000 would be 800 wide.
        val corner = ReactionSettings(x = 1f, y = 1f, overlayScale = .8f).inset(1000f, 500f, 1f)
        assertEquals(ReactionInset(500f, 0f, 500f, 500f), corner)
        assertEquals(ReactionInset(0f, 400f, 200f, 100f), ReactionSettings(x = -1f, y = -1f, overlayScale = .2f).inset(1000f, 500f, 2f))
        // Fit shows the whole source, fill covers the canvas; zoom and pan move it from there.
        assertEquals(ReactionInset(0f, 437.5f, 720f, 405f), ReactionSettings().originalFrame(720f, 1280f, 1920f, 1080f))
        val filled = ReactionSettings(fill = true, originalZoom = 2f, originalX = 1f, originalY = 1f).originalFrame(720f, 1280f, 1920f, 1080f)
        assertEquals(2560f, filled.height)
        assertEquals(720f - filled.width, filled.left, .01f)
        assertEquals(0f, filled.top, .01f)
    }

    /** Runs the main looper until the model's background work has ended. */
    private fun settle(model: ReactionModel) {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (model.busy)
    }

    /** A small MP4 (ftyp, moov with one video trak and maybe one sound trak) as the stand-in reads it. */
    private fun movie(durationMs: Int, width: Int, height: Int, sound: Boolean): ByteArray {
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        }
        fun trak(handler: String, entry: ByteArray) = box(
            "trak",
            box(
                "mdia",
                box("mdhd", ByteBuffer.allocate(24).putInt(12, 1000).putInt(16, durationMs).array()),
                box("hdlr", ByteArray(24).also { handler.toByteArray().copyInto(it, 8) }),
                box("minf", box("stbl", box("stsd", ByteBuffer.allocate(8).putInt(4, 1).array(), entry))),
            ),
        )
        val picture = trak("vide", box("avc1", ByteBuffer.allocate(78).putShort(24, width.toShort()).putShort(26, height.toShort()).array()))
        val tracks = if (sound) picture + trak("soun", box("mp4a", ByteBuffer.allocate(28).putShort(16, 2).putInt(24, 48_000 shl 16).array())) else picture
        return box("ftyp", "isom".toByteArray(), ByteArray(4)) + box("moov", tracks)
    }
}
