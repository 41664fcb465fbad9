/*
 * Stand-in for androidx.media3.transformer.Transformer (README, "Stand-ins").
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper

class Transformer private constructor(
    private val context: Context,
    private val listeners: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(private val context: Context) {
        private val listeners = mutableListOf<Listener>()
        fun setVideoMimeType(mimeType: String) = this
        fun setAudioMimeType(mimeType: String) = this
        fun setEncoderFactory(encoderFactory: DefaultEncoderFactory) = this
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(context, listeners.toList())
    }

    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var state = PROGRESS_STATE_NOT_STARTED
    @Volatile private var percent = 0

    fun start(editedMediaItem: EditedMediaItem, path: String) =
        start(Composition.Builder(EditedMediaItemSequence.Builder(editedMediaItem).build()).build(), path)

    fun start(composition: Composition, path: String) {
        state = PROGRESS_STATE_AVAILABLE
        handler.post {
            state = PROGRESS_STATE_NOT_STARTED
            listeners.forEach { it.onError(composition, ExportResult(), ExportException("This device cannot render this edit.")) }
        }
    }

    fun getProgress(progressHolder: ProgressHolder): Int {
        if (state == PROGRESS_STATE_AVAILABLE) progressHolder.progress = percent
        return state
    }

    fun cancel() { state = PROGRESS_STATE_NOT_STARTED }

    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
        const val PROGRESS_STATE_AVAILABLE = 2
        const val PROGRESS_STATE_UNAVAILABLE = 3
    }
}
