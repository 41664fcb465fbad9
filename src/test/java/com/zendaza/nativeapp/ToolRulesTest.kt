/*
 * Checks the rules under the tools directly, without the editor screen: how a length splits into
 * parts, how a video bitrate is estimated from file size, which picked files staging refuses, how
 * picture outputs are named and cut, and how GainAndFade scales 16-bit samples. Each test makes
 * its inputs with the shared helpers (wav, mp4, picture), writes them into the picked folder that
 * Phone.install serves picks from, and calls the rule itself. Staging and picture export both
 * write into the work folder, so a test can check that refused files leave nothing behind.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import com.zendaza.host.Phone
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules the tools rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolRulesTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var picked: File
    private lateinit var work: File

    @Before fun setUp() {
        picked = folder.newFolder("picked")
        work = folder.newFolder("work")
        // Phone.install runs before any Phone.pick, because the picks in these tests are served
        // from this picked folder.
        Phone.install(app, picked, folder.newFolder("downloads"))
    }

    /**
     * After two 5,000 ms parts, a 50 ms remainder is folded into the last part (2 parts), while a
     * 100 ms remainder stands as a third part; a length shorter than one part still gives one
     * part.
     */
    @Test fun splitPartCountJoinsATinyRemainder() {
        assertEquals(2, splitPartCount(10_050, 5_000))
        assertEquals(3, splitPartCount(10_100, 5_000))
        assertEquals(4, splitPartCount(10_000, 2_500))
        assertEquals(1, splitPartCount(50, 5_000))
    }

    @Test fun estimatedVideoBitrateScalesBySizeUnderThePreset() {
        // The file is only sized with setLength, so the estimate can depend on nothing but its
        // byte count.
        fun source(bytes: Long) = Source(folder.newFile().apply { RandomAccessFile(this, "rw").use { it.setLength(bytes) } }, "clip.mp4", 100_000)
        val tenMegabytes = source(10_000_000)
        // Ten million bytes under presets of 1.2, 2.5 and 5 Mb/s give estimates that rise with the
        // preset and each stay below it.
        assertEquals(listOf(320_000, 519_999, 680_000), listOf(1_200_000, 2_500_000, 5_000_000).map { estimatedVideoBitrate(tenMegabytes, Options(bitrate = it)) })
        // A 1,000-byte file is lifted to 100,000, while a gigabyte file is held at its 1,200,000
        // preset.
        assertEquals(100_000, estimatedVideoBitrate(source(1_000), Options()))
        assertEquals(1_200_000, estimatedVideoBitrate(source(1_000_000_000), Options(bitrate = 1_200_000)))
    }

    @Test fun stageCapsSizeAndChecksKinds() {
        val media = LocalMedia(app, work)
        // Returns the message of the IllegalArgumentException that stage throws for the named
        // pick, and fails the test if nothing is thrown.
        fun fails(name: String, tool: Tool) = assertThrows(IllegalArgumentException::class.java) { media.stage(Phone.pick(name).single(), tool) }.message
        File(picked, "empty.png").createNewFile()
        // One byte over 30 MiB, the smallest size the cap must refuse.
        RandomAccessFile(File(picked, "huge.png"), "rw").use { it.setLength(30L * 1024 * 1024 + 1) }
        wav(File(picked, "tone.wav"), 1f)
        mp4(File(picked, "silent.mp4"), 3_000, audio = false)
        picture(File(picked, "photo.png"), 40, 20)
        // A plain file URI, not one handed back by the picker, is refused.
        assertEquals("Choose a file using the system picker.", assertThrows(IllegalArgumentException::class.java) { media.stage(Uri.fromFile(File(picked, "photo.png")), Tool.IMAGE) }.message)
        assertEquals("The selected file is empty.", fails("empty.png", Tool.IMAGE))
        assertEquals("Choose a smaller file. This tool accepts up to 30 MB.", fails("huge.png", Tool.IMAGE))
        assertEquals("The file has no supported video track.", fails("tone.wav", Tool.VIDEO))
        assertEquals("The file has no supported audio track.", fails("silent.mp4", Tool.EXTRACT_AUDIO))
        assertEquals("The file has no supported audio track.", fails("silent.mp4", Tool.AUDIO))
        // Every refused file was removed again; the accepted ones carry their size and length.
        assertEquals(emptyList<String>(), work.list()!!.toList())
        val video = media.stage(Phone.pick("silent.mp4").single(), Tool.VIDEO_MUTE)
        // silent.mp4 has a picture track and no sound track, so the last value must be 1.
        assertEquals(listOf(3_000L, 640L, 360L, 1L), listOf(video.durationMs, video.width.toLong(), video.height.toLong(), if (video.video && !video.audio) 1L else 0L))
        val photo = media.stage(Phone.pick("photo.png").single(), Tool.IMAGE_CROP)
        assertEquals("photo.png 40x20", "${photo.name} ${photo.width}x${photo.height}")
    }

    /** Prepares a picture tool straight through MediaExport and returns name, size and middle colour of each output. */
    private fun pictures(tool: Tool, name: String, width: Int, height: Int, options: Options): List<String> {
        val file = File(work, "in.png").also { picture(it, width, height) }
        val export = MediaExport(app, work, LocalMedia(app, work))
        return runBlocking { export.prepare(tool, listOf(Source(file, name, width = width, height = height)), options, 0, 0) {} }.map {
            val bitmap = BitmapFactory.decodeFile(it.file.path)
            // The centre pixel is named only on an exact colour match; a blended or compressed
            // value reads as mixed.
            val middle = when (bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)) { Color.RED -> "red"; Color.GREEN -> "green"; Color.BLUE -> "blue"; else -> "mixed" }
            "${it.name} ${bitmap.width}x${bitmap.height} $middle"
        }
    }

    @Test fun outputNamesAndPictureGeometry() {
        // The crop keeps the centre; names lose unsafe characters and keep the effect word.
        assertEquals(listOf("My_ clip_-cropped.png 100x100 green"), pictures(Tool.IMAGE_CROP, "My: clip?.jpg", 300, 100, Options(shape = Shape.SQUARE)))
        // A name made only of dots falls back to a default base name; the wide crop keeps full
        // height and a narrower centre, still green.
        assertEquals(listOf("ZendaZa-cropped.png 177x100 green"), pictures(Tool.IMAGE_CROP, "...", 300, 100, Options(shape = Shape.WIDE)))
        // Carousel slides are equal strips with the leftover split to both sides, numbered.
        assertEquals(listOf("wide-slide-1.png 333x100 red", "wide-slide-2.png 333x100 green", "wide-slide-3.png 333x100 blue"),
            pictures(Tool.CAROUSEL, "wide", 1001, 100, Options(slides = 3)))
        // Two pixels cannot make three slides, so the export refuses before drawing.
        assertEquals("The picture is too narrow for that many slides.",
            assertThrows(IllegalArgumentException::class.java) { pictures(Tool.CAROUSEL, "thin.png", 2, 100, Options(slides = 3)) }.message)
    }

    @Test fun gainAndFadeShapesTheLevel() {
        fun process(processor: GainAndFade, samples: List<Int>): List<Int> {
            // flush follows configure so the new 10 Hz mono format is in effect before input is
            // queued, as Media3's AudioProcessor expects.
            processor.configure(AudioProcessor.AudioFormat(10, 1, C.ENCODING_PCM_16BIT)); processor.flush()
            processor.queueInput(ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) }; flip() })
            val output = processor.output.order(ByteOrder.LITTLE_ENDIAN)
            return List(output.remaining() / 2) { output.short.toInt() }
        }
        // Half gain, 0.5 s fades over a 1 s clip at 10 frames per second.
        val faded = process(GainAndFade(0.5f, 1_000, 0.5f, 0.5f), List(10) { 1_000 })
        // At 10 frames per second each 0.5 s fade spans five frames: the halved level of 500 ramps
        // 0, 100 … 400, reaches 500, then falls back to 100; 1 is allowed for rounding.
        listOf(0, 100, 200, 300, 400, 500, 400, 300, 200, 100).zip(faded).forEach { (expected, actual) -> assertEquals(expected.toFloat(), actual.toFloat(), 1f) }
        // A gain above 1 clips at the 16-bit range instead of wrapping.
        assertEquals(listOf(32_767, -32_768), process(GainAndFade(GainAndFade.fromDecibels(12f), 1_000, 0f, 0f), listOf(20_000, -20_000)))
        // 6.0206 dB is 20·log10(2), so the factor is 2.
        assertEquals(2f, GainAndFade.fromDecibels(6.0206f), 0.001f)
        // Only 16-bit PCM is taken; float input is refused already at configure.
        assertThrows(AudioProcessor.UnhandledAudioFormatException::class.java) {
            GainAndFade(1f, 1_000, 0f, 0f).configure(AudioProcessor.AudioFormat(10, 1, C.ENCODING_PCM_FLOAT))
        }
    }
}
