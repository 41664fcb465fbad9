/*
 * Parses GIF bytes into a list of frame timings, rewrites each frame's delay in place, renders GIF
 * frames to PNG files through Android's Movie decoder, and encodes a video range as a GIF with a
 * fixed 256-color palette. inspect is the shared validator: changeSpeed runs it before and after
 * patching delay bytes, fromVideo runs it on the finished file, and pictures takes its Animation
 * to choose frame times. GifWriter writes a header when constructed and one image per frame call,
 * and the caller appends the trailer byte.
 */
package com.zendaza.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.OutputStream
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Local GIF policy, inspection, export and conversion. */
object GifMedia {
    /**
     * durationMs sums every frame's delay, so each frame's timeMs equals the sum of the delays
     * before it.
     */
    data class Animation(val width: Int, val height: Int, val frames: List<Frame>) {
        val durationMs: Int get() = frames.sumOf { it.delayMs }
    }
    /**
     * delayOffset is the byte index of the frame's little-endian delay field in the source bytes,
     * or null when no control block preceded the image; delayMs is in milliseconds.
     */
    data class Frame(val timeMs: Int, val delayMs: Int, val delayOffset: Int?)
    fun inspect(bytes: ByteArray): Animation {
        if (bytes.size < 14 || bytes.copyOfRange(0, 6).decodeToString() !in setOf("","")) throw IllegalArgumentException("Choose a readable GIF file.")
        fun i(off: Int) = bytes[off].toInt() and 0xff
        /**
         * Reads a little-endian unsigned 16-bit value, e.g. bytes 0x0a,0x01 give 10 + 256 = 266.
         */
        fun s(off: Int) = i(off) + (i(off+1) shl 8)
        val width = s(6); val height = s(8)
        if (width !in 1..8192 || height !in 1..8192 || width.toLong()*height > 16_000_000) throw IllegalArgumentException("Choose a smaller GIF.")
        /**
         * Skips the global color table when its flag bit is set: 3 bytes times 2^(n+1) entries,
         * e.g. n=7 gives 3 shl 8 = 768 bytes.
         */
        var at = 13; val packed = i(10); if (packed and 0x80 != 0) at += 3 shl ((packed and 0x7) + 1)
        /**
         * delay starts at 100 ms for images without a control block and is reset after each image.
         */
        val frames = mutableListOf<Frame>(); var time = 0; var delay = 100; var delayOffset: Int? = null
        /**
         * Skips data sub-blocks, each a length byte followed by that many bytes, until a zero
         * length.
         */
        fun skipBlocks() { while (true) { val len = i(at++); if (len == 0) return; at += len; if (at >= bytes.size) throw IllegalArgumentException("The GIF data is incomplete.") } }
        try { while (at < bytes.size) when (i(at++)) {
            // The delay field is in hundredths of a second, so a stored 5 becomes 50 ms, and
            // stored values below 2 are clamped to 20 ms. Other extensions are skipped, and label
            // 1 clears the pending delay and offset.
            0x21 -> { val label = i(at++); if (label == 0xf9) { if (i(at) != 4 || i(at+5) != 0) throw IllegalArgumentException("A GIF frame control block is invalid."); delayOffset = at+2; delay = (s(delayOffset) * 10).coerceIn(20, 655350); at += 6 } else { skipBlocks(); if (label == 1) { delay = 100; delayOffset = null } } }
            // Skips the 9 descriptor bytes, any local color table, the code-size byte and the data
            // blocks, then records the frame at the running time with the pending delay.
            0x2c -> { val fp = i(at+8); at += 9; if (fp and 0x80 != 0) at += 3 shl ((fp and 0x7) + 1); at++; skipBlocks(); if (frames.size >= 3000 || time >= 7_200_000) throw IllegalArgumentException("Choose a shorter GIF."); frames += Frame(time, delay, delayOffset); time += delay; delay = 100; delayOffset = null }
            0x3b -> { if (frames.isEmpty()) throw IllegalArgumentException("No complete GIF frame was found."); return Animation(width, height, frames) }
            else -> throw IllegalStateException("The GIF contains an unreadable block.")
        } } catch (_: IndexOutOfBoundsException) { throw IllegalStateException("The GIF data is incomplete.") }
        /**
         * Reached only when the bytes run out before a trailer byte is seen.
         */
        throw IllegalStateException("The GIF is missing its end marker.")
    }
    fun changeSpeed(input: File, output: File, speed: Float) {
        val bytes = input.readBytes(); val before = inspect(bytes)
        if (before.frames.size <= 1) throw IllegalArgumentException("Choose an animated GIF.")
        if (before.frames.any { it.delayOffset == null }) throw IllegalArgumentException("This GIF has frames without adjustable timings.")
        // Writes the new delay back in centiseconds: a 100 ms frame at speed 2 becomes 100/2/10 =
        // 5, and the 2..65535 bounds fit the 16-bit field.
        before.frames.forEach { frame -> val off = requireNotNull(frame.delayOffset); val cs = (frame.delayMs / speed / 10).roundToInt().coerceIn(2, 65535); bytes[off] = cs.toByte(); bytes[off+1] = (cs ushr 8).toByte() }
        // Re-parses the patched bytes before anything is written.
        if (inspect(bytes).frames.size != before.frames.size) throw IllegalStateException("Check failed.")
        output.writeBytes(bytes)
    }
    suspend fun pictures(input: File, directory: File, animation: Animation, progress: (Float) -> Unit): List<Pair<File, Long>> {
        if (animation.frames.size > 350 || animation.durationMs > 20_000) throw IllegalArgumentException("Choose a GIF up to 20 seconds and 350 frames.")
        val movie = Movie.decodeFile(input.path) ?: throw IllegalStateException("Android could not decode this GIF.")
        // Shrinks the image so its longer edge is at most 480 px and never upscales; e.g. 960x540
        // gives a scale of 0.5.
        val scale = minOf(1f, 480f / maxOf(movie.width(), movie.height()))
        // and 1.inv() clears the low bit so dimensions are even; e.g. 271 becomes 270.
        val width = (movie.width()*scale).toInt().coerceAtLeast(2) and 1.inv()
        val height = (movie.height()*scale).toInt().coerceAtLeast(2) and 1.inv()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); val canvas = Canvas(bitmap); canvas.scale(scale, scale)
        val files = mutableListOf<Pair<File, Long>>()
        // Each frame is drawn at its start time onto a bitmap cleared to black. The file is added
        // to the list before writing, so the catch also deletes a partly written file.
        try { animation.frames.forEachIndexed { index, frame -> currentCoroutineContext().ensureActive(); movie.setTime(frame.timeMs); bitmap.eraseColor(Color.BLACK); movie.draw(canvas, 0f, 0f); val file = File(directory, "gif-frame-${UUID.randomUUID()}.png"); files += file to frame.delayMs.toLong(); file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }; progress((index + 1f) / animation.frames.size) } }
        catch (e: Throwable) { bitmap.recycle(); files.forEach { it.first.delete() }; throw e }
        bitmap.recycle()
        // Each pair holds a PNG file and that frame's display time in milliseconds.
        return files
    }
    suspend fun fromVideo(source: Source, output: File, start: Long, end: Long, maxEdge: Int, fps: Int, progress: (Float) -> Unit) {
        if (end <= start || end - start > 12_000) throw IllegalArgumentException("Choose a range up to 12 seconds.")
        // Caps the longer source edge at maxEdge; coerceAtLeast(1) avoids dividing by zero for a
        // zero-size source.
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(source.width, source.height).coerceAtLeast(1))
        val width = (source.width * scale).roundToInt().coerceAtLeast(1)
        val height = (source.height * scale).roundToInt().coerceAtLeast(1)
        // e.g. fps 15 gives a 67 ms step and a 7 centisecond delay; the delay is never below 2.
        val interval = (1_000f / fps).roundToInt()
        val delay = (interval / 10f).roundToInt().coerceAtLeast(2)
        val retriever = MediaMetadataRetriever()
        // Samples frames from start to end in milliseconds, and the retriever takes microseconds,
        // hence time * 1000. Each bitmap is recycled after it is written, and 0x3b ends the GIF.
        try { retriever.setDataSource(source.file.path); output.outputStream().buffered().use { stream -> val writer = GifWriter(stream, width, height); var time = start; while (time < end) { currentCoroutineContext().ensureActive(); val frame = retriever.getScaledFrameAtTime(time * 1_000, MediaMetadataRetriever.OPTION_CLOSEST, width, height) ?: throw IllegalStateException("A requested video frame could not be decoded."); try { writer.frame(frame, delay) } finally { frame.recycle() }; time += interval; progress(((time - start).toFloat() / (end - start)).coerceIn(0f, 1f)) }; stream.write(0x3b) } }
        finally { retriever.release() }
        // Re-parses the written file to confirm it holds at least one frame.
        if (inspect(output.readBytes()).frames.isEmpty()) throw IllegalStateException("The finished GIF could not be verified.")
    }
    /**
     * Encodes GIF images with a fixed palette and 9-bit codes; each instance writes to one output
     * stream.
     */
    private class GifWriter(private val out: OutputStream, private val width: Int, private val height: Int) {
        /**
         * Each palette index uses 3 bits for red, 3 for green and 2 for blue, each scaled to
         * 0..255, e.g. index 255 gives white.
         */
        init { out.write("".toByteArray()); little(width); little(height); out.write(byteArrayOf()); repeat(256){ val r=((it shr 5) and 7)*255/7; val g=((it shr 2) and 7)*255/7; val b=(it and 3)*255/3; out.write(r); out.write(g); out.write(b) }; out.write(byteArrayOf());out.write("NETSCAPE2.0".toByteArray());out.write(byteArrayOf())
        }
        fun frame(source: Bitmap, delay: Int) {
            // Frames of a different size are rescaled, and the copy is recycled in finally while
            // the caller's bitmap is left alone.
            val image = if (source.width == width && source.height == height) source else Bitmap.createScaledBitmap(source, width, height, true)
            try {
                out.write(byteArrayOf());little(delay);out.write(byteArrayOf());little(width);little(height);out.write(byteArrayOf())
                // block buffers up to 255 bytes, the largest GIF sub-block length; bits and
                // current hold bits not yet emitted.
                val pixels = IntArray(width); val block = ByteArray(255); var blockLength = 0; var bits=0; var current=0
                fun flush(){if(blockLength==0)return;out.write(blockLength);out.write(block,0,blockLength);blockLength=0}
                fun putByte(v:Int){block[blockLength++]=v.toByte();if(blockLength==block.size)flush()}
                // Fixed 9-bit codes; a clear code every 248 pixels keeps the decoder's table from growing.
                var pending=0
                // Appends a 9-bit code least-significant bit first; e.g. two codes make 18 bits,
                // which emit 2 bytes and leave 2 bits.
                fun code(v:Int){current=current or (v shl bits); bits+=9; while(bits>=8){putByte(current and 255); current=current ushr 8; bits-=8}}
                // 256 is the clear code for 8-bit pixel data.
                code(256)
                // Maps ARGB to a palette index from the top 3 bits of red and green and the top 2
                // of blue, e.g. 0xFFFF0000 gives 224.
                for(y in 0 until height){image.getPixels(pixels,0,width,0,y,width,1);for(x in 0 until width){val v=pixels[x];val q=(((v ushr 16) and 224) or ((v ushr 11) and 28) or ((v ushr 6) and 3));if(pending==248){code(256);pending=0};code(q);pending++}}
                // 257 ends the data, leftover bits are padded into a last byte, and a zero-length
                // block closes the image.
                code(257); if(bits>0)putByte(current);flush();out.write(0)
            } finally { if (image !== source) image.recycle() }
        }
        /**
         * Writes a 16-bit value low byte first; values above 65535 lose their high bits.
         */
        private fun little(value:Int){out.write(value and 255);out.write(value ushr 8)}
    }
}
