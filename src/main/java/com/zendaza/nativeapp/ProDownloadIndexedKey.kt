/*
 * Builds a lazy list key by passing an index and its entry to the supplied function.
 */
package com.zendaza.nativeapp

internal class ProDownloadIndexedKey(
    private val key: (Int, QueueEntry) -> String,
    private val items: List<QueueEntry>,
) {
operator fun invoke(i: Int): String {
        return key(i, items[i])
    }
}
