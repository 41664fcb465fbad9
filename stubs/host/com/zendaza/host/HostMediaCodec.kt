/*
 * Stands in for the phone's audio decoder (android.media.MediaCodec, part of its media chips): a
 * Robolectric shadow set for every run in robolectric.properties, replacing Robolectric's own. The
 * raw PCM decoder hands the PCM it is given straight back out, buffer for buffer with the same times
 * and flags, in the configured format. The AAC decoder hands the access units it is given, each with
 * an ADTS header made from csd-0, to one run of the machine's ffmpeg, and hands back its 16-bit PCM
 * at the track's rate and channels, timed from the first input, less the encoder delay at the start
 * and the encoder padding at the end, as a phone's decoder drops them. Other types have no decoder
 * on this stand-in, so creating one fails as it does on a phone without that codec.
 */
package com.zendaza.host

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaCodec::class)
class HostMediaCodec {
    private class Output(val data: ByteBuffer, val timeUs: Long, val flags: Int)

    private var format: MediaFormat? = null
    private var input = ByteBuffer.allocateDirect(64 * 1024)
    private var inputFree = true
    private var formatReported = false
    private val pending = LinkedBlockingQueue<Output>()
    private var ffmpeg: Process? = null
    private var adts = ByteArray(0)
    @Volatile private var firstTimeUs = -1L
    private val dequeued = HashMap<Int, Output>()
    private var nextIndex = 1

    @Implementation
    protected fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) = __constructor__(name, nameIsType, encoder, -1, -1)

    @Implementation
    protected fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean, pid: Int, uid: Int) {
        if (encoder || !nameIsType || name !in setOf("audio/raw", Aac)) throw IOException("Failed to allocate component instance for $name.")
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
        val format = checkNotNull(format) { "The codec is not configured." }
        if (format.getString(MediaFormat.KEY_MIME) == Aac) decode(format)
    }

    /**
     * Starts ffmpeg on an ADTS stream and a thread that hands its PCM out in buffers of up to 1024
     * frames, holding back the padding; the end of its output is the end of stream, and a failed
     * run an error.
     */
    private fun decode(format: MediaFormat) {
        val (type, frequency, layout) = MediaFile.aacFields(checkNotNull(format.getByteBuffer("csd-0")) { "AAC without csd-0." })
        val profile = (type - 1).coerceIn(0, 3)
        adts = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), ((profile shl 6) or (frequency shl 2) or (layout shr 2)).toByte(), ((layout and 3) shl 6).toByte(), 0, 0x1F, 0xFC.toByte())
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        this.format = MediaFormat.createAudioFormat("audio/raw", rate, channels).apply { setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) }
        val process = ProcessBuilder(
            "ffmpeg", "-v", "error", "-probesize", "32", "-analyzeduration", "0", "-f", "aac", "-i", "pipe:0",
            "-f", "s16le", "-ar", "$rate", "-ac", "$channels", "-flush_packets", "1", "pipe:1",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        ffmpeg = process
        val frameBytes = channels * 2
        var skip = format.getInteger(MediaFormat.KEY_ENCODER_DELAY, 0) * frameBytes
        val padding = format.getInteger(MediaFormat.KEY_ENCODER_PADDING, 0) * frameBytes
        Thread {
            var frames = 0L
            var held = ByteArray(0)
            val stream = process.inputStream
            while (true) {
                val bytes = stream.readNBytes(1024 * frameBytes)
                if (bytes.isEmpty()) break
                val dropped = minOf(skip, bytes.size)
                skip -= dropped
                held += bytes.copyOfRange(dropped, bytes.size)
                val ready = held.size - padding
                if (ready <= 0) continue
                pending.put(Output(ByteBuffer.wrap(held.copyOfRange(0, ready)), firstTimeUs.coerceAtLeast(0) + frames * 1_000_000L / rate, 0))
                held = held.copyOfRange(ready, held.size)
                frames += ready / frameBytes
            }
            val failed = process.waitFor() != 0
            val endUs = firstTimeUs.coerceAtLeast(0) + frames * 1_000_000L / rate
            pending.put(Output(ByteBuffer.allocate(0), endUs, if (failed) -1 else MediaCodec.BUFFER_FLAG_END_OF_STREAM))
        }.apply { isDaemon = true }.start()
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
        ffmpeg?.let { process ->
            if (firstTimeUs < 0) firstTimeUs = presentationTimeUs
            if (size > 0) {
                // The ADTS frame length (13 bits) counts the 7-byte header too.
                val length = size + 7
                adts[3] = ((adts[3].toInt() and 0xC0) or (length shr 11)).toByte()
                adts[4] = (length shr 3).toByte()
                adts[5] = (((length and 7) shl 5) or 0x1F).toByte()
                process.outputStream.write(adts)
                val data = input.duplicate()
                data.limit(offset + size)
                data.position(offset)
                process.outputStream.write(ByteArray(size).also { data.get(it) })
                process.outputStream.flush()
            }
            if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) process.outputStream.close()
            inputFree = true
            return
        }
        val copy = ByteBuffer.allocate(size)
        val source = input.duplicate()
        source.limit(offset + size)
        source.position(offset)
        copy.put(source)
        copy.flip()
        pending.put(Output(copy, presentationTimeUs, flags))
        inputFree = true
    }

    @Implementation
    protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (!formatReported) {
            formatReported = true
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        }
        val next = pending.poll(timeoutUs.coerceAtLeast(0), TimeUnit.MICROSECONDS) ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        if (next.flags < 0) throw IllegalStateException("ffmpeg could not decode the audio.")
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
        ffmpeg?.destroy()
        ffmpeg = null
        firstTimeUs = -1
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

    private companion object {
        const val Aac = "audio/mp4a-latm"
    }
}
