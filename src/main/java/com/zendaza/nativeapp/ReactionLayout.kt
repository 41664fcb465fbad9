/*
 * Places the reaction overlay and the source frame on a canvas, each as a ReactionInset.
 */
package com.zendaza.nativeapp

// Positions run from -1 to 1 and map onto the free space left around the frame; y grows upwards.
internal fun ReactionSettings.inset(
    canvasWidth: Float,
    canvasHeight: Float,
    aspect: Float,
): ReactionInset {
    // Width follows overlayScale but is capped so the height at this aspect never exceeds the
    // canvas; e.g. canvas 1000x500, scale 0.8, aspect 1 gives width min(800, 500) = 500.
    val width = minOf(overlayScale * canvasWidth, canvasHeight * aspect)
    val height = width / aspect
    val left = (canvasWidth - width) * (x + 1f) / 2f
    val top = (canvasHeight - height) * (1f - y) / 2f
    return ReactionInset(left, top, width, height)
}

internal fun ReactionSettings.originalFrame(
    canvasWidth: Float,
    canvasHeight: Float,
    sourceWidth: Float,
    sourceHeight: Float,
): ReactionInset {
    // fill covers the canvas and crops the source; otherwise the whole source fits inside.
    val base = if (fill) maxOf(canvasWidth / sourceWidth, canvasHeight / sourceHeight)
    else minOf(canvasWidth / sourceWidth, canvasHeight / sourceHeight)
    val scale = base * originalZoom
    val width = sourceWidth * scale
    val height = sourceHeight * scale
    val left = (canvasWidth - width) * (originalX + 1f) / 2f
    val top = (canvasHeight - height) * (1f - originalY) / 2f
    return ReactionInset(left, top, width, height)
}
