/*
 * Stands in for the phone's media parsers (the part of its media chips that reads a container):
 * reads what a plain file holds, known by its content and not its name. A RIFF/WAVE file with PCM
 * samples gives one audio/raw track (sample rate, channel count, PCM encoding, where its samples
 * lie, duration); an MP4/ISO-BMFF file gives a track per moov/trak whose mdia/hdlr is vide or soun,
 * with its sample entry's MIME type, mdhd (or mvhd) duration, tkhd width and height and the rotation
 * of the tkhd matrix. Anything else is not a media file the stand-in can read.
 */
package com.zendaza.host

import android.media.AudioFormat
import android.media.MediaFormat
import java.io.File
import java.io.FileInputStream
import java.io.FileDescriptor
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

class MediaFile private constructor(val channel: FileChannel, val tracks: List<Track>) {

    /**
     * One track: its kind and format, its duration, the displayed size data of a video track and,
     * for PCM, where the interleaved samples lie in the file (dataOffset, dataSize, frameBytes).
     */
    class Track(
        val mime: String,
        val durationUs: Long,
        val sampleRate: Int = 0,
        val channels: Int = 0,
        val encoding: Int = 0,
        val width: Int = 0,
        val height: Int = 0,
        val rotation: Int = 0,
        val dataOffset: Long = 0,
        val dataSize: Long = 0,
        val frameBytes: Int = 0,
    ) {
        val video get() = mime.startsWith("video/")
        val audio get() = mime.startsWith("audio/")

        fun format(): MediaFormat = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            setLong(MediaFormat.KEY_DURATION, durationUs)
            if (sampleRate > 0) setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            if (channels > 0) setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels)
            if (encoding != 0) setInteger(MediaFormat.KEY_PCM_ENCODING, encoding)
            if (frameBytes > 0) setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, ChunkFrames * frameBytes)
            if (video) {
                setInteger(MediaFormat.KEY_WIDTH, width)
                setInteger(MediaFormat.KEY_HEIGHT, height)
                setInteger(MediaFormat.KEY_ROTATION, rotation)
            }
        }
    }

    val durationUs get() = tracks.maxOfOrNull { it.durationUs } ?: 0L

    fun close() = channel.close()

    companion object {
        /** Frames handed out per readSampleData call for PCM. */
        const val ChunkFrames = 4096

        fun open(path: String): MediaFile = open(RandomAccessFile(File(path), "r").channel)

        fun open(descriptor: FileDescriptor): MediaFile = open(FileInputStream(descriptor).channel)

        /** Reads the container; throws IOException for content the stand-in cannot read. */
        fun open(channel: FileChannel): MediaFile {
            try {
                val head = read(channel, 0, 12)
                val tracks = when {
                    head.remaining() >= 12 && tag(head, 0) == "RIFF" && tag(head, 8) == "WAVE" -> wave(channel)
                    head.remaining() >= 8 && tag(head, 4) in setOf("ftyp", "moov", "mdat", "free", "wide", "skip") -> mp4(channel)
                    else -> throw IOException("Failed to instantiate extractor.")
                }
                return MediaFile(channel, tracks)
            } catch (error: Exception) {
                channel.close()
                throw error as? IOException ?: IOException("Failed to instantiate extractor.", error)
            }
        }

        private fun read(channel: FileChannel, at: Long, count: Int): ByteBuffer {
            val buffer = ByteBuffer.allocate(count)
            while (buffer.hasRemaining()) if (channel.read(buffer, at + buffer.position()) < 0) break
            buffer.flip()
            return buffer
        }

        private fun tag(buffer: ByteBuffer, at: Int) = String(ByteArray(4) { buffer.get(at + it) }, Charsets.ISO_8859_1)

        private fun wave(channel: FileChannel): List<Track> {
            val size = channel.size()
            var at = 12L
            var format: ByteBuffer? = null
            while (at + 8 <= size) {
                val header = read(channel, at, 8).order(ByteOrder.LITTLE_ENDIAN)
                val id = tag(header, 0)
                val length = header.getInt(4).toLong() and 0xFFFFFFFFL
                if (id == "fmt ") format = read(channel, at + 8, length.toInt().coerceAtMost(64)).order(ByteOrder.LITTLE_ENDIAN)
                if (id == "data") {
                    val fmt = format ?: throw IOException("WAV data before its format.")
                    var code = fmt.getShort(0).toInt() and 0xFFFF
                    // WAVE_FORMAT_EXTENSIBLE carries the real format code in its sub-format GUID.
                    if (code == 0xFFFE && fmt.limit() >= 26) code = fmt.getShort(24).toInt() and 0xFFFF
                    val channels = fmt.getShort(2).toInt()
                    val rate = fmt.getInt(4)
                    val bits = fmt.getShort(14).toInt()
                    val encoding = when {
                        code == 1 && bits == 8 -> AudioFormat.ENCODING_PCM_8BIT
                        code == 1 && bits == 16 -> AudioFormat.ENCODING_PCM_16BIT
                        code == 1 && bits == 24 -> AudioFormat.ENCODING_PCM_24BIT_PACKED
                        code == 1 && bits == 32 -> AudioFormat.ENCODING_PCM_32BIT
                        code == 3 && bits == 32 -> AudioFormat.ENCODING_PCM_FLOAT
                        else -> throw IOException("Unsupported WAV format $code/$bits.")
                    }
                    if (channels <= 0 || rate <= 0) throw IOException("Malformed WAV format.")
                    val frameBytes = channels * bits / 8
                    // A streamed WAV may leave its length unset; the samples then run to the end.
                    val dataSize = minOf(length, size - at - 8) / frameBytes * frameBytes
                    val durationUs = dataSize / frameBytes * 1_000_000L / rate
                    return listOf(Track("audio/raw", durationUs, rate, channels, encoding, dataOffset = at + 8, dataSize = dataSize, frameBytes = frameBytes))
                }
                at += 8 + length + (length and 1)
            }
            throw IOException("WAV without data.")
        }

        /** Top-level and nested ISO boxes as (type, payload offset, payload size). */
        private fun boxes(channel: FileChannel, from: Long, end: Long): List<Triple<String, Long, Long>> {
            val found = mutableListOf<Triple<String, Long, Long>>()
            var at = from
            while (at + 8 <= end) {
                val header = read(channel, at, 16)
                var size = header.getInt(0).toLong() and 0xFFFFFFFFL
                var headerSize = 8L
                if (size == 1L) { size = header.getLong(8); headerSize = 16 }
                if (size == 0L) size = end - at
                if (size < headerSize) break
                found += Triple(tag(header, 4), at + headerSize, minOf(size, end - at) - headerSize)
                at += size
            }
            return found
        }

        private fun child(channel: FileChannel, parent: Triple<String, Long, Long>?, type: String) =
            parent?.let { boxes(channel, it.second, it.second + it.third).firstOrNull { box -> box.first == type } }

        private fun payload(channel: FileChannel, box: Triple<String, Long, Long>?, limit: Int = 128) =
            box?.let { read(channel, it.second, it.third.coerceAtMost(limit.toLong()).toInt()) }

        /** (timescale, duration) of an mvhd or mdhd payload. */
        private fun timing(box: ByteBuffer?): Pair<Long, Long>? {
            if (box == null) return null
            return if (box.get(0).toInt() == 1) {
                (box.getInt(20).toLong() and 0xFFFFFFFFL) to box.getLong(24)
            } else {
                (box.getInt(12).toLong() and 0xFFFFFFFFL) to (box.getInt(16).toLong() and 0xFFFFFFFFL)
            }
        }

        private fun micros(timing: Pair<Long, Long>?) =
            timing?.takeIf { it.first > 0 && it.second != 0xFFFFFFFFL && it.second >= 0 }?.let { it.second * 1_000_000L / it.first }

        private val sampleEntries = mapOf(
            "avc1" to "video/avc", "avc3" to "video/avc", "hvc1" to "video/hevc", "hev1" to "video/hevc",
            "mp4v" to "video/mp4v-es", "s263" to "video/3gpp", "vp08" to "video/x-vnd.on2.vp8",
            "vp09" to "video/x-vnd.on2.vp9", "av01" to "video/av01", "mp4a" to "audio/mp4a-latm",
            "samr" to "audio/3gpp", "sawb" to "audio/amr-wb", "Opus" to "audio/opus", "fLaC" to "audio/flac",
            ".mp3" to "audio/mpeg", "ac-3" to "audio/ac3", "ec-3" to "audio/eac3",
        )

        private fun mp4(channel: FileChannel): List<Track> {
            val moov = boxes(channel, 0, channel.size()).firstOrNull { it.first == "moov" }
                ?: throw IOException("MP4 without moov.")
            val movieUs = micros(timing(payload(channel, child(channel, moov, "mvhd"))))
            return boxes(channel, moov.second, moov.second + moov.third).filter { it.first == "trak" }.mapNotNull { trak ->
                val mdia = child(channel, trak, "mdia")
                val handler = payload(channel, child(channel, mdia, "hdlr"))?.let { tag(it, 8) }
                if (handler != "vide" && handler != "soun") return@mapNotNull null
                val stsd = payload(channel, child(channel, child(channel, child(channel, mdia, "minf"), "stbl"), "stsd"))
                val entry = stsd?.takeIf { it.limit() >= 16 }?.let { tag(it, 12) }.orEmpty()
                val mime = sampleEntries[entry] ?: ((if (handler == "vide") "video/" else "audio/") + entry.trim().lowercase())
                val durationUs = micros(timing(payload(channel, child(channel, mdia, "mdhd")))) ?: movieUs ?: 0L
                if (handler == "soun") {
                    // The sample entry starts 8 bytes in; after its 8-byte header come 16 bytes of
                    // reserved, reference and version fields, the channels, the sample size, 4 more
                    // bytes and the rate in 16.16.
                    val channels = stsd?.takeIf { it.limit() >= 44 }?.getShort(32)?.toInt() ?: 0
                    val rate = stsd?.takeIf { it.limit() >= 44 }?.let { (it.getInt(40) ushr 16) } ?: 0
                    return@mapNotNull Track(mime, durationUs, rate, channels)
                }
                val tkhd = payload(channel, child(channel, trak, "tkhd"))
                // The matrix and the 16.16 size follow the version-dependent times.
                val base = if (tkhd?.get(0)?.toInt() == 1) 52 else 40
                var width = 0
                var height = 0
                var rotation = 0
                if (tkhd != null && tkhd.limit() >= base + 44) {
                    val a = tkhd.getInt(base)
                    val b = tkhd.getInt(base + 4)
                    val c = tkhd.getInt(base + 12)
                    val d = tkhd.getInt(base + 16)
                    val one = 0x10000
                    rotation = when {
                        a == 0 && b == one && c == -one && d == 0 -> 90
                        a == 0 && b == -one && c == one && d == 0 -> 270
                        a == -one && b == 0 && c == 0 && d == -one -> 180
                        else -> 0
                    }
                    width = tkhd.getInt(base + 36) ushr 16
                    height = tkhd.getInt(base + 40) ushr 16
                }
                // Without a tkhd size the visual sample entry's coded size is used.
                if ((width == 0 || height == 0) && stsd != null && stsd.limit() >= 44) {
                    width = stsd.getShort(40).toInt() and 0xFFFF
                    height = stsd.getShort(42).toInt() and 0xFFFF
                }
                Track(mime, durationUs, width = width, height = height, rotation = rotation)
            }
        }
    }
}
