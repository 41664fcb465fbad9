/*
 * Extracts a GIF source's frames as files in the export directory, each paired with a Long, and
 * reports progress on the main thread.
 */
package com.zendaza.nativeapp

import android.os.Handler
import android.os.Looper

import java.io.File

internal suspend fun prepareFrames(
    source: Source,
    export: MediaExport,
    progress: (Float) -> Unit
): List<Pair<File, Long>> {
    val animation = GifMedia.inspect(source.file.readBytes())
    // Halving the value means a done of 1 is reported as 0.5.
    return GifMedia.pictures(source.file, export.directory, animation) { done ->
        Handler(Looper.getMainLooper()).post { progress(done / 2f) }
    }
}
