/*
 * Yields no content type for any index; an out-of-range index throws.
 */
package com.zendaza.nativeapp

internal class ProDownloadIndexedContentType(
    private val items: List<QueueEntry>,
) {
operator fun invoke(i: Int): String? {
        items[i]
        return null
    }
}
