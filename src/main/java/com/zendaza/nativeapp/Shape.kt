/*
 * Lists frame shapes, each with a display label and ratio.
 */
package com.zendaza.nativeapp

enum class Shape(val label: String, val ratio: Float) {
  /**
   * Ratio is width over height, so VERTICAL is 0.5625.
   */
  SQUARE("Square", 1f), VERTICAL("Vertical", 9f / 16f), WIDE("Wide", 16f / 9f), PORTRAIT("Portrait", 4f / 5f)
}
