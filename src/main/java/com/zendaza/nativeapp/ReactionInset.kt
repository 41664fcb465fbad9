/*
 * Holds a rectangle's left and top offsets plus its width and height.
 */
package com.zendaza.nativeapp

internal data class ReactionInset(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
