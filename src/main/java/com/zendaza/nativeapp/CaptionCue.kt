/*
 * Holds one cue's times in milliseconds, its text, and an optional WebVTT id and settings.
 */
package com.zendaza.nativeapp

data class CaptionCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val id: String = "",
    val settings: String = "",
)
