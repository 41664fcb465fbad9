/*
 * Stands in for the phone's media extractor (android.media.MediaExtractor, part of its media chips):
 * a Robolectric shadow set for every run in robolectric.properties, replacing Robolectric's own. It
 * lists the tracks MediaFile reads from the file's content and hands out the PCM samples of a WAV
 * track in chunks, with their presentation times, as the phone's WAV extractor does, and the
 * samples of an MP4 track one by one in decode order, as stored in the file, with their
 * presentation times from its sample table, moved by its edit list, and its sync flags.
 */
package com.zendaza.host

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class HostMediaExtractor {
    private var media: MediaFile? = null
    private var selected = -1
    private var position = 0L
    /** Bytes of the sample last read; advance steps over them (or one chunk if none was read). */
    private var lastRead = 0

    @Implementation
    protected fun setDataSource(path: String) {
        release()
        media = MediaFile.open(path)
    }

    @Implementation
    protected fun setDataSource(descriptor: FileDescriptor) {
        release()
        media = MediaFile.open(descriptor)
    }

    @Implementation
    protected fun getTrackCount(): Int = media?.tracks?.size ?: 0

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat = track(index).format()

    @Implementation
    protected fun selectTrack(index: Int) {
        track(index)
        selected = index
        position = 0
        lastRead = 0
    }

    /** For an MP4 track, position counts samples; for PCM, bytes. */
    @Implementation
    protected fun getSampleTrackIndex(): Int =
        if (selected >= 0 && position < (track(selected).samples?.sizes?.size?.toLong() ?: track(selected).dataSize)) selected else -1

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (getSampleTrackIndex() < 0) return -1
        val track = track(selected)
        val samples = track.samples
        val count = if (samples != null) {
            samples.sizes[position.toInt()].also { require(it <= buffer.capacity() - offset) { "The buffer is too small for the sample." } }
        } else minOf(track.dataSize - position, (buffer.capacity() - offset).toLong(), MediaFile.ChunkFrames.toLong() * track.frameBytes)
            .toInt() / track.frameBytes * track.frameBytes
        val target = buffer.duplicate()
        target.clear()
        target.position(offset)
        target.limit(offset + count)
        val channel = checkNotNull(media).channel
        val start = samples?.offsets?.get(position.toInt()) ?: (track.dataOffset + position)
        while (target.hasRemaining()) {
            if (channel.read(target, start + (target.position() - offset)) < 0) throw IOException("The file ended early.")
        }
        buffer.position(offset)
        buffer.limit(offset + count)
        lastRead = count
        return count
    }

    @Implementation
    protected fun getSampleTime(): Long {
        if (getSampleTrackIndex() < 0) return -1
        val track = track(selected)
        track.samples?.let { return it.timesUs[position.toInt()] }
        return position / track.frameBytes * 1_000_000L / track.sampleRate
    }

    /** PCM chunks are all sync samples. */
    @Implementation
    protected fun getSampleFlags(): Int {
        if (getSampleTrackIndex() < 0) return -1
        val sync = track(selected).samples?.sync?.get(position.toInt()) ?: true
        return if (sync) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    }

    @Implementation
    protected fun advance(): Boolean {
        if (getSampleTrackIndex() < 0) return false
        val track = track(selected)
        val step = if (lastRead > 0) lastRead.toLong() else MediaFile.ChunkFrames.toLong() * track.frameBytes
        position = if (track.samples != null) position + 1 else minOf(track.dataSize, position + step)
        lastRead = 0
        return getSampleTrackIndex() >= 0
    }

    @Implementation
    protected fun release() {
        media?.close()
        media = null
        selected = -1
        position = 0
    }

    private fun track(index: Int) = media?.tracks?.getOrNull(index) ?: throw IllegalArgumentException("No track $index.")
}
