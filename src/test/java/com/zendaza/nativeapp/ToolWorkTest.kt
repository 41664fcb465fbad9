/*
 * Runs each tool end to end on files served by Phone's picker and checks either the saved output
 * or the message a rule returns. The run helper drives EditorModel in the editor's order,
 * following each step with settle so the background work ends before the next call; saved then
 * copies a result out of Downloads through the content resolver, and measure or BitmapFactory
 * reads it back. One model serves every run in a test, so run closes and reselects it first.
 * Several tests build inputs by launching ffmpeg as a process and assert its exit code of 0 before
 * using them.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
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
 * Each tool through EditorModel as the editor drives it: picked content URIs → load → adjust →
 * prepare → save to Downloads, then the saved file is read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolWorkTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var picked: File
    private lateinit var model: EditorModel

    @Before fun setUp() {
        picked = folder.newFolder("picked")
        Phone.install(app, picked, folder.newFolder("downloads"))
        model = EditorModel(app)
    }

    /** Runs one tool on the named picked files and returns the message; saves what it prepared. */
    private fun run(tool: Tool, vararg names: String, options: (Options) -> Options = { it }, range: ClosedFloatingPointRange<Float>? = null): String? {
        model.close(); model.select(tool)
        model.load(Phone.pick(*names)); model.settle()
        // A refused load leaves no source, and its message is what the run returns.
        if (model.source == null) return model.message
        // load above received every name; for REPLACE_AUDIO the second pick is also added as the
        // replacement sound once the video is loaded.
        if (tool == Tool.REPLACE_AUDIO && names.size > 1) { model.addReplacementSound(Phone.pick(names[1]).single()); model.settle() }
        // The option lambda receives the defaults set by loading, so a case changes only the
        // fields it names and keeps values such as the split length chosen on load.
        model.adjust(options(model.options))
        range?.let(model::timing)
        model.prepare(); model.settle()
        val message = model.message
        // The prepare message is taken before saving, because save replaces it with one starting
        // "Saved".
        if (model.prepared.isNotEmpty()) { model.save(); model.settle(); assertEquals("Saved", model.message?.take(5)) }
        return message
    }

    /** The saved file of that display name, copied out of Downloads. */
    private fun saved(name: String): File {
        // first throws NoSuchElementException when nothing was saved under that display name.
        val entry = model.saves.first { it.saved.name == name }.saved
        // The saved entry is read through its content URI into a fresh temporary file, so readers
        // can open it by path.
        return folder.newFile().apply { app.contentResolver.openInputStream(entry.uri)!!.use { input -> outputStream().use(input::copyTo) } }
    }

    @Test fun pictureToolsSaveTheirPictures() {
        picture(File(picked, "photo.jpg"), 600, 300, android.graphics.Bitmap.CompressFormat.JPEG)
        // IMAGE at scale 50 halves 600×300 to 300×150, three carousel slides are 600 / 3 = 200 px
        // wide, and the profile, song card and poster outputs have fixed sizes not taken from the
        // input.
        val cases = listOf(
            Triple(Tool.IMAGE, { o: Options -> o.copy(scale = 50) }, listOf("photo-resized.png" to "300x150 image/png")),
            Triple(Tool.IMAGE_CONVERT, { o: Options -> o.copy(imageType = ImageType.JPEG, quality = 60) }, listOf("photo-converted.jpg" to "600x300 image/jpeg")),
            Triple(Tool.IMAGE_CROP, { o: Options -> o.copy(shape = Shape.VERTICAL) }, listOf("photo-cropped.png" to "168x300 image/png")),
            Triple(Tool.IMAGE_MARK, { o: Options -> o.copy(text = "Zen", corner = Corner.TOP_LEFT) }, listOf("photo-watermarked.png" to "600x300 image/png")),
            Triple(Tool.CAROUSEL, { o: Options -> o.copy(slides = 3) }, (1..3).map { "photo-slide-$it.png" to "200x300 image/png" }),
            Triple(Tool.PROFILE_RING, { o: Options -> o.copy(ringColor = 2, ringWidth = 12) }, listOf("photo-profile.png" to "1080x1080 image/png")),
            Triple(Tool.SONG_CARD, { o: Options -> o.copy(text = "Song", detail = "Artist", shape = Shape.VERTICAL) }, listOf("photo-song.png" to "1080x1920 image/png")),
            Triple(Tool.POSTER, { o: Options -> o.copy(text = "Headline") }, listOf("photo-poster.png" to "1080x1920 image/png")),
        )
        for ((tool, options, expected) in cases) {
            // One output reports "Ready to save", several report their count, as "3 files ready to
            // save" for the carousel.
            assertEquals(tool.name, if (expected.size == 1) "Ready to save" else "${expected.size} files ready to save", run(tool, "photo.jpg", options = options))
            for ((name, shape) in expected) {
                // inJustDecodeBounds fills width, height and MIME type without decoding the
                // pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(saved(name).path, bounds)
                assertEquals(name, shape, "${bounds.outWidth}x${bounds.outHeight} ${bounds.outMimeType}")
            }
        }
        // Text is required where the tool draws it; WebP's hidden MIME type fails the check.
        assertEquals("Enter the text to add.", run(Tool.POSTER, "photo.jpg"))
        assertEquals("The edited picture could not be verified.", run(Tool.IMAGE_CONVERT, "photo.jpg", options = { it.copy(imageType = ImageType.WEBP) }))
    }

    @Test fun pcmSoundTools() {
        // 1 s tone, 2 s silence, 1 s tone.
        wav(File(picked, "gap.wav"), 4f) { if (it in 1f..3f) 0f else 0.5f }
        // A stereo tone, 1 s at the default 8 kHz and level 0.5.
        wav(File(picked, "stereo.wav"), 1f, channels = 2)
        // With −40 dB and a 0.5 s gap, the 2 s silent middle is shortened, so the 4 s file must
        // come out between 2.0 and 2.2 s with the tone's 0.5 peak kept.
        run(Tool.AUDIO_QUIET, "gap.wav", options = { it.copy(quietDb = -40f, quietGap = 0.5f) })
        val (quietMs, quietPeak) = measure(saved("gap-shorter.wav"))
        assertTrue("$quietMs", quietMs in 2_000L..2_200L); assertEquals(0.5f, quietPeak, 0.02f)
        run(Tool.AUDIO_WAV, "stereo.wav", options = { it.copy(mono = true) })
        val mono = saved("stereo-converted.wav")
        // Rounding to the nearest 0.02 (×50, round, ÷50) absorbs small level error from mixing two
        // channels into one.
        assertEquals(1_000L to 0.5f, measure(mono).let { it.first to Math.round(it.second * 50) / 50f })
        // A 44-byte WAV header plus 8,000 frames × 1 channel × 2 bytes: the output stays 8 kHz,
        // 16-bit and mono.
        assertEquals(44 + 8_000 * 2L, mono.length())
        run(Tool.WAVEFORM, "gap.wav", options = { it.copy(shape = Shape.WIDE) })
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(saved("gap-waveform.png").path, bounds)
        // Shape WIDE gives a 960×540 PNG.
        assertEquals("960x540 image/png", "${bounds.outWidth}x${bounds.outHeight} ${bounds.outMimeType}")
    }

    @Test fun pcmSoundToolsTakeAac() {
        // 1 s tone, 2 s silence, 1 s tone, as AAC.
        wav(File(picked, "gap.wav"), 4f) { if (it in 1f..3f) 0f else 0.5f }
        // ffmpeg must be on the path; it turns the WAV into AAC in an .m4a before any tool sees
        // the file.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", File(picked, "gap.wav").path, "-c:a", "aac", File(picked, "gap.m4a").path).start().waitFor())
        run(Tool.AUDIO_WAV, "gap.m4a")
        // The tone's level away from the edges, where AAC overshoots.
        val (ms, peak) = measure(saved("gap-converted.wav"), from = 0.25f, to = 0.75f)
        // The AAC input must still decode to 4 s within 5 ms and to the 0.5 level within 0.03.
        assertEquals(4_000f, ms.toFloat(), 5f); assertEquals(0.5f, peak, 0.03f)
        run(Tool.AUDIO_QUIET, "gap.m4a", options = { it.copy(quietDb = -40f, quietGap = 0.5f) })
        assertTrue(measure(saved("gap-shorter.wav")).first in 2_000L..2_200L)
        // Normalize measures the peak through the same decoder before its export.
        run(Tool.AUDIO_PEAK, "gap.m4a", options = { it.copy(peakDb = -1f) })
        // −1 dB is 10^(−1/20) ≈ 0.891 of full scale.
        assertEquals(0.89f, measure(saved("gap-normalized.m4a")).second, 0.02f)
        // WAVEFORM also accepts AAC input.
        assertEquals("Ready to save", run(Tool.WAVEFORM, "gap.m4a"))
    }

    @Test fun media3SoundTools() {
        wav(File(picked, "tone.wav"), 2f)
        // 40 s at 2 kHz keeps the file small while lasting longer than the 30 s ringtone limit.
        wav(File(picked, "long.wav"), 40f, rate = 2_000)
        // Each check expects "Ready to save", then a saved length within 30 ms and a peak within
        // 0.03.
        fun check(tool: Tool, name: String, lengthMs: Long, peak: Float, picks: List<String> = listOf("tone.wav"), options: (Options) -> Options = { it }, range: ClosedFloatingPointRange<Float>? = null) {
            assertEquals(tool.name, "Ready to save", run(tool, *picks.toTypedArray(), options = options, range = range))
            val (ms, level) = measure(saved(name))
            assertEquals(tool.name, lengthMs.toFloat(), ms.toFloat(), 30f)
            assertEquals(tool.name, peak, level, 0.03f)
        }
        // The 0.5 to 1.5 s range keeps 1,000 ms of the 2 s tone.
        check(Tool.AUDIO, "tone-trimmed.m4a", 1_000, 0.5f, range = 0.5f..1.5f)
        // 2 s joined to 40 s gives 42 s, at level 0.5 despite the two different sample rates.
        check(Tool.AUDIO_JOIN, "tone-joined.m4a", 42_000, 0.5f, listOf("tone.wav", "long.wav"))
        check(Tool.AUDIO_COMPRESS, "tone-compressed.m4a", 2_000, 0.5f, options = { it.copy(audioBitrate = 64_000) })
        check(Tool.AUDIO_CONVERT, "tone-converted.m4a", 2_000, 0.5f)
        // Speed 2 turns 2 s into 1 s.
        check(Tool.AUDIO_SPEED, "tone-adjusted.m4a", 1_000, 0.5f, options = { it.copy(speed = 2f) })
        // Without a range the 40 s file is cut to 30 s.
        check(Tool.RINGTONE, "long-ringtone.m4a", 30_000, 0.5f, listOf("long.wav"))
        // −6.02 dB halves the amplitude, taking 0.5 to 0.25.
        check(Tool.AUDIO_VOLUME, "tone-volume.m4a", 2_000, 0.25f, options = { it.copy(gainDb = -6.02f) })
        check(Tool.AUDIO_PEAK, "tone-normalized.m4a", 2_000, 0.89f, options = { it.copy(peakDb = -1f) })
        check(Tool.AUDIO_FADE, "tone-faded.m4a", 2_000, 0.5f, options = { it.copy(fadeIn = 0.5f, fadeOut = 0.5f) })
        // The fade starts from silence and ends in it.
        assertTrue(measure(saved("tone-faded.m4a"), to = 0.05f).second < 0.06f)
        assertTrue(measure(saved("tone-faded.m4a"), from = 1.95f).second < 0.06f)
        // A ringtone longer than 30 s is refused before the export.
        assertEquals("Choose up to 30 seconds for a ringtone.", run(Tool.RINGTONE, "long.wav", range = 0f..31f))
    }

    @Test fun wmaDecodesThroughFfmpegAndIsCut() {
        val wma = File(picked, "song.wma")
        // ffmpeg writes a 2 s, 440 Hz sine as WMA version 2.
        val made = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "wmav2", wma.path).start().waitFor()
        assertEquals(0, made)
        assertEquals("Ready to save", run(Tool.WMA, "song.wma", range = 0.5f..1.5f))
        // The 0.5 to 1.5 s range keeps 1,000 ms, checked within 40 ms.
        assertEquals(1_000f, measure(saved("song-trimmed.m4a")).first.toFloat(), 40f)
        // A WAV under a .wma name must fail the WMA check.
        wav(File(picked, "fake.wma"), 1f)
        assertEquals("Choose an unprotected WMA file.", run(Tool.WMA, "fake.wma"))
    }

    @Test fun videoToolsCheckTheirRulesThenFailInTheExport() {
        // These files stage as videos but hold no samples, so every export below fails with the
        // general message.
        mp4(File(picked, "clip.mp4"), 4_000)
        mp4(File(picked, "clip2.mp4"), 4_000)
        mp4(File(picked, "wide.mp4"), 4_000, width = 1280, height = 720)
        mp4(File(picked, "long.mp4"), 20_000)
        wav(File(picked, "sound.wav"), 1f)
        val unavailable = "The file could not be processed. Try another file or a different selection."
        for (tool in listOf(Tool.COMPRESS, Tool.VIDEO, Tool.SPLIT, Tool.CONVERT, Tool.VIDEO_SIZE, Tool.VIDEO_CROP, Tool.VIDEO_ROTATE, Tool.VIDEO_SPEED, Tool.VIDEO_MUTE, Tool.VIDEO_FPS)) {
            assertEquals(tool.name, unavailable, run(tool, "clip.mp4"))
            // After the failure nothing is prepared and the model is no longer busy.
            assertTrue(model.prepared.isEmpty() && model.busy == null)
        }
        assertEquals(unavailable, run(Tool.JOIN, "clip.mp4", "clip2.mp4"))
        assertEquals(unavailable, run(Tool.REPLACE_AUDIO, "clip.mp4", "sound.wav", options = { it.copy(loopSound = true) }))
        assertEquals(unavailable, run(Tool.VIDEO_MARK, "clip.mp4", options = { it.copy(text = "Zen") }))
        // The rules that run before the export.
        assertEquals("Choose a start and end time.", run(Tool.VIDEO, "clip.mp4", range = 3f..1f))
        // VIDEO_MARK without text stops before the export.
        assertEquals("Enter the text to add.", run(Tool.VIDEO_MARK, "clip.mp4"))
        assertEquals("Choose a sound file.", run(Tool.REPLACE_AUDIO, "clip.mp4"))
        assertEquals("Choose at least two files to join.", run(Tool.JOIN, "clip.mp4"))
        assertEquals("Choose videos with matching dimensions and sound tracks. Resize mismatched videos before joining.", run(Tool.JOIN, "clip.mp4", "wide.mp4"))
        // 0.2 s parts of a 20 s clip would make 100 parts, more than 50.
        assertEquals("Choose longer parts to keep the total at 50 or fewer.", run(Tool.SPLIT, "long.mp4", options = { it.copy(splitLength = 0.2f) }))
        // A manual split with no clips at all is refused.
        assertEquals("Choose 1 to 50 clips.", run(Tool.SPLIT, "clip.mp4", options = { it.copy(manualSplit = true, clips = emptyList()) }))
        // The first clip, 0 to 50 ms, is under 0.1 s.
        assertEquals("Choose at least 0.1 seconds for each clip.", run(Tool.SPLIT, "clip.mp4", options = { it.copy(manualSplit = true, clips = listOf(ClipSelection(0, 50), ClipSelection(50, 2_000))) }))
        // Loading a SPLIT source sets half the clip (capped at 15 s) as the part length.
        model.close(); model.select(Tool.SPLIT); model.load(Phone.pick("long.mp4")); model.settle()
        // Half of 20 s gives 10 s, and the clip list starts as the whole 0 to 20,000 ms.
        assertEquals(10f, model.options.splitLength); assertEquals(listOf(ClipSelection(0, 20_000)), model.options.clips)
        // A file of bare boxes has no frame to decode for the still or the GIF.
        assertEquals("A video frame could not be decoded.", run(Tool.VIDEO_FRAME, "clip.mp4", options = { it.copy(frameTime = 1f) }))
        assertEquals("A requested video frame could not be decoded.", run(Tool.VIDEO_GIF, "clip.mp4"))
        // A 13 s range goes past the 12 s cap.
        assertEquals("Choose a range up to 12 seconds.", run(Tool.VIDEO_GIF, "long.mp4", range = 0f..13f))
    }

    @Test fun videoStillAndSoundAreDecoded() {
        // 160×120, red for 1 s then blue for 1 s, with a 2 s tone at ffmpeg's level of 1/8.
        val made = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:s=160x120:d=1:r=10", "-f", "lavfi", "-i", "color=blue:s=160x120:d=1:r=10",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-filter_complex", "[0][1]concat=n=2:v=1:a=0[v]", "-map", "[v]", "-map", "2",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", File(picked, "twotone.mp4").path,
        ).start().waitFor()
        // ffmpeg must succeed before the tools run on its output.
        assertEquals(0, made)
        // A moment past the end is clamped to the last millisecond, which shows the last (blue) frame.
        assertEquals("Ready to save", run(Tool.VIDEO_FRAME, "twotone.mp4", options = { it.copy(frameTime = 5f) }))
        val still = BitmapFactory.decodeFile(saved("twotone-frame.png").path)
        // The middle pixel of 160×120; blue above 200 and red under 50 leave room for H.264 colour
        // loss.
        val middle = still.getPixel(80, 60)
        assertEquals("160x120", "${still.width}x${still.height}")
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > 200 && Color.red(middle) < 50)
        assertEquals("Ready to save", run(Tool.EXTRACT_AUDIO, "twotone.mp4"))
        val (ms, peak) = measure(saved("twotone-audio.m4a"))
        assertEquals(2_000f, ms.toFloat(), 50f)
        // Level 1/8 is 0.125 of full scale, checked within 0.02.
        assertEquals(0.125f, peak, 0.02f)
    }

    @Test fun gifToolsStopAtTheHiddenHeaderCheck() {
        // A 1×1 GIF89a of two 100 ms frames.
        gif(File(picked, "loop.gif"))
        for (tool in listOf(Tool.GIF_VIDEO, Tool.GIF_SPEED)) {
            model.close(); model.select(tool); model.load(Phone.pick("loop.gif")); model.settle()
            assertEquals("Choose a readable GIF file.", model.message)
            // The refused GIF leaves no sources loaded.
            assertTrue(model.sources.isEmpty())
        }
    }
}
