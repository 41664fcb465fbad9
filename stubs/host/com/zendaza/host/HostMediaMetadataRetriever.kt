/*
 * Stands in for the phone's metadata retriever (android.media.MediaMetadataRetriever, part of its
 * media chips): a Robolectric shadow set for every run in robolectric.properties, replacing
 * Robolectric's own. It answers duration, track presence and the video size and rotation from what
 * MediaFile reads in the file's content. Video frames are decoded by the machine's ffmpeg, which
 * stands in for the phone's video decoder: the frame shown at the time asked, upright, scaled when
 * asked; past the end, without a video track or when ffmpeg decodes nothing, a frame call returns
 * null, as the phone does for a frame it cannot decode.
 */
package com.zendaza.host

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class HostMediaMetadataRetriever {
    private var tracks: List<MediaFile.Track>? = null
    private var path = ""

    @Implementation
    protected fun setDataSource(path: String) {
        this.path = path
        // The phone reports an unreadable source as IllegalArgumentException.
        tracks = try {
            MediaFile.open(path).let { media -> media.tracks.also { media.close() } }
        } catch (error: Exception) {
            throw IllegalArgumentException("setDataSource failed: status = 0x80000000", error)
        }
    }

    @Implementation
    protected fun extractMetadata(key: Int): String? {
        val all = tracks ?: throw IllegalStateException("No data source.")
        val video = all.firstOrNull { it.video }
        return when (key) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> all.maxOfOrNull { it.durationUs }?.let { (it / 1000).toString() }
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> if (all.any { it.audio }) "yes" else null
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> if (video != null) "yes" else null
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> video?.width?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> video?.height?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> video?.rotation?.toString()
            else -> null
        }
    }

    @Implementation
    protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = frame(timeUs, "")

    @Implementation
    protected fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        frame(timeUs, ",scale=$width:$height")

    /**
     * The frame on screen at timeUs: ffmpeg seeks to the key frame before it, keeps the frames that
     * start by then, with scale after them, and writes the last one as a PPM picture. The trim ends
     * the decoding 1 ms after timeUs (its end is rounded to the stream's time base, so timeUs itself
     * would drop a frame starting there), instead of at the end of the file.
     */
    private fun frame(timeUs: Long, scale: String): Bitmap? {
        val all = tracks ?: throw IllegalStateException("No data source.")
        if (all.none { it.video } || timeUs !in 0 until all.maxOf { it.durationUs }) return null
        val time = String.format(Locale.ROOT, "%.6f", timeUs / 1e6)
        val end = String.format(Locale.ROOT, "%.6f", (timeUs + 1_000) / 1e6)
        val picture = File.createTempFile("frame", ".ppm")
        try {
            val done = ProcessBuilder(
                "ffmpeg", "-v", "error", "-noaccurate_seek", "-ss", time, "-copyts", "-i", path,
                "-vf", "trim=end=$end,select='lte(t\\,$time)'$scale", "-update", "1", "-y", picture.path,
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            return if (done == 0 && picture.length() > 0) ppm(picture.readBytes()) else null
        } finally {
            picture.delete()
        }
    }

    /** A binary PPM (P6: width, height, 255, then red, green and blue bytes) as a bitmap. */
    private fun ppm(data: ByteArray): Bitmap {
        var at = 0
        val fields = List(4) {
            while (data[at].toInt().toChar().isWhitespace()) at++
            val start = at
            while (!data[at].toInt().toChar().isWhitespace()) at++
            String(data, start, at - start, Charsets.US_ASCII)
        }
        val width = fields[1].toInt()
        val height = fields[2].toInt()
        at++
        val pixels = IntArray(width * height) { index ->
            val base = at + index * 3
            (0xff shl 24) or ((data[base].toInt() and 0xff) shl 16) or ((data[base + 1].toInt() and 0xff) shl 8) or (data[base + 2].toInt() and 0xff)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    @Implementation
    protected fun release() {
        tracks = null
    }

    @Implementation
    protected fun close() = release()
}
