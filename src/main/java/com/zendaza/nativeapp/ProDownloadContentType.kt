/*
 * Always yields no content type, whatever entry is passed, including null.
 */
package com.zendaza.nativeapp

internal object ProDownloadContentType {
operator fun invoke(entry: QueueEntry?): String? = null
}
