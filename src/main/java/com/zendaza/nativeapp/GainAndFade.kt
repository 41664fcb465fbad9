/*
 * Adds a Media3 audio step that scales 16-bit PCM by a fixed gain and a linear fade envelope
 * driven by a running frame counter. onConfigure passes 16-bit input through unchanged, queueInput
 * advances the counter once per frame, and onFlush resets it so the envelope restarts at time
 * zero.
 */
package com.zendaza.nativeapp

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

@Suppress("UnsafeOptInUsageError")
class GainAndFade(
    private val gain: Float,
    private val durationMs: Long,
    private val fadeIn: Float,
    private val fadeOut: Float
) : BaseAudioProcessor() {
    /**
     * Frames processed since the last flush; gives the envelope's time.
     */
    private var frame = 0L

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun onFlush() {
        frame = 0
    }

    // Scales each 16-bit sample by the gain and a linear fade-in/fade-out envelope.
    override fun queueInput(inputBuffer: ByteBuffer) {
        // Output length equals input length, since the format is unchanged.
        val output = replaceOutputBuffer(inputBuffer.remaining()).order(ByteOrder.LITTLE_ENDIAN)
        val input = inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val channels = inputAudioFormat.channelCount
        val rate = inputAudioFormat.sampleRate.toFloat()
        while (input.remaining() >= channels * 2) {
            val time = frame++ / rate
            val start = if (fadeIn > 0f) (time / fadeIn).coerceIn(0f, 1f) else 1f
            // Example: with durationMs 10000 and fadeOut 2, time 9 seconds gives volume 0.5,
            // falling to 0 at the end.
            val end = if (fadeOut > 0f) ((durationMs / 1000f - time) / fadeOut).coerceIn(0f, 1f) else 1f
            val volume = gain * minOf(start, end)
            repeat(channels) {
                // Clamping stops gains above 1 from wrapping past the 16-bit range.
                output.putShort((input.short * volume).toInt().coerceIn(-32768, 32767).toShort())
            }
        }
        // Any trailing partial frame is marked consumed without being output.
        input.position(input.limit())
        output.flip()
    }

    companion object {
        /**
         * Example: 6 dB gives about 2.0, and -20 dB gives 0.1.
         */
        fun fromDecibels(db: Float): Float = 10.0.pow(db / 20.0).toFloat()
    }
}
