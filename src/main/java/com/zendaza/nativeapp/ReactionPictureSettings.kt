/*
 * Composes three inputs onto a canvas of fixed size: input 0 is drawn fully transparent, input 2
 * is placed by the settings' original frame, and every other input by the reaction inset.
 * getOutputSize caches the framing from the reported input sizes, and getOverlaySettings reads it
 * back for each frame.
 */
package com.zendaza.nativeapp

import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.util.Size
import androidx.media3.effect.StaticOverlaySettings

/** Places the original and the reaction on the output canvas; input 0 is hidden. */
internal class ReactionPicture(
    source: Source,
    private val outputSize: Size,
    private val settings: ReactionSettings
) : VideoCompositorSettings {

    /**
     * Fallback until getOutputSize sees three inputs; both sides are kept at least 1 so the aspect
     * division cannot divide by zero.
     */
    private var reactionSize = Size(source.width.coerceAtLeast(1), source.height.coerceAtLeast(1))
    private var originalFraming: OverlaySettings = StaticOverlaySettings.Builder().build()

    override fun getOutputSize(inputSizes: MutableList<Size>): Size {
        // With fewer than three inputs, the cached framing and reaction size stay unchanged.
        if (inputSizes.size < 3) return outputSize
        val original = inputSizes[2]
        originalFraming = settings
            .originalFrame(outputSize.width.toFloat(), outputSize.height.toFloat(), original.width.toFloat(), original.height.toFloat())
            .framing(original)
        reactionSize = inputSizes[1]
        return outputSize
    }

    override fun getOverlaySettings(inputId: Int, presentationTimeUs: Long): OverlaySettings = when (inputId) {
        0 -> StaticOverlaySettings.Builder().setAlphaScale(0f).build()
        2 -> originalFraming
        else -> {
            // For example, a 720x1280 reaction gives an aspect of 0.5625.
            val reactionAspect = reactionSize.width.toFloat() / reactionSize.height.coerceAtLeast(1)
            settings.inset(outputSize.width.toFloat(), outputSize.height.toFloat(), reactionAspect).framing(reactionSize)
        }
    }

    /**
     * Example: a frame 540 wide at left 540 on a 1080 canvas has its center at 810, so anchor x is
     * 2*810/1080-1 = 0.5.
     */
    private fun ReactionInset.framing(source: Size) = StaticOverlaySettings.Builder()
        .setScale(width / source.width, height / source.height)
        // Frame center converted to normalized coordinates (-1..1, y up) of the output canvas.
        .setBackgroundFrameAnchor(
            2f * (left + width / 2f) / outputSize.width - 1f,
            1f - 2f * (top + height / 2f) / outputSize.height
        )
        .build()
}
