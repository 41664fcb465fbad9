/*
 * Stands in for the phone's MP4 writer (android.media.MediaMuxer, part of its media framework): a
 * Robolectric shadow set for every run in robolectric.properties, replacing Robolectric's own. For
 * MUXER_OUTPUT_MPEG_4 it writes the samples it is given unchanged into one mdat, in the order they
 * come, and at stop a moov with a track for each added format: the sample entry the host extractor
 * read (MediaFile.SampleEntry), the size and rotation of a video track, and sample tables with each
 * sample's place, size, sync flag and time (video in 1/90000 s, sound in its sample rate). The
 * decoding times are the presentation times in order, moved back by the largest reordering; an edit
 * list starts each track at its first presentation time. Other output formats are not written here.
 */
package com.zendaza.host

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMuxer::class)
class HostMediaMuxer {
    private class Track(val format: MediaFormat) {
        val video = format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")
        val timescale = if (video) 90_000L else format.getInteger(MediaFormat.KEY_SAMPLE_RATE).toLong()
        val offsets = ArrayList<Long>()
        val sizes = ArrayList<Int>()
        val times = ArrayList<Long>()
        val sync = ArrayList<Boolean>()
    }

    private var file: RandomAccessFile? = null
    private var mdat = 0L
    private val tracks = mutableListOf<Track>()

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        require(format == MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) { "Output format $format is not written here." }
        file = RandomAccessFile(path, "rw").apply { setLength(0) }
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        require(format.containsKey(MediaFile.SampleEntry)) { "No sample entry for ${format.getString(MediaFormat.KEY_MIME)}." }
        tracks += Track(MediaFormat(format))
        return tracks.size - 1
    }

    /** ftyp, then an mdat header with a 64-bit size that stop fills in. */
    @Implementation
    protected fun start() {
        val output = checkNotNull(file)
        output.write(box("ftyp") { writeBytes("isom"); writeInt(0x200); writeBytes("isomiso2mp41") })
        mdat = output.length()
        output.write(ByteBuffer.allocate(16).putInt(1).put("mdat".toByteArray()).putLong(16).array())
    }

    @Implementation
    protected fun writeSampleData(index: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val output = checkNotNull(file)
        val track = tracks[index]
        val data = buffer.duplicate()
        data.limit(info.offset + info.size)
        data.position(info.offset)
        track.offsets += output.length()
        track.sizes += info.size
        track.times += info.presentationTimeUs
        track.sync += info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        output.seek(output.length())
        output.channel.write(data)
    }

    @Implementation
    protected fun stop() {
        val output = checkNotNull(file)
        val end = output.length()
        output.seek(mdat + 8)
        output.writeLong(end - mdat)
        // The movie's clock counts milliseconds; the earliest track starts at its time 0.
        val start = tracks.filter { it.times.isNotEmpty() }.minOfOrNull { it.times.min() } ?: 0L
        val traks = tracks.mapIndexed { index, track -> trak(index + 1, track, start) }
        val duration = traks.maxOfOrNull { it.second } ?: 0L
        output.seek(end)
        output.write(box("moov") {
            write(box("mvhd") {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(duration.toInt())
                writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); matrix(0); write(ByteArray(24)); writeInt(tracks.size + 1)
            })
            traks.forEach { write(it.first) }
        })
    }

    @Implementation
    protected fun release() {
        file?.close()
        file = null
    }

    /** The trak box of a track and its length in the movie's milliseconds, from its first time on. */
    private fun trak(id: Int, track: Track, movieStart: Long): Pair<ByteArray, Long> {
        val count = track.times.size
        val ticks = track.times.map { Math.round(it * track.timescale / 1_000_000.0) }
        val sorted = ticks.sorted()
        val delay = (0 until count).maxOfOrNull { sorted[it] - ticks[it] } ?: 0L
        // Decoding times start at 0; each sample lasts until the next, the last as long as the one before.
        val decoding = sorted.map { it - (sorted.firstOrNull() ?: 0L) }
        val deltas = (0 until count).map { if (it + 1 < count) decoding[it + 1] - decoding[it] else if (count > 1) decoding[it] - decoding[it - 1] else 0L }
        val mediaDuration = deltas.sum()
        val offsets = (0 until count).map { ticks[it] - sorted[it] + delay }
        val empty = if (count > 0) (sorted[0] * 1_000_000L / track.timescale - movieStart) / 1000 else 0L
        val mediaMs = mediaDuration * 1000 / track.timescale
        val length = empty + mediaMs
        val rotation = if (track.video && track.format.containsKey(MediaFormat.KEY_ROTATION)) track.format.getInteger(MediaFormat.KEY_ROTATION) else 0
        val entry = track.format.getByteBuffer(MediaFile.SampleEntry)!!.duplicate()
        val trak = box("trak") {
            write(box("tkhd") {
                writeInt(3); writeInt(0); writeInt(0); writeInt(id); writeInt(0); writeInt(length.toInt()); write(ByteArray(8))
                writeShort(0); writeShort(0); writeShort(if (track.video) 0 else 0x100); writeShort(0); matrix(rotation)
                writeInt(if (track.video) track.format.getInteger(MediaFormat.KEY_WIDTH) shl 16 else 0)
                writeInt(if (track.video) track.format.getInteger(MediaFormat.KEY_HEIGHT) shl 16 else 0)
            })
            write(box("edts") {
                write(box("elst") {
                    writeInt(0); writeInt(if (empty > 0) 2 else 1)
                    if (empty > 0) { writeInt(empty.toInt()); writeInt(-1); writeInt(0x10000) }
                    writeInt(mediaMs.toInt()); writeInt(delay.toInt()); writeInt(0x10000)
                })
            })
            write(box("mdia") {
                write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(track.timescale.toInt()); writeInt(mediaDuration.toInt()); writeShort(0x55C4); writeShort(0) })
                write(box("hdlr") { writeInt(0); writeInt(0); writeBytes(if (track.video) "vide" else "soun"); write(ByteArray(12)); writeBytes(if (track.video) "VideoHandler\u0000" else "SoundHandler\u0000") })
                write(box("minf") {
                    write(if (track.video) box("vmhd") { writeInt(1); write(ByteArray(8)) } else box("smhd") { writeInt(0); writeInt(0) })
                    write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                    write(box("stbl") {
                        write(box("stsd") { writeInt(0); writeInt(1); write(ByteArray(entry.remaining()).also { entry.get(it) }) })
                        write(box("stts") { runs(deltas) })
                        if (offsets.any { it != 0L }) write(box("ctts") { runs(offsets) })
                        if (!track.sync.all { it }) write(box("stss") {
                            writeInt(0); writeInt(track.sync.count { it })
                            track.sync.forEachIndexed { index, sync -> if (sync) writeInt(index + 1) }
                        })
                        // One sample per chunk.
                        write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(1); writeInt(1) })
                        write(box("stsz") { writeInt(0); writeInt(0); writeInt(count); track.sizes.forEach(::writeInt) })
                        write(box("co64") { writeInt(0); writeInt(count); track.offsets.forEach(::writeLong) })
                    })
                })
            })
        }
        return trak to length
    }

    /** Version and flags, then (count, value) runs of equal values. */
    private fun DataOutputStream.runs(values: List<Long>) {
        val runs = mutableListOf<Pair<Int, Long>>()
        values.forEach { value -> if (runs.lastOrNull()?.second == value) runs[runs.size - 1] = runs.last().first + 1 to value else runs += 1 to value }
        writeInt(0); writeInt(runs.size)
        runs.forEach { (count, value) -> writeInt(count); writeInt(value.toInt()) }
    }

    /** A display matrix turning the picture by the given degrees clockwise. */
    private fun DataOutputStream.matrix(rotation: Int) {
        val one = 0x10000
        val (a, b, c, d) = when (rotation) {
            90 -> listOf(0, one, -one, 0)
            180 -> listOf(-one, 0, 0, -one)
            270 -> listOf(0, -one, one, 0)
            else -> listOf(one, 0, 0, one)
        }
        listOf(a, b, 0, c, d, 0, 0, 0, 0x40000000).forEach(::writeInt)
    }

    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val content = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        return ByteBuffer.allocate(8).putInt(8 + content.size).put(type.toByteArray()).array() + content
    }
}
