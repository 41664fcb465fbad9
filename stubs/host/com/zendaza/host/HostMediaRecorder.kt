/*
 * Stands in for the phone's microphone and recorder (android.media.MediaRecorder): a Robolectric
 * shadow set for every run in robolectric.properties, replacing Robolectric's own. It records the
 * time between start and stop on the (Robolectric) clock and, at stop, writes that much sound as
 * 16-bit PCM WAV to the output file at the sampling rate and channel count it was given: a quiet
 * 440 Hz tone, the stand-in microphone's room. The chosen container and encoder are not honoured
 * (no encoder stands in); a take with no recorded time fails at stop as on a phone.
 */
package com.zendaza.host

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class HostMediaRecorder {
    private var output: String? = null
    private var sampleRate = 8_000
    private var channels = 1
    private var prepared = false
    private var startedAt = -1L

    @Implementation
    protected fun setAudioSource(source: Int) = Unit

    @Implementation
    protected fun setOutputFormat(format: Int) = Unit

    @Implementation
    protected fun setAudioEncoder(encoder: Int) = Unit

    @Implementation
    protected fun setAudioEncodingBitRate(bitRate: Int) = Unit

    @Implementation
    protected fun setMaxFileSize(bytes: Long) = Unit

    @Implementation
    protected fun setOutputFile(path: String) {
        output = path
    }

    @Implementation
    protected fun setAudioSamplingRate(rate: Int) {
        sampleRate = rate
    }

    @Implementation
    protected fun setAudioChannels(count: Int) {
        channels = count
    }

    @Implementation
    protected fun prepare() {
        checkNotNull(output) { "No output file." }
        prepared = true
    }

    @Implementation
    protected fun start() {
        check(prepared) { "start called before prepare." }
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun stop() {
        check(startedAt >= 0) { "stop called before start." }
        val frames = (SystemClock.elapsedRealtime() - startedAt) * sampleRate / 1000
        startedAt = -1
        prepared = false
        if (frames <= 0) throw RuntimeException("stop failed.")
        val data = ByteBuffer.allocate((frames * channels * 2).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        for (frame in 0 until frames) {
            val sample = (1_000 * sin(2 * PI * 440 * frame / sampleRate)).toInt().toShort()
            repeat(channels) { data.putShort(sample) }
        }
        RandomAccessFile(File(checkNotNull(output)), "rw").use { file ->
            file.setLength(0)
            file.write(Wav.header(sampleRate, channels, data.capacity()))
            file.write(data.array())
        }
    }

    @Implementation
    protected fun reset() {
        startedAt = -1
        prepared = false
        output = null
    }

    @Implementation
    protected fun release() = reset()
}
