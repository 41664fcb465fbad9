/*
 * Describes one download choice: a video stream id with an optional audio stream id, plus its
 * size, type and label.
 */
package com.zendaza.nativeapp

/**
 * separate defaults to true whenever audioId is non-null, but callers may pass a different value.
 */
data class ProQuality(
    val videoId: String,
    val audioId: String?,
    val expectedHeight: Int,
    val extension: String,
    val mime: String,
    val label: String,
    val exactTransferBytes: Long,
    val approximateBytes: Long,
    val audioOnly: Boolean,
    val expectedShortEdge: Int = 0,
    val verifiedTransferSize: Boolean = false,
    val separate: Boolean = audioId != null
) {
    /**
     * Joins both ids with a plus, so video "v1" and audio "a2" give "v1+a2"; without audio it is
     * just the video id.
     */
    val selector: String
        get() = if (audioId == null) videoId else "$videoId+$audioId"
}
