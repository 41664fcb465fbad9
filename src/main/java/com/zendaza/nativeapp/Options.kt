/*
 * Gathers every adjustable setting into one immutable value. Each field has a default, so a caller
 * names only the settings it changes. As a data class it gets copy(), which alters one setting and
 * keeps the rest, and equals, which compares every field.
 */
package com.zendaza.nativeapp

/**
 * The constructor checks nothing, so any out-of-range value reaches the code that reads it
 * unchanged.
 */
data class Options(
    val scale: Int = 50,
    val height: Int = 720,
    val bitrate: Int = 2_500_000,
    val audioBitrate: Int = 96_000,
    val rotation: Int = 90,
    val mirror: Int = 0,
    val speed: Float = 1.5f,
    val pitch: Float = 0f,
    val shape: Shape = Shape.SQUARE,
    val imageType: ImageType = ImageType.PNG,
    val quality: Int = 85,
    val mono: Boolean = false,
    val gainDb: Float = 0f,
    val peakDb: Float = -1f,
    val fadeIn: Float = 1f,
    val fadeOut: Float = 1f,
    val quietDb: Float = -45f,
    val quietGap: Float = 0.5f,
    val fps: Int = 24,
    val gifEdge: Int = 320,
    val gifFps: Int = 10,
    val loopSound: Boolean = false,
    val splitLength: Float = 15f,
    val manualSplit: Boolean = false,
    val clips: List<ClipSelection> = emptyList(),
    val slides: Int = 2,
    val frameTime: Float = 0f,
    val text: String = "",
    val detail: String = "",
    val corner: Corner = Corner.BOTTOM_RIGHT,
    val opacity: Int = 85,
    val ringWidth: Int = 8,
    val ringColor: Int = 0,
)
