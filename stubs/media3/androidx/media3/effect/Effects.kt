/*
 * Stand-in for androidx.media3.effect, which no registry here serves: the video effects that
 * MediaExport builds, with the values they are given and no rendering. Video frames are rendered
 * by a phone's GPU and encoders, which this host does not have, so the stand-in Transformer turns
 * an export with picture work into an error (README, "Stand-ins").
 */
package androidx.media3.effect

import android.text.SpannableString
import androidx.media3.common.Effect
import androidx.media3.common.OverlaySettings

class FrameDropEffect private constructor(val targetFrameRate: Float) : Effect {
    companion object {
        @JvmStatic fun createDefaultFrameDropEffect(targetFrameRate: Float) = FrameDropEffect(targetFrameRate)
    }
}

class Presentation private constructor(val width: Int, val height: Int, val aspectRatio: Float, val layout: Int) : Effect {
    companion object {
        const val LAYOUT_SCALE_TO_FIT = 0
        const val LAYOUT_SCALE_TO_FIT_WITH_CROP = 1
        const val LAYOUT_STRETCH_TO_FIT = 2
        @JvmStatic fun createForShortSide(shortSide: Int) = Presentation(shortSide, shortSide, -1f, LAYOUT_SCALE_TO_FIT)
        @JvmStatic fun createForAspectRatio(aspectRatio: Float, layout: Int) = Presentation(-1, -1, aspectRatio, layout)
    }
}

class ScaleAndRotateTransformation private constructor(val scaleX: Float, val scaleY: Float, val rotationDegrees: Float) : Effect {
    class Builder {
        private var scaleX = 1f
        private var scaleY = 1f
        private var rotationDegrees = 0f
        fun setScale(scaleX: Float, scaleY: Float) = apply { this.scaleX = scaleX; this.scaleY = scaleY }
        fun setRotationDegrees(rotationDegrees: Float) = apply { this.rotationDegrees = rotationDegrees }
        fun build() = ScaleAndRotateTransformation(scaleX, scaleY, rotationDegrees)
    }
}

class SpeedChangeEffect(val speed: Float) : Effect

abstract class TextureOverlay

class OverlayEffect(val overlays: List<TextureOverlay>) : Effect

abstract class TextOverlay : TextureOverlay() {
    abstract fun getText(presentationTimeUs: Long): SpannableString

    companion object {
        /**
         * The overlaySettings argument is dropped in this stub, whereas media3's static text
         * overlay returns those settings from getOverlaySettings.
         */
        @JvmStatic fun createStaticTextOverlay(overlayText: SpannableString, overlaySettings: OverlaySettings): TextOverlay =
            object : TextOverlay() {
                override fun getText(presentationTimeUs: Long) = overlayText
            }
    }
}

class StaticOverlaySettings private constructor(
    private val alphaScale: Float,
    private val backgroundFrameAnchor: android.util.Pair<Float, Float>,
    private val overlayFrameAnchor: android.util.Pair<Float, Float>,
    private val scale: android.util.Pair<Float, Float>,
) : OverlaySettings {
    override fun getAlphaScale() = alphaScale
    override fun getBackgroundFrameAnchor() = backgroundFrameAnchor
    override fun getOverlayFrameAnchor() = overlayFrameAnchor
    override fun getScale() = scale

    class Builder {
        private var alphaScale = 1f
        private var backgroundFrameAnchor = android.util.Pair(0f, 0f)
        private var overlayFrameAnchor = android.util.Pair(0f, 0f)
        private var scale = android.util.Pair(1f, 1f)
        fun setAlphaScale(alphaScale: Float) = apply { this.alphaScale = alphaScale }
        fun setBackgroundFrameAnchor(x: Float, y: Float) = apply { backgroundFrameAnchor = android.util.Pair(x, y) }
        fun setOverlayFrameAnchor(x: Float, y: Float) = apply { overlayFrameAnchor = android.util.Pair(x, y) }
        fun setScale(x: Float, y: Float) = apply { scale = android.util.Pair(x, y) }
        fun build() = StaticOverlaySettings(alphaScale, backgroundFrameAnchor, overlayFrameAnchor, scale)
    }
}
