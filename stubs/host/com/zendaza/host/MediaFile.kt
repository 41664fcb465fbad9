/*
 * Stands in for the phone's media parsers (the part of its media chips that reads a container):
 * reads what a plain file holds, known by its content and not its name. A RIFF/WAVE file with PCM
 * samples gives one audio/raw track (sample rate, channel count, PCM encoding, where its samples
 * lie, duration); an MP4/ISO-BMFF file gives a track per moov/trak whose mdia/hdlr is vide or soun,
 * with its sample entry's MIME type, mdhd (or mvhd) duration, tkhd width and height, the rotation
 * of the tkhd matrix, its sample table (each sample's place, size, sync flag and presentation time,
 * moved by the track's edit list as on a phone) and its sample entry, with an AAC entry's
 * AudioSpecificConfig as csd-0 and the frames its edit list leaves out at the start and the end as
 * encoder delay and padding. Anything else is not a media file the stand-in can read.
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
     * for PCM, where the interleaved samples lie in the file (dataOffset, dataSize, frameBytes); for
     * MP4, its samples, its sample entry as stored and its codec-specific data.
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
        val samples: Samples? = null,
        val sampleEntry: ByteArray? = null,
        val csd: ByteArray? = null,
        val encoderDelay: Int = 0,
        val encoderPadding: Int = 0,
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
            samples?.sizes?.maxOrNull()?.let { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, it) }
            csd?.let { setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
            if (encoderDelay > 0) setInteger(MediaFormat.KEY_ENCODER_DELAY, encoderDelay)
            if (encoderPadding > 0) setInteger(MediaFormat.KEY_ENCODER_PADDING, encoderPadding)
            sampleEntry?.let { setByteBuffer(SampleEntry, ByteBuffer.wrap(it)) }
            if (video) {
                setInteger(MediaFormat.KEY_WIDTH, width)
                setInteger(MediaFormat.KEY_HEIGHT, height)
                setInteger(MediaFormat.KEY_ROTATION, rotation)
            }
        }
    }

    /** An MP4 track's samples in decode order: file offset, size, presentation time in µs, sync. */
    class Samples(val offsets: LongArray, val sizes: IntArray, val timesUs: LongArray, val sync: BooleanArray)

    val durationUs get() = tracks.maxOfOrNull { it.durationUs } ?: 0L

    fun close() = channel.close()

    companion object {
        /** Frames handed out per readSampleData call for PCM. */
        const val ChunkFrames = 4096

        /** The format key of an MP4 track's sample entry (stsd entry, header included), for the muxer. */
        const val SampleEntry = "host-sample-entry"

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

        /** An AudioSpecificConfig's object type (5 bits), sampling frequency index (4) and channel layout (4). */
        fun aacFields(config: ByteBuffer): Triple<Int, Int, Int> {
            val data = config.duplicate()
            val first = data.get().toInt() and 0xFF
            val second = data.get().toInt() and 0xFF
            return Triple(first shr 3, ((first and 7) shl 1) or (second shr 7), (second shr 3) and 0xF)
        }

        private val aacRates = intArrayOf(96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000, 12_000, 11_025, 8_000, 7_350)

        private fun mp4(channel: FileChannel): List<Track> {
            val moov = boxes(channel, 0, channel.size()).firstOrNull { it.first == "moov" }
                ?: throw IOException("MP4 without moov.")
            val movie = timing(payload(channel, child(channel, moov, "mvhd")))
            val movieUs = micros(movie)
            return boxes(channel, moov.second, moov.second + moov.third).filter { it.first == "trak" }.mapNotNull { trak ->
                val mdia = child(channel, trak, "mdia")
                val handler = payload(channel, child(channel, mdia, "hdlr"))?.let { tag(it, 8) }
                if (handler != "vide" && handler != "soun") return@mapNotNull null
                val stbl = child(channel, child(channel, mdia, "minf"), "stbl")
                val stsd = payload(channel, child(channel, stbl, "stsd"), Int.MAX_VALUE)
                val entry = stsd?.takeIf { it.limit() >= 16 }?.let { tag(it, 12) }.orEmpty()
                val mime = sampleEntries[entry] ?: ((if (handler == "vide") "video/" else "audio/") + entry.trim().lowercase())
                val mdhd = timing(payload(channel, child(channel, mdia, "mdhd")))
                val durationUs = micros(mdhd) ?: movieUs ?: 0L
                val edit = edit(payload(channel, child(channel, child(channel, trak, "edts"), "elst"), Int.MAX_VALUE))
                val samples = samples(channel, stbl, mdhd?.first ?: 0L, edit, movie?.first ?: 0L)
                val sampleEntry = stsd?.takeIf { it.limit() >= 16 }?.let { ByteArray(minOf(it.getInt(8), it.limit() - 8)).also { bytes -> it.get(8, bytes) } }
                if (handler == "soun") {
                    // The sample entry starts 8 bytes in; after its 8-byte header come 16 bytes of
                    // reserved, reference and version fields, the channels, the sample size, 4 more
                    // bytes and the rate in 16.16.
                    var channels = stsd?.takeIf { it.limit() >= 44 }?.getShort(32)?.toInt() ?: 0
                    var rate = stsd?.takeIf { it.limit() >= 44 }?.let { (it.getInt(40) ushr 16) } ?: 0
                    val csd = sampleEntry?.takeIf { entry == "mp4a" }?.let(::audioConfig)
                    // As on a phone, the AudioSpecificConfig's rate and channels (a mono AAC entry
                    // often says 2) win over the entry's: its frequency index and channel layout.
                    if (csd != null && csd.size >= 2) {
                        val (_, index, layout) = aacFields(ByteBuffer.wrap(csd))
                        if (index < aacRates.size) rate = aacRates[index]
                        if (layout in 1..7) channels = if (layout == 7) 8 else layout
                    }
                    // An AAC frame decodes to 1024 frames; the edit keeps those from its media time on.
                    var delay = 0L
                    var padding = 0L
                    if (csd != null && edit != null && mdhd != null && movie != null && mdhd.first > 0 && movie.first > 0) {
                        delay = edit.first * rate / mdhd.first
                        padding = (samples.sizes.size * 1024L - delay - edit.second * rate / movie.first).coerceAtLeast(0)
                    }
                    return@mapNotNull Track(mime, durationUs, rate, channels, samples = samples, sampleEntry = sampleEntry, csd = csd, encoderDelay = delay.toInt(), encoderPadding = padding.toInt())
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
                Track(mime, durationUs, width = width, height = height, rotation = rotation, samples = samples, sampleEntry = sampleEntry)
            }
        }

        /**
         * (media time, duration in the movie's timescale, empty edits before it in the movie's
         * timescale) of an elst's first edit that is not empty.
         */
        private fun edit(elst: ByteBuffer?): Triple<Long, Long, Long>? {
            if (elst == null || elst.limit() < 8) return null
            val wide = elst.get(0).toInt() == 1
            val edits = (0 until elst.getInt(4)).map { 8 + it * (if (wide) 20 else 12) }.map {
                if (wide) elst.getLong(it + 8) to elst.getLong(it) else elst.getInt(it + 4).toLong() to (elst.getInt(it).toLong() and 0xFFFFFFFFL)
            }
            val first = edits.indexOfFirst { it.first >= 0 }.takeIf { it >= 0 } ?: return null
            return Triple(edits[first].first, edits[first].second, edits.take(first).sumOf { it.second })
        }

        /**
         * The sample table of an stbl; a track without one (a bare moov) has no samples. As on a
         * phone, the times go back by the edit's media time and on by the empty edits before it.
         */
        private fun samples(channel: FileChannel, stbl: Triple<String, Long, Long>?, timescale: Long, edit: Triple<Long, Long, Long>?, movieTimescale: Long): Samples {
            fun table(type: String) = payload(channel, child(channel, stbl, type), Int.MAX_VALUE)
            val none = Samples(LongArray(0), IntArray(0), LongArray(0), BooleanArray(0))
            val stsz = table("stsz") ?: return none
            val count = stsz.getInt(8)
            val sizes = IntArray(count) { if (stsz.getInt(4) != 0) stsz.getInt(4) else stsz.getInt(12 + 4 * it) }
            val chunks = table("stco")?.let { stco -> LongArray(stco.getInt(4)) { stco.getInt(8 + 4 * it).toLong() and 0xFFFFFFFFL } }
                ?: table("co64")?.let { co64 -> LongArray(co64.getInt(4)) { co64.getLong(8 + 8 * it) } } ?: return none
            val stsc = table("stsc")?.takeIf { it.getInt(4) > 0 } ?: return none
            // stsc runs: (first chunk, samples per chunk, entry index) from each first chunk on.
            val offsets = LongArray(count)
            var sample = 0
            var run = 0
            for (chunk in chunks.indices) {
                while (run + 1 < stsc.getInt(4) && stsc.getInt(8 + 12 * (run + 1)) <= chunk + 1) run++
                var at = chunks[chunk]
                repeat(stsc.getInt(12 + 12 * run)) { if (sample < count) { offsets[sample] = at; at += sizes[sample++] } }
            }
            // Decoding times from stts runs of (count, delta), plus the ctts composition offsets.
            val ticks = LongArray(count)
            table("stts")?.let { stts ->
                sample = 0
                var time = 0L
                for (entry in 0 until stts.getInt(4)) repeat(stts.getInt(8 + 8 * entry)) { if (sample < count) ticks[sample++] = time; time += stts.getInt(12 + 8 * entry) }
            }
            table("ctts")?.let { ctts ->
                sample = 0
                for (entry in 0 until ctts.getInt(4)) repeat(ctts.getInt(8 + 8 * entry)) { if (sample < count) ticks[sample++] += ctts.getInt(12 + 8 * entry) }
            }
            // Without an stss every sample is a sync sample.
            val sync = table("stss")?.let { stss ->
                BooleanArray(count).also { all -> for (entry in 0 until stss.getInt(4)) stss.getInt(8 + 4 * entry).let { if (it in 1..count) all[it - 1] = true } }
            } ?: BooleanArray(count) { true }
            val emptyUs = if (edit != null && movieTimescale > 0) edit.third * 1_000_000L / movieTimescale else 0L
            val times = LongArray(count) { if (timescale > 0) (ticks[it] - (edit?.first ?: 0L)) * 1_000_000L / timescale + emptyUs else 0L }
            return Samples(offsets, sizes, times, sync)
        }

        /**
         * The AudioSpecificConfig of an mp4a sample entry: the DecoderSpecificInfo (tag 5) inside the
         * DecoderConfigDescriptor (4) of the ES_Descriptor (3) in its esds box, which follows the
         * entry's 36 bytes of header and audio fields.
         */
        private fun audioConfig(entry: ByteArray): ByteArray? {
            val data = ByteBuffer.wrap(entry)
            var at = 36
            while (at + 8 <= entry.size && data.getInt(at) >= 8 && tag(data, at + 4) != "esds") at += data.getInt(at)
            if (at + 12 > entry.size || tag(data, at + 4) != "esds") return null
            val end = minOf(entry.size, at + data.getInt(at))
            var read = at + 12
            while (read < end) {
                val kind = data.get(read++).toInt()
                var length = 0
                do {
                    val part = data.get(read++).toInt()
                    length = (length shl 7) or (part and 0x7F)
                } while (part and 0x80 != 0)
                when (kind) {
                    // ES_ID, then flags for a dependence id, a URL and an OCR id that may follow.
                    3 -> {
                        val flags = data.get(read + 2).toInt()
                        read += 3
                        if (flags and 0x80 != 0) read += 2
                        if (flags and 0x40 != 0) read += 1 + (data.get(read).toInt() and 0xFF)
                        if (flags and 0x20 != 0) read += 2
                    }
                    // Object type, stream type, buffer size and the two bit rates.
                    4 -> read += 13
                    5 -> return entry.copyOfRange(read, minOf(end, read + length))
                    else -> read += length
                }
            }
            return null
        }
    }
}
