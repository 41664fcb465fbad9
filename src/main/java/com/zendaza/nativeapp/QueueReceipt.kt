/*
 * Records a finished file; asSaved parses the stored URI string into a Saved.
 */
package com.zendaza.nativeapp

import android.net.Uri

internal data class QueueReceipt(
    val uri: String,
    val mime: String,
    val name: String,
    val bytes: Long,
) {
    fun asSaved(): Saved = Saved(Uri.parse(uri), mime, name)
}
