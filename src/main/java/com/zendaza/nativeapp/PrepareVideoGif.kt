/*
 * Exports the source clip between start and end as a GIF into the target file, posting each
 * progress value to the main thread.
 */
package com.zendaza.nativeapp

import android.os.Handler
import android.os.Looper

internal suspend fun prepareGif(
    source: Source,
    target: Prepared,
    start: Long,
    end: Long,
    options: Options,
    progress: (Float) -> Unit
) {
    GifMedia.fromVideo(
        source,
        target.file,
        start,
        end,
        options.gifEdge,
        options.gifFps,
        { done -> Handler(Looper.getMainLooper()).post { progress(done) } }
    )
}
