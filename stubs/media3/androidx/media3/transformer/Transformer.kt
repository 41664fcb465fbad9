/*
 * Stand-in for androidx.media3.transformer.Transformer (README, "Stand-ins"), which no registry
 * here serves. It does a phone's export for sound only: on a background thread it reads each item's
 * PCM WAV, or its sound decoded by the machine's ffmpeg, applies its clipping and its
 * AudioProcessors (the app's GainAndFade, media3-common's SonicAudioProcessor), plays a sequence's
 * items back to back, repeats a looping sequence to the composition's length, mixes several
 * sequences and writes 16-bit PCM WAV at the output path where a phone would encode AAC
 * (SoundExport.kt). It renders no picture and encodes nothing: an export that needs video frames
 * (kept video of an input with a video track, a still image, video effects, compositor settings)
 * and a file without decodable sound end in onError with a plain message. Progress is polled
 * through getProgress; onCompleted and onError arrive on the main looper, and cancel stops the work
 * and deletes the partial output without calling the listeners.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread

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
    @Volatile private var cancelled = false
    private var worker: Thread? = null
    private var output: File? = null

    fun start(editedMediaItem: EditedMediaItem, path: String) =
        start(Composition.Builder(EditedMediaItemSequence.Builder(editedMediaItem).build()).build(), path)

    fun start(composition: Composition, path: String) {
        val file = File(path)
        output = file
        cancelled = false
        percent = 0
        state = PROGRESS_STATE_AVAILABLE
        worker = thread(name = "Transformer") {
            val error = try {
                SoundExport(composition, file, { percent = it }, { cancelled }).run()
                null
            } catch (exception: ExportException) {
                exception
            } catch (exception: Exception) {
                ExportException(exception.message ?: "The export failed.", exception)
            }
            // A cancelled export is never reported; cancel has removed its output.
            handler.post {
                if (cancelled) return@post
                state = PROGRESS_STATE_NOT_STARTED
                if (error == null) listeners.forEach { it.onCompleted(composition, ExportResult()) }
                else listeners.forEach { it.onError(composition, ExportResult(), error) }
            }
        }
    }

    fun getProgress(progressHolder: ProgressHolder): Int {
        if (state == PROGRESS_STATE_AVAILABLE) progressHolder.progress = percent
        return state
    }

    fun cancel() {
        // Only a running export is stopped: its thread is waited for and its output deleted.
        if (state != PROGRESS_STATE_AVAILABLE) return
        cancelled = true
        worker?.join()
        output?.delete()
        state = PROGRESS_STATE_NOT_STARTED
    }

    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
        const val PROGRESS_STATE_AVAILABLE = 2
        const val PROGRESS_STATE_UNAVAILABLE = 3
    }
}
