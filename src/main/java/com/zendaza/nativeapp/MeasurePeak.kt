/*
 * Gives a source's audio peak by decoding its file.
 */
package com.zendaza.nativeapp

internal suspend fun measurePeak(source: Source): Float = AudioDecode.peak(source.file)
