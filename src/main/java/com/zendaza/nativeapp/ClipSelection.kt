/*
 * A start and an end time in milliseconds that mark a clip.
 */
package com.zendaza.nativeapp

data class ClipSelection(
    val startMs: Long,
    val endMs: Long,
)
