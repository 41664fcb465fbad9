/*
 * Prepares and checks a downloaded file (placeholder until the Download work lands).
 */
package com.zendaza.nativeapp

import java.io.File

internal object ProMedia {
    fun prepare(directory: File, extension: String, audioOnly: Boolean, checkActive: () -> Unit): File =
        directory.listFiles().orEmpty().single { it.isFile }

    fun verify(file: File, quality: ProQuality, durationSeconds: Double) {
        check(file.length() > 0L) { "The downloaded file is empty." }
    }
}
