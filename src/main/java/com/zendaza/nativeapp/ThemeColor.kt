/*
 * Fixed palette of Compose colors shared as constants; accent reuses ink, so both always render
 * identically.
 */
package com.zendaza.nativeapp

import androidx.compose.ui.graphics.Color

internal object ThemeColor {
    val ink = Color(0xFF0C0D12)
    val muted = Color(0xFF5A5D6A)
    val paper = Color(0xFFF5F4EF)
    val surface = Color.White
    val accent = ink
    val tint = Color(0xFFFBF0D2)
    val line = Color(0xFF8D8F99)
}
