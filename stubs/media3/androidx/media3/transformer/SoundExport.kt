/*
 * Stand-in helper for Transformer (Transformer.kt), standing for the sound half of media3's export
 * pipeline: its WAV extractor, its sound decoders (the machine's ffmpeg decodes any other file's
 * sound to 16-bit PCM WAV), its audio graph (clipping, the items' AudioProcessors, format
 * conversion, back-to-back sequences, looping and mixing) and, in place of the phone's AAC
 * encoder, a 16-bit PCM WAV writer. Anything that needs picture is refused with an ExportException,
 * because video frames are a phone's renderer's work (README, "Stand-ins").
 */
package androidx.media3.transformer

import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

internal class SoundExport(
    private val composition: Composition,
    private val output: File,
    private val progress: (Int) -> Unit,
    private val cancelled: () -> Boolean,
) {
    /** Interleaved 16-bit little-endian samples in format. */
    private class Pcm(val format: AudioFormat, val data: ByteArray) {
        val frames get() = data.size / format.bytesPerFrame
    }

    /** One item's part of a sequence: its sound, or silence lasting durationUs when its audio is removed. */
    private class Part(val pcm: Pcm?, val durationUs: Long)

    /** Input frames of all sound items, and those done so far, for the progress percent. */
    private var totalFrames = 0L
    private var doneFrames = 0L

    fun run() {
        val items = composition.sequences.flatMap { it.editedMediaItems }
        if (composition.effects.videoEffects.isNotEmpty() ||
            composition.videoCompositorSettings !== VideoCompositorSettings.DEFAULT ||
            items.any { needsPicture(it) }
        ) throw ExportException("Video rendering is not available on this device.")
        val wavs = items.associateWith { item ->
            readWav(file(item)) ?: decode(file(item)) ?: throw ExportException("Decoding this sound is not available on this device.")
        }
        totalFrames = items.filter { !it.removeAudio }.sumOf { bounds(wavs.getValue(it), it).run { last - first }.toLong() }.coerceAtLeast(1)
        val sequences = composition.sequences.map { sequence ->
            sequence to sequence.editedMediaItems.map { item ->
                val clipped = clip(wavs.getValue(item), item)
                if (item.removeAudio) {
                    Part(null, clipped.frames * 1_000_000L / clipped.format.sampleRate)
                } else {
                    val done = doneFrames
                    Part(process(clipped, item.effects.audioProcessors, true), 0L).also {
                        doneFrames = done
                        report(clipped.frames)
                    }
                }
            }
        }
        // As media3 does, a sequence is converted to one format: here the first sound's.
        val format = sequences.flatMap { it.second }.firstNotNullOfOrNull { it.pcm }?.format
            ?: throw ExportException("There is no sound to export.")
        val tracks = sequences.map { (sequence, parts) ->
            val joined = ByteArrayOutputStream()
            parts.forEach { part ->
                joined.write(
                    part.pcm?.let { convert(it, format).data }
                        ?: ByteArray((part.durationUs * format.sampleRate / 1_000_000L).toInt() * format.bytesPerFrame)
                )
            }
            sequence to joined.toByteArray()
        }
        val mixed = process(Pcm(format, mix(tracks)), composition.effects.audioProcessors, false)
        writeWav(mixed)
        progress(100)
    }

    private fun file(item: EditedMediaItem) = File(requireNotNull(item.mediaItem.localConfiguration?.uri?.path))

    /**
     * Picture work: a still image, video effects on kept video, or kept video of an input whose
     * extractor finds a video track. A WAV file holds sound only.
     */
    private fun needsPicture(item: EditedMediaItem): Boolean {
        if (item.mediaItem.localConfiguration?.imageDurationMs != C.TIME_UNSET) return true
        if (item.removeVideo) return false
        if (item.effects.videoEffects.isNotEmpty()) return true
        if (isWav(file(item))) return false
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file(item).path)
            return (0 until extractor.trackCount).any {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            }
        } finally {
            extractor.release()
        }
    }

    private fun isWav(file: File): Boolean {
        val head = ByteArray(12)
        val read = file.inputStream().use { it.read(head) }
        return read == 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" && String(head, 8, 4, Charsets.US_ASCII) == "WAVE"
    }

    /**
     * Reads a RIFF WAVE file of integer PCM (8, 16, 24 or 32 bits) or 32-bit float PCM as 16-bit
     * PCM, or returns null for any other file.
     */
    private fun readWav(file: File): Pcm? {
        if (!isWav(file)) return null
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var position = 12
        var tag = 0
        var channels = 0
        var rate = 0
        var bits = 0
        while (position + 8 <= bytes.limit()) {
            val id = String(bytes.array(), position, 4, Charsets.US_ASCII)
            val size = (bytes.getInt(position + 4).toLong() and 0xffffffffL).coerceAtMost((bytes.limit() - position - 8).toLong()).toInt()
            val body = position + 8
            if (id == "fmt ") {
                tag = bytes.getShort(body).toInt() and 0xffff
                channels = bytes.getShort(body + 2).toInt()
                rate = bytes.getInt(body + 4)
                bits = bytes.getShort(body + 14).toInt()
                // WAVE_FORMAT_EXTENSIBLE keeps the real format tag at the start of its sub-format.
                if (tag == 0xfffe && size >= 26) tag = bytes.getShort(body + 24).toInt() and 0xffff
            } else if (id == "data" && channels > 0 && rate > 0) {
                val sampleBytes = bits / 8
                val count = size / sampleBytes
                val samples = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (index in 0 until count) {
                    val at = body + index * sampleBytes
                    val value = when {
                        tag == 1 && bits == 8 -> ((bytes.get(at).toInt() and 0xff) - 128) shl 8
                        tag == 1 && bits == 16 -> bytes.getShort(at).toInt()
                        tag == 1 && bits == 24 -> bytes.getShort(at + 1).toInt()
                        tag == 1 && bits == 32 -> bytes.getInt(at) shr 16
                        tag == 3 && bits == 32 -> (bytes.getFloat(at) * 32767f).toInt().coerceIn(-32768, 32767)
                        else -> return null
                    }
                    samples.putShort(value.toShort())
                }
                val pcm = samples.array()
                return Pcm(AudioFormat(rate, channels, C.ENCODING_PCM_16BIT), pcm.copyOf(pcm.size - pcm.size % (channels * 2)))
            }
            position = body + size + (size and 1)
        }
        return null
    }

    /**
     * The first sound track of a file that readWav does not read, decoded by ffmpeg to 16-bit PCM
     * at its own rate and channels; null when ffmpeg finds no sound to decode.
     */
    private fun decode(file: File): Pcm? {
        val wav = File.createTempFile("sound", ".wav")
        try {
            val done = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-map", "0:a:0", "-c:a", "pcm_s16le", "-y", wav.path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            return if (done == 0) readWav(wav) else null
        } finally {
            wav.delete()
        }
    }

    /** The frames from the item's clipping start to its end, within the sound. */
    private fun bounds(pcm: Pcm, item: EditedMediaItem): IntRange {
        val clipping = item.mediaItem.clippingConfiguration
        val rate = pcm.format.sampleRate
        val start = (clipping.startPositionUs * rate / 1_000_000L).coerceIn(0L, pcm.frames.toLong()).toInt()
        val end = if (clipping.endPositionUs == C.TIME_END_OF_SOURCE) pcm.frames
        else (clipping.endPositionUs * rate / 1_000_000L).coerceIn(start.toLong(), pcm.frames.toLong()).toInt()
        return start..end
    }

    private fun clip(pcm: Pcm, item: EditedMediaItem): Pcm {
        val range = bounds(pcm, item)
        return Pcm(pcm.format, pcm.data.copyOfRange(range.first * pcm.format.bytesPerFrame, range.last * pcm.format.bytesPerFrame))
    }

    /**
     * Runs the sound through each processor in turn by the AudioProcessor protocol: configure,
     * flush, queueInput and getOutput until the input is used, queueEndOfStream, then getOutput
     * until isEnded. An inactive processor is passed by, as media3's pipeline does. With
     * reporting, the first active processor's input moves the progress.
     */
    private fun process(pcm: Pcm, processors: List<AudioProcessor>, reporting: Boolean): Pcm {
        var current = pcm
        var first = reporting
        for (processor in processors) {
            val format = try {
                processor.configure(current.format)
            } catch (exception: AudioProcessor.UnhandledAudioFormatException) {
                throw ExportException("The sound format could not be processed.", exception)
            }
            if (!processor.isActive) continue
            processor.flush()
            val out = ByteArrayOutputStream()
            val chunk = ByteBuffer.allocateDirect(4096 * current.format.bytesPerFrame).order(ByteOrder.LITTLE_ENDIAN)
            var offset = 0
            while (offset < current.data.size) {
                if (cancelled()) throw CancellationException()
                val length = minOf(chunk.capacity(), current.data.size - offset)
                chunk.clear()
                chunk.put(current.data, offset, length).flip()
                while (chunk.hasRemaining()) {
                    processor.queueInput(chunk)
                    drain(processor.output, out)
                }
                offset += length
                if (first) report(length / current.format.bytesPerFrame)
            }
            first = false
            processor.queueEndOfStream()
            while (!processor.isEnded) drain(processor.output, out)
            processor.reset()
            current = Pcm(format, out.toByteArray())
        }
        return current
    }

    private fun drain(buffer: ByteBuffer, out: ByteArrayOutputStream) {
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        out.write(bytes)
    }

    private fun report(frames: Int) {
        doneFrames += frames
        progress((doneFrames * 99 / totalFrames).toInt().coerceAtMost(99))
    }

    /**
     * Converts to format's channel count (a mono sound is copied to every channel, several become
     * their average for mono, others take the channel at the same place) and then its sample rate,
     * by linear interpolation.
     */
    private fun convert(pcm: Pcm, format: AudioFormat): Pcm {
        if (pcm.format == format) return pcm
        val from = pcm.format.channelCount
        val to = format.channelCount
        val input = ByteBuffer.wrap(pcm.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val frames = pcm.frames
        val mapped = ShortArray(frames * to)
        for (frame in 0 until frames) {
            for (channel in 0 until to) {
                mapped[frame * to + channel] = when {
                    from == to || from > to && to > 1 -> input.get(frame * from + channel)
                    from == 1 -> input.get(frame)
                    to == 1 -> ((0 until from).sumOf { input.get(frame * from + it).toInt() } / from).toShort()
                    else -> input.get(frame * from + channel % from)
                }
            }
        }
        val rate = pcm.format.sampleRate
        val outFrames = (frames.toLong() * format.sampleRate / rate).toInt()
        val result = ByteBuffer.allocate(outFrames * to * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (frame in 0 until outFrames) {
            val position = frame.toDouble() * rate / format.sampleRate
            val before = position.toInt().coerceAtMost(frames - 1)
            val after = (before + 1).coerceAtMost(frames - 1)
            val weight = position - before
            for (channel in 0 until to) {
                val a = mapped[before * to + channel]
                val b = mapped[after * to + channel]
                result.putShort((a + (b - a) * weight).toInt().toShort())
            }
        }
        return Pcm(format, result.array())
    }

    /**
     * Sums the sequences sample by sample, clamped to 16 bits. The composition lasts as long as
     * its longest sequence that does not loop; a looping sequence repeats to that length.
     */
    private fun mix(tracks: List<Pair<EditedMediaItemSequence, ByteArray>>): ByteArray {
        if (tracks.size == 1) return tracks.single().second
        val length = (tracks.filter { !it.first.isLooping }.ifEmpty { tracks }).maxOf { it.second.size } / 2
        val sum = IntArray(length)
        for ((sequence, data) in tracks) {
            val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val count = samples.remaining()
            if (count == 0) continue
            for (index in 0 until length) {
                if (index >= count && !sequence.isLooping) break
                sum[index] += samples.get(index % count)
            }
        }
        val mixed = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN)
        sum.forEach { mixed.putShort(it.coerceIn(-32768, 32767).toShort()) }
        return mixed.array()
    }

    /** Writes a 44-byte WAVE header and the 16-bit samples, where a phone would write AAC. */
    private fun writeWav(pcm: Pcm) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + pcm.data.size)
        header.put("WAVEfmt ".toByteArray(Charsets.US_ASCII)).putInt(16).putShort(1)
        header.putShort(pcm.format.channelCount.toShort()).putInt(pcm.format.sampleRate)
        header.putInt(pcm.format.sampleRate * pcm.format.bytesPerFrame).putShort(pcm.format.bytesPerFrame.toShort())
        header.putShort(16).put("data".toByteArray(Charsets.US_ASCII)).putInt(pcm.data.size)
        output.outputStream().use {
            it.write(header.array())
            it.write(pcm.data)
        }
    }
}
