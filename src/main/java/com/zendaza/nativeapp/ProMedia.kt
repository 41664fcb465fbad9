/*
 * Turns what the download engine left in a transfer directory into the one file to publish, and
 * checks that file before it is published. The engine writes its output as media.<ext>, or, for a
 * quality whose picture and sound come separately, as two files media.f<id>.<ext>; prepare then
 * joins those two on the device, copying their samples unchanged into one container through
 * MediaExtractor and MediaMuxer. verify reads the tracks and length the phone's extractor finds.
 * Both throw IllegalArgumentException with a short message that the queue shows as it is.
 */
package com.zendaza.nativeapp

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs

internal object ProMedia {
    /**
     * Returns the single output file, or a file joined from a separate picture and sound. An
     * audio-only quality never joins. checkActive runs between samples, so a stopped download
     * ends the join too.
     */
    fun prepare(directory: File, extension: String, audioOnly: Boolean, checkActive: () -> Unit): File {
        val outputs = directory.listFiles().orEmpty().filter { it.isFile && it.name.startsWith("media.") }
        if (outputs.size == 1) return outputs.single()
        require(outputs.size == 2 && !audioOnly) { "The download did not produce a media file." }
        val (pictures, sounds) = outputs.partition { "video/" in kinds(it) }
        require(pictures.size == 1 && sounds.size == 1 && "audio/" in kinds(sounds.single())) {
            "The picture and sound of this quality did not arrive."
        }
        val joined = File(directory, "joined.$extension")
        join(pictures.single(), sounds.single(), joined, extension, checkActive)
        return joined
    }

    /**
     * Accepts a non-empty file holding picture (unless the quality is audio-only) and sound, and,
     * when the source's duration is known, within 5% (at least two seconds) of it.
     */
    fun verify(file: File, quality: ProQuality, durationSeconds: Double) {
        require(file.length() > 0L) { "The downloaded file is empty." }
        val kinds = try {
            kinds(file)
        } catch (error: IOException) {
            emptySet()
        }
        require("audio/" in kinds && (quality.audioOnly || "video/" in kinds)) {
            if (quality.audioOnly) "The downloaded file has no sound." else "The downloaded file is missing its picture or sound."
        }
        if (durationSeconds <= 0) return
        val metadata = MediaMetadataRetriever()
        val seconds = try {
            metadata.setDataSource(file.path)
            (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0
        } finally {
            metadata.release()
        }
        require(abs(seconds - durationSeconds) <= maxOf(2.0, durationSeconds * 0.05)) {
            "The downloaded file does not have the length of the source."
        }
    }

    // The MIME family of each track, "video/" or "audio/".
    private fun kinds(file: File): Set<String> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            return (0 until extractor.trackCount).map {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().substringBefore('/') + "/"
            }.toSet()
        } finally {
            extractor.release()
        }
    }

    private fun join(picture: File, sound: File, output: File, extension: String, checkActive: () -> Unit) {
        val format = if (extension == "webm") MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        val sources = listOf(picture to "video/", sound to "audio/").map { (file, kind) ->
            MediaExtractor().apply { setDataSource(file.path) } to kind
        }
        val muxer = MediaMuxer(output.path, format)
        try {
            var capacity = 1 shl 20
            val tracks = sources.map { (extractor, kind) ->
                val index = (0 until extractor.trackCount).first {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(kind)
                }
                extractor.selectTrack(index)
                val trackFormat = extractor.getTrackFormat(index)
                if (trackFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    capacity = maxOf(capacity, trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                muxer.addTrack(trackFormat)
            }
            muxer.start()
            val buffer = ByteBuffer.allocateDirect(capacity)
            val info = MediaCodec.BufferInfo()
            while (true) {
                checkActive()
                // Samples are written in time order across both sources, the earlier one first.
                val next = sources.indices.filter { sources[it].first.sampleTrackIndex >= 0 }
                    .minByOrNull { sources[it].first.sampleTime } ?: break
                val extractor = sources[next].first
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, size, extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(tracks[next], buffer, info)
                extractor.advance()
            }
            muxer.stop()
        } finally {
            muxer.release()
            sources.forEach { it.first.release() }
        }
    }
}
