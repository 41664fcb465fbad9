/*
 * Lists the media categories, each with a display label and the MIME patterns used when picking
 * files of that kind.
 */
package com.zendaza.nativeapp

enum class MediaKind(val label: String, val pickTypes: Array<String>) {
    VIDEO("Video", arrayOf("video/*")),
    AUDIO("Sound", arrayOf("audio/*")),
    IMAGE("Pictures", arrayOf("image/*")),
    GIF("GIFs", arrayOf("image/gif")),
    /**
     * Accepts both video and audio files.
     */
    PLAY("Play and create", arrayOf("video/*", "audio/*")),
    CAPTION("Captions", arrayOf("application/x-subrip", "text/*"))
}
