/*
 * Pairs each screen corner with a label and unit signs, where x -1 means left and y +1 means top.
 */
package com.zendaza.nativeapp

enum class Corner(val label: String, val x: Float, val y: Float) {
    TOP_LEFT("Top left", -1f, 1f),
    TOP_RIGHT("Top right", 1f, 1f),
    BOTTOM_LEFT("Bottom left", -1f, -1f),
    BOTTOM_RIGHT("Bottom right", 1f, -1f)
}
