/*
 * Holds one chosen media file with its name, duration, stream flags and frame size.
 */
package com.zendaza.nativeapp

import java.io.File

data class Source(
    val file: File,
    val name: String,
    val durationMs: Long = 0,
    val video: Boolean = false,
    val audio: Boolean = false,
    val width: Int = 0,
    val height: Int = 0
)
