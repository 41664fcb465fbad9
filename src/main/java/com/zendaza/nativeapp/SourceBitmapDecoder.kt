/*
 * Extension that decodes a Source's file into a small preview bitmap with ImageDecoder.
 */
package com.zendaza.nativeapp

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import kotlin.math.max

// Decodes a preview bitmap, downsampled so the longest edge is about 512 px; null if decoding fails.
internal fun Source.decodeBitmap(): Bitmap? = runCatching {
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
        val largestEdge = max(info.size.width, info.size.height)
        // Integer division, so a 1920 px edge gives 3, about 640 px, and an edge under 512 px
        // gives 0, raised to 1 for full size.
        decoder.setTargetSampleSize((largestEdge / 512).coerceAtLeast(1))
    }
}.getOrNull()
