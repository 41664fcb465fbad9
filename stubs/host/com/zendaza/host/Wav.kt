/*
 * Part of the host's stand-ins (the microphone and the test files): the 44-byte header of a 16-bit
 * PCM WAV file.
 */
package com.zendaza.host

import java.nio.ByteBuffer
import java.nio.ByteOrder

object Wav {
    fun header(sampleRate: Int, channels: Int, dataSize: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(sampleRate); putInt(sampleRate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
            put("data".toByteArray()); putInt(dataSize)
        }.array()
}
