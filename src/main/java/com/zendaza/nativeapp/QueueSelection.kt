/*
 * Captures the video and format chosen for a queue entry. from copies it out of a ProReview and
 * ProQuality, matches checks a selection against such a pair, and sameQuality compares two
 * selections on the same fields.
 */
package com.zendaza.nativeapp

internal data class QueueSelection(
    val url: String,
    val identity: String,
    val title: String,
    val selector: String,
    val height: Int,
    val shortEdge: Int,
    val extension: String,
    val mime: String,
    val label: String,
    val audioOnly: Boolean,
) {
    /**
     * Checks identity and the five format fields only; url, title, mime and label are not
     * compared.
     */
    fun matches(review: ProReview, quality: ProQuality): Boolean =
        identity == review.identity &&
            selector == quality.selector &&
            height == quality.expectedHeight &&
            shortEdge == quality.expectedShortEdge &&
            extension == quality.extension &&
            audioOnly == quality.audioOnly

    /**
     * Mirrors matches between two selections, so differing titles or labels still count as the
     * same quality.
     */
    fun sameQuality(other: QueueSelection): Boolean =
        identity == other.identity &&
            selector == other.selector &&
            height == other.height &&
            shortEdge == other.shortEdge &&
            extension == other.extension &&
            audioOnly == other.audioOnly

    companion object {
        fun from(review: ProReview, quality: ProQuality): QueueSelection =
            QueueSelection(
                review.url,
                review.identity,
                review.title,
                quality.selector,
                quality.expectedHeight,
                quality.expectedShortEdge,
                quality.extension,
                quality.mime,
                quality.label,
                quality.audioOnly,
            )
    }
}
