/*
 * Gives a source's audio peak by decoding its file.
 */
package com.zendaza.nativeapp

private suspend fun Source.adjustedPeak(): Float = AudioDecode.peak(file)
