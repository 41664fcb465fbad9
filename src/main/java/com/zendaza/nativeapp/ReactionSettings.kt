/*
 * Holds one immutable set of reaction-edit choices: trim windows in milliseconds for both clips,
 * frame shape, overlay placement and scale, original-clip zoom and pan, volumes and caption.
 */
package com.zendaza.nativeapp

/**
 * The defaults keep the original clip and use the vertical frame. The overlay defaults to x .8, y
 * -.7 and scale .34.
 */
data class ReactionSettings(
  val originalStartMs: Long = 0,
  val originalEndMs: Long = 0,
  val reactionStartMs: Long = 0,
  val reactionEndMs: Long = 0,
  val frame: Shape = Shape.VERTICAL,
  val fill: Boolean = false,
  val hd: Boolean = false,
  val keepOriginal: Boolean = true,
  val x: Float = .8f,
  val y: Float = -.7f,
  val overlayScale: Float = .34f,
  val originalZoom: Float = 1f,
  val originalX: Float = 0f,
  val originalY: Float = 0f,
  val originalVolume: Float = 60f,
  val reactionVolume: Float = 100f,
  val caption: String = "",
)
