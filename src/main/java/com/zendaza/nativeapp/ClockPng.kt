/*
 * Renders a new 2x2 ARGB bitmap and saves it as PNG, failing through check when compress returns
 * false.
 */
package com.zendaza.nativeapp

import android.graphics.Bitmap

import java.io.File

/** Writes a blank 2x2 PNG to [clockFile]. */
internal fun renderClock(clockFile: File) {
    val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
    try {
        clockFile.outputStream().use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
        }
    } finally {
        // Recycling in finally frees the bitmap's pixels even when writing throws.
        bitmap.recycle()
    }
}
