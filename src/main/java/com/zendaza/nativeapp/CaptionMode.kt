/*
 * The three caption tools, each with its display title.
 */
package com.zendaza.nativeapp

enum class CaptionMode(val title: String) { Edit("Subtitle editor"), Sync("Subtitle synchronization"), Convert("Subtitle converter") }
