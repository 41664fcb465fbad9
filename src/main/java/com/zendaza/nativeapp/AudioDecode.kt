/*
 * Decodes the first audio track of a file through MediaCodec into 16-bit little-endian PCM and
 * hands it, buffer by buffer, to callers that measure the peak, write a WAV, shorten long silences
 * or draw a waveform bitmap. Every caller goes through pcm and passes a callback that runs on each
 * decoded chunk, while the decode loop checks coroutine cancellation. The two WAV writers reserve
 * a 44-byte header, stream samples after it, then fill in the header from the final file length.
 * Each then decodes its own output once as a check.
 */
package com.zendaza.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object AudioDecode {
    /**
     * Sample rate in Hz and interleaved channel count of decoded output. Data-class equality lets
     * callers reject a format change between chunks.
     */
    data class PcmFormat(val sampleRate: Int, val channels: Int)

    /** Decodes via Android's built-in audio codecs and delivers signed 16-bit little-endian PCM. */
    fun pcm(
        file: File,
        stopAfterFirstBuffer: Boolean = false,
        checkActive: () -> Unit = {},
        consume: (PcmFormat, ByteBuffer) -> Unit
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.path)
            // Picks the first track whose MIME type starts with audio/. A file with no such track
            // fails here, before any codec is created.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("No audio track could be decoded.")
            val inputFormat = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            codec = MediaCodec.createDecoderByType(requireNotNull(inputFormat.getString(MediaFormat.KEY_MIME)))
            // Asks the decoder for 16-bit PCM. The encoding of each output buffer is still checked
            // before its samples are used.
            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            // sentEos stops input feeding once end of stream is queued. decodedAny records
            // that some non-empty buffer reached consume, so an end of stream with nothing decoded
            // becomes an error.
            var sentEos = false
            var finished = false
            var idlePolls = 0
            var decodedAny = false
            val info = MediaCodec.BufferInfo()
            while (!finished) {
                // Runs once per loop pass, so a cancelled coroutine throws here and the outer
                // finally still releases the codec and extractor.
                checkActive()
                if (!sentEos) {
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val input = checkNotNull(codec.getInputBuffer(inputIndex))
                        input.clear()
                        val size = extractor.readSampleData(input, 0)
                        // readSampleData returns a negative size when no samples remain. An empty
                        // buffer flagged END_OF_STREAM then tells the codec to drain.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sentEos = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime.coerceAtLeast(0), 0)
                            extractor.advance()
                        }
                    }
                }
                when (val index = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED, MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    // idlePolls counts consecutive timed-out 10 ms output waits and is reset by
                    // any real buffer. 750 in a row, roughly 7.5 seconds or more, aborts the
                    // decode.
                    MediaCodec.INFO_TRY_AGAIN_LATER -> if (++idlePolls >= 750) {
                        throw IllegalStateException("Audio decoding stopped responding.")
                    }
                    else -> if (index >= 0) try {
                        idlePolls = 0
                        if (info.size > 0) {
                            // The format is read per buffer so the sample rate and channel count
                            // reflect any earlier format change.
                            val outputFormat = codec.getOutputFormat(index)
                            if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                            ) throw IllegalStateException("This device could not decode the audio as PCM 16-bit.")
                            val source = checkNotNull(codec.getOutputBuffer(index))
                            // Narrowing position and limit to the valid range and slicing gives
                            // consume only the decoded bytes, starting at index 0. The buffer goes
                            // back to the codec in the finally, so consume must not keep the
                            // chunk.
                            source.position(info.offset)
                            source.limit(info.offset + info.size)
                            val chunk = source.slice().order(ByteOrder.LITTLE_ENDIAN)
                            consume(
                                PcmFormat(
                                    outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                    outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                ),
                                chunk
                            )
                            decodedAny = true
                            // Ends after the first non-empty buffer. The WAV writers use this to
                            // check that their output decodes.
                            if (stopAfterFirstBuffer) {
                                finished = true
                            }
                        }
                        if (!finished && info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            if (!decodedAny) throw IllegalStateException("No audio samples could be decoded.")
                            finished = true
                        }
                    } finally {
                        codec.releaseOutputBuffer(index, false)
                    }
                }
            }
        } finally {
            // Runs on normal exit, on error and on cancellation alike.
            codec?.release()
            extractor.release()
        }
    }

    /**
     * Returns the largest absolute sample over all channels as a fraction of 32768. For example, a
     * peak of 16384 gives 0.5 and a sample of -32768 gives exactly 1.0. A trailing odd byte in a
     * chunk is left unread.
     */
    suspend fun peak(file: File): Float {
        val context = currentCoroutineContext()
        var current = 0
        pcm(file, checkActive = context::ensureActive) { _, chunk ->
            while (chunk.remaining() >= 2) current = maxOf(current, abs(chunk.short.toInt()))
        }
        return current / 32_768f
    }

    suspend fun wav(file: File, output: File, mono: Boolean) {
        val context = currentCoroutineContext()
        RandomAccessFile(output, "rw").use { wav ->
            // Reserve room for the header, written once the data size is known.
            wav.setLength(44)
            wav.seek(44)
            var source: PcmFormat? = null
            var outputChannels = 0
            pcm(file, checkActive = context::ensureActive) { format, chunk ->
                if (source != null && source != format) throw IllegalStateException("The audio format changed mid-file.")
                source = format
                outputChannels = if (mono) 1 else format.channels
                val bytes = ByteArray(chunk.remaining())
                // The down-mix averages each frame with integer division, so samples 1000 and
                // -3000 give -1000. Only mixed.position() bytes are written, which is one sample
                // per frame.
                if (mono && format.channels > 1) {
                    val mixed = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    while (chunk.remaining() >= format.channels * 2) {
                        var sum = 0
                        repeat(format.channels) { sum += chunk.short }
                        mixed.putShort((sum / format.channels).toShort())
                    }
                    wav.write(bytes, 0, mixed.position())
                } else {
                    chunk.get(bytes)
                    wav.write(bytes)
                }
                // The cap is tested after each chunk, so the file can pass 256 MB by at most one
                // chunk before the throw.
                if (wav.length() > 256L * 1024 * 1024) {
                    throw IllegalStateException("The WAV exceeds 256 MB. Trim the audio before converting.")
                }
            }
            // source is set by the first chunk. The header's channel count is 1 when mono was
            // requested.
            writeHeader(wav, checkNotNull(source).sampleRate, outputChannels)
        }
        // Decode the written file once to make sure it is readable.
        pcm(output, stopAfterFirstBuffer = true, consume = { _, _ -> })
    }

    suspend fun shortenSilences(file: File, output: File, thresholdDb: Float, minimumGap: Float) {
        val context = currentCoroutineContext()
        // Converts the dB threshold to a magnitude on the 32768 sample scale. A block is silent
        // only if its peak is below this value.
        val threshold = (32_768 * GainAndFade.fromDecibels(thresholdDb)).toInt()
        RandomAccessFile(output, "rw").use { wav ->
            // Reserve room for the header, written once the data size is known.
            wav.setLength(44)
            wav.seek(44)
            var format: PcmFormat? = null
            // pending collects one block of frames, and pendingPeak is its largest absolute
            // sample. silentRun counts frames in the current silent stretch, and cutStart is the
            // file offset where that stretch began.
            var pending = ByteBuffer.allocate(0)
            var pendingPeak = 0
            var silentRun = 0
            var cutStart = 0L
            var shortened = false

            // Classifies one buffered block by its peak and writes it. Silent blocks are written
            // normally until silentRun reaches minimumGap seconds of frames. At that point the
            // file is truncated to cutStart plus at most 50 ms, and later silent blocks of the run
            // are dropped until a loud block resets it. Example at 44100 Hz stereo with minimumGap
            // 0.5: the cut comes at 22050 silent frames, and 2205 frames (8820 bytes) are kept.
            fun flush(activeFormat: PcmFormat) {
                val byteCount = pending.position()
                if (byteCount == 0) return
                val frames = byteCount / (activeFormat.channels * 2)
                val silent = pendingPeak < threshold
                if (silent) {
                    // filePointer is where this first silent block is about to be written.
                    if (silentRun == 0) cutStart = wav.filePointer
                    silentRun += frames
                    if (!shortened && silentRun >= minimumGap * activeFormat.sampleRate) {
                        // Keep at most 50 ms of a long silence.
                        val kept = minOf(silentRun, activeFormat.sampleRate / 20) * activeFormat.channels * 2
                        wav.setLength(cutStart + kept)
                        wav.seek(cutStart + kept)
                        shortened = true
                    }
                    if (!shortened) wav.write(pending.array(), 0, byteCount)
                } else {
                    silentRun = 0
                    shortened = false
                    wav.write(pending.array(), 0, byteCount)
                }
                if (wav.length() > 256L * 1024 * 1024) {
                    throw IllegalStateException("The edited WAV exceeds 256 MB. Trim the audio first.")
                }
                pending.clear()
                pendingPeak = 0
            }

            pcm(file, checkActive = context::ensureActive) { incoming, chunk ->
                if (format != null && format != incoming) throw IllegalStateException("The audio format changed mid-file.")
                if (format == null) {
                    format = incoming
                    // Sizes pending to sampleRate/100 frames, at least one, so each flush covers
                    // about 10 ms. For example, 44100 Hz stereo gives 1764 bytes.
                    pending = ByteBuffer.allocate((incoming.sampleRate / 100).coerceAtLeast(1) * incoming.channels * 2)
                        .order(ByteOrder.LITTLE_ENDIAN)
                }
                while (chunk.remaining() >= 2) {
                    val sample = chunk.short.toInt()
                    pendingPeak = maxOf(pendingPeak, abs(sample))
                    pending.putShort(sample.toShort())
                    if (!pending.hasRemaining()) flush(incoming)
                }
            }
            val decoded = checkNotNull(format)
            // Writes the final, possibly partial block.
            flush(decoded)
            writeHeader(wav, decoded.sampleRate, decoded.channels)
        }
        // Decode the written file once to make sure it is readable.
        pcm(output, stopAfterFirstBuffer = true, consume = { _, _ -> })
    }

    private fun writeHeader(file: RandomAccessFile, sampleRate: Int, channels: Int) {
        // Derives the data size from the file length after the header. Under the callers' 256 MB
        // caps it fits in an Int.
        val dataSize = (file.length() - 44).toInt()
        if (dataSize <= 0) throw IllegalStateException("No sound remained after applying the edit.")
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Standard PCM WAV header with a RIFF size equal to the file length minus 8. For
            // example, 44100 Hz stereo gives a byte rate of 176400 and a block align of 4.
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(channels.toShort()); putInt(sampleRate); putInt(sampleRate * channels * 2)
            putShort((channels * 2).toShort()); putShort(16); put("data".toByteArray()); putInt(dataSize)
            file.seek(0)
            file.write(array())
        }
    }

    suspend fun waveform(file: File, durationMs: Long, shape: Shape): Bitmap {
        val columns = 240
        val levels = FloatArray(columns)
        var frame = 0L
        pcm(file, checkActive = currentCoroutineContext()::ensureActive) { format, chunk ->
            val totalFrames = durationMs * format.sampleRate / 1000
            while (chunk.remaining() >= format.channels * 2) {
                val index = (frame++ * columns / totalFrames.coerceAtLeast(1)).toInt().coerceIn(0, levels.lastIndex)
                repeat(format.channels) {
                    levels[index] = maxOf(levels[index], abs(chunk.short.toInt()) / 32_768f)
                }
            }
        }
        // Height follows from shape.ratio, so a ratio of 2 gives 480 pixels.
        val width = 960
        val height = (width / shape.ratio).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val center = height / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF2947D8.toInt()
            strokeWidth = 2.8f
        }
        // Columns are scaled to the loudest one. The 0.001 floor avoids dividing by zero for an
        // all-silent file.
        val maximum = levels.maxOrNull()?.coerceAtLeast(0.001f) ?: 1f
        for (index in 0 until columns) {
            // Lines reach at most 84% of half the height and are never shorter than 1 pixel on
            // each side of centre. The columns sit 4 pixels apart, centred at x = 2, 6, and so on.
            val amplitude = (levels[index] / maximum * center * 0.84f).coerceAtLeast(1f)
            val x = (index + 0.5f) * width / columns
            canvas.drawLine(x, center - amplitude, x, center + amplitude, paint)
        }
        return bitmap
    }
}
