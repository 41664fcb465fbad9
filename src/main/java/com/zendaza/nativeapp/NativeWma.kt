/*
 * Converts a chosen WMA file into a 48 kHz stereo 16-bit WAV by running a bundled native decoder
 * as a child process. decode checks the file starts with the ASF header GUID, launches the decoder
 * limited to file access, the first audio stream and a time cap, waits up to 150 seconds, and
 * rejects output that is empty or longer than allowed. Unsuitable input raises
 * IllegalArgumentException with a user-facing message; decoder failures raise IOException.
 */
package com.zendaza.nativeapp

import android.content.Context
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

object NativeWma {
    private const val SampleRate = 48_000
    /**
     * 1800 seconds is the 30 minutes named in the length error.
     */
    private const val MaxSeconds = 1_800

    // GUID of the ASF header object that starts every WMA file.
    private val asfHeader = byteArrayOf(
        0x30, 0x26, 0xB2.toByte(), 0x75, 0x8E.toByte(), 0x66, 0xCF.toByte(), 0x11,
        0xA6.toByte(), 0xD9.toByte(), 0x00, 0xAA.toByte(), 0x00, 0x62, 0xCE.toByte(), 0x6C,
    )

    @Throws(IOException::class, InterruptedException::class)
    fun decode(context: Context, input: File, output: File) {
        val header = ByteArray(asfHeader.size)
        try {
            // A file shorter than the 16-byte GUID makes readFully throw EOFException, reported as
            // an unsuitable file.
            DataInputStream(input.inputStream()).use { it.readFully(header) }
        } catch (_: EOFException) {
            throw IllegalArgumentException("Choose an unprotected WMA file.")
        }
        if (!asfHeader.contentEquals(header)) throw IllegalArgumentException("Choose an unprotected WMA file.")
        val decoder = File(context.applicationInfo.nativeLibraryDir, "libklipsnap_wma.so")
        if (!decoder.canExecute()) throw IOException("The WMA decoder is unavailable on this device.")
        val process = ProcessBuilder(
            decoder.absolutePath,
            "-nostdin",
            "-hide_banner",
            "-loglevel", "error",
            "-xerror",
            "-protocol_whitelist", "file",
            "-threads", "1",
            "-f", "asf",
            "-i", input.absolutePath,
            "-map", "0:a:0",
            "-map_metadata", "-1",
            "-vn", "-sn", "-dn",
            "-t", "${MaxSeconds + 1}",
            "-ar", "$SampleRate",
            "-ac", "2",
            "-c:a", "pcm_s16le",
            "-f", "wav",
            output.absolutePath,
        ).redirectErrorStream(true).redirectOutput(File("/dev/null")).start()
        try {
            if (!process.waitFor(150, TimeUnit.SECONDS)) throw IOException("This WMA file took too long to decode.")
            // A WAV file no larger than its 44-byte header holds no audio.
            if (process.exitValue() != 0 || output.length() <= 44) throw IOException("This WMA file could not be decoded.")
            // 16-bit stereo PCM is 4 bytes per sample frame; allow some slack for the header.
            if (output.length() > SampleRate * 4L * MaxSeconds + 4096) {
                // The limit is 48000 × 4 × 1800 + 4096 = 345,604,096 bytes; decoding runs one
                // second past MaxSeconds so over-long input exceeds it.
                throw IllegalArgumentException("Choose a WMA file up to 30 minutes long.")
            }
        } finally {
            // Runs on every path, including timeout and failed checks, so no decoder outlives the
            // call.
            if (process.isAlive) process.destroyForcibly()
        }
    }
}
