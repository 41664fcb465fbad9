/*
 * Stands in for the phone's audio decoder (android.media.MediaCodec, part of its media chips): a
 * Robolectric shadow set for every run in robolectric.properties, replacing Robolectric's own. The
 * only codec here is the raw PCM decoder, which hands the PCM it is given straight back out, buffer
 * for buffer with the same times and flags, in the configured format. Other types have no decoder
 * on this stand-in, so creating one fails as it does on a phone without that codec.
 */
package com.zendaza.host

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaCodec::class)
class HostMediaCodec {
    private class Output(val data: ByteBuffer, val timeUs: Long, val flags: Int)

    private var format: MediaFormat? = null
    private var input = ByteBuffer.allocateDirect(64 * 1024)
    private var inputFree = true
    private var formatReported = false
    private val pending = ArrayDeque<Output>()
    private val dequeued = HashMap<Int, Output>()
    private var nextIndex = 1

    @Implementation
    protected fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) = __constructor__(name, nameIsType, encoder, -1, -1)

    @Implementation
    protected fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean, pid: Int, uid: Int) {
        if (encoder || !nameIsType || name != "audio/raw") throw IOException("Failed to allocate component instance for $name.")
    }

    @Implementation
    protected fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        this.format = MediaFormat(format)
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            input = ByteBuffer.allocateDirect(maxOf(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 4096))
        }
    }

    @Implementation
    protected fun start() {
        checkNotNull(format) { "The codec is not configured." }
    }

    @Implementation
    protected fun dequeueInputBuffer(timeoutUs: Long): Int {
        if (!inputFree) return MediaCodec.INFO_TRY_AGAIN_LATER
        inputFree = false
        return 0
    }

    @Implementation
    protected fun getInputBuffer(index: Int): ByteBuffer? = if (index == 0) input.also { it.clear() } else null

    @Implementation
    protected fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        check(index == 0 && !inputFree) { "Input buffer $index was not dequeued." }
        val copy = ByteBuffer.allocate(size)
        val source = input.duplicate()
        source.limit(offset + size)
        source.position(offset)
        copy.put(source)
        copy.flip()
        pending.addLast(Output(copy, presentationTimeUs, flags))
        inputFree = true
    }

    @Implementation
    protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (!formatReported) {
            formatReported = true
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        }
        val next = pending.removeFirstOrNull() ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        val index = nextIndex++
        dequeued[index] = next
        info.set(0, next.data.limit(), next.timeUs, next.flags)
        return index
    }

    @Implementation
    protected fun getOutputBuffer(index: Int): ByteBuffer? = dequeued[index]?.data?.duplicate()

    @Implementation
    protected fun getOutputFormat(index: Int): MediaFormat = MediaFormat(checkNotNull(format))

    @Implementation
    protected fun getOutputFormat(): MediaFormat = MediaFormat(checkNotNull(format))

    @Implementation
    protected fun releaseOutputBuffer(index: Int, render: Boolean) {
        dequeued.remove(index)
    }

    @Implementation
    protected fun stop() {
        pending.clear()
        dequeued.clear()
        inputFree = true
        formatReported = false
    }

    @Implementation
    protected fun release() {
        stop()
        format = null
    }
}
