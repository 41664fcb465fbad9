/*
 * Test files for the tool tests, made at test time: pictures drawn and encoded with Android's
 * Bitmap, 16-bit PCM WAV tones, MP4 files of bare boxes (track kinds, size and duration only, no
 * samples) and a two-frame GIF; plus waiting on an EditorModel as the screen does and reading a
 * saved file back through the app's own AudioDecode.
 */
package com.zendaza.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.zendaza.host.Wav
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

/** Three upright bands, red, green and blue, so a crop shows which part it kept. */
internal fun picture(file: File, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint()
    listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { band, color ->
        paint.color = color
        Canvas(bitmap).drawRect(width * band / 3f, 0f, width * (band + 1) / 3f, height.toFloat(), paint)
    }
    file.outputStream().use { bitmap.compress(format, 90, it) }
}

/** A 440 Hz tone at level (0..1) per second of time; level 0 is silence. */
internal fun wav(file: File, seconds: Float, rate: Int = 8_000, channels: Int = 1, level: (Float) -> Float = { 0.5f }) {
    val frames = (seconds * rate).toInt()
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(frames) { frame ->
        val time = frame.toFloat() / rate
        val sample = (level(time) * 32_767 * sin(2 * PI * 440 * time)).toInt().toShort()
        repeat(channels) { data.putShort(sample) }
    }
    file.writeBytes(Wav.header(rate, channels, data.capacity()) + data.array())
}

private fun box(type: String, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { all, part -> all + part }
    return ByteBuffer.allocate(8).putInt(8 + body.size).put(type.toByteArray()).array() + body
}

private fun ints(vararg values: Int) = ByteBuffer.allocate(values.size * 4).apply { values.forEach(::putInt) }.array()

/** An MP4 holding only its moov: a 640×360-style avc1 track and, when asked, an mp4a track. */
internal fun mp4(file: File, durationMs: Int, width: Int = 640, height: Int = 360, audio: Boolean = true) {
    fun track(handler: String, entry: ByteArray, tkhd: ByteArray) = box(
        "trak", box("tkhd", tkhd),
        box("mdia", box("mdhd", ints(0, 0, 0, 1000, durationMs, 0)), box("hdlr", ints(0, 0) + handler.toByteArray() + ByteArray(13)),
            box("minf", box("stbl", box("stsd", ints(0, 1) + entry)))),
    )
    val one = 0x10000
    val video = track("vide", box("avc1", ByteArray(8)), ints(0, 0, 0, 1, 0, durationMs, 0, 0, 0, 0, one, 0, 0, 0, one, 0, 0, 0, 0x40000000, width shl 16, height shl 16))
    // mp4a entry: reserved and reference, version, revision, vendor, 2 channels, 16 bits, 44.1 kHz.
    val sound = track("soun", box("mp4a", ByteArray(6) + byteArrayOf(0, 1) + ints(0, 0, 0x00020010, 0, 44_100 shl 16)), ints(0, 0, 0, 2, 0, durationMs, 0, 0, 0, 0, one, 0, 0, 0, one, 0, 0, 0, 0x40000000, 0, 0))
    file.writeBytes(box("ftyp", "isom".toByteArray(), ints(0)) + box("moov", box("mvhd", ints(0, 0, 0, 1000, durationMs) + ByteArray(80)), video, *if (audio) arrayOf(sound) else emptyArray()))
}

/** A 1×1 GIF89a with two frames of 100 ms each. */
internal fun gif(file: File) {
    val frame = byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0)
    file.writeBytes("GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0, 0, 0, 0, -1, -1, -1) + frame + frame + byteArrayOf(0x3B))
}

/** Runs the main looper, and with it the model's work, until the model is no longer busy. */
internal fun EditorModel.settle() {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 30_000
    do { looper.idleFor(Duration.ofMillis(40)); Thread.sleep(2) } while (busy != null && System.currentTimeMillis() < deadline)
    looper.idle()
}

/** Length in ms and peak (0..1) of a sound file, read through the app's decoder. */
internal fun measure(file: File, from: Float = 0f, to: Float = Float.MAX_VALUE): Pair<Long, Float> {
    var frames = 0L
    var rate = 1
    var peak = 0
    AudioDecode.pcm(file) { format, chunk ->
        rate = format.sampleRate
        while (chunk.remaining() >= format.channels * 2) {
            val time = frames++.toFloat() / rate
            repeat(format.channels) { val sample = abs(chunk.short.toInt()); if (time in from..to) peak = maxOf(peak, sample) }
        }
    }
    return frames * 1_000 / rate to peak / 32_768f
}
