/*
 * Holds one reaction session: an original video, a reaction take, their timing settings, and the
 * prepared and saved results, all exposed as Compose state. Videos are staged or recorded into a
 * private cache directory, and the exporter builds the prepared file from both sources. Every long
 * action goes through work, which runs one job at a time and turns failures into a message. Any
 * settings change deletes the prepared file, so prepare must run again before save.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReactionModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each model gets its own uniquely named directory, and onCleared deletes it with everything
     * inside.
     */
    private val directory = Files.createTempDirectory(app.cacheDir.toPath(), "reaction-session-").toFile()
    private val media = LocalMedia(app, directory)
    private val exporter = MediaExport(app, directory, media)
    private var job: Job? = null

    var original by mutableStateOf<Source?>(null)
        private set
    var reaction by mutableStateOf<Source?>(null)
        private set
    var settings by mutableStateOf(ReactionSettings())
        private set
    var prepared by mutableStateOf<Prepared?>(null)
        private set
    var saved by mutableStateOf<Saved?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var progress by mutableStateOf<Float?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * take chooses the slot: true stores the video as the reaction, false as the original.
     */
    fun stage(uri: Uri, take: Boolean) = work("Opening video…") {
        val input = withContext(Dispatchers.IO) { media.stage(uri, Tool.VIDEO) }
        replace(input, take)
    }

    fun recordingFile(): File =
        File(directory, "recording-${UUID.randomUUID()}.mp4")

    fun attach(file: File) = work("Opening recording…") {
        try {
            val tracks = withContext(Dispatchers.IO) { media.inspect(file) }
            // error throws IllegalStateException, so work shows this exact text as the message.
            if (!tracks.video || !tracks.audio) error("The recording needs picture and microphone sound.")
            replace(Source(file, "Reaction recording.mp4", tracks.durationMs, true, true, tracks.width, tracks.height), take = true)
        } catch (failure: Exception) {
            // The rejected recording is deleted before rethrowing so work still reports the
            // failure.
            file.delete()
            throw failure
        }
    }

    /**
     * Deletes the old file in the same slot and resets that slot's timing to the whole new clip.
     * For example, a 12000 ms take gives reactionStartMs 0 and reactionEndMs 12000. Going
     * through set also discards any prepared output.
     */
    private fun replace(source: Source, take: Boolean) {
        if (take) {
            reaction?.file?.delete()
            reaction = source
            set(settings.copy(reactionStartMs = 0L, reactionEndMs = source.durationMs))
            return
        }
        original?.file?.delete()
        original = source
        set(settings.copy(originalStartMs = 0L, originalEndMs = source.durationMs))
    }

    fun removeTake() {
        reaction?.file?.delete()
        reaction = null
        set(settings.copy(reactionStartMs = 0L, reactionEndMs = 0L))
    }

    /**
     * Equal settings return early and keep the prepared file. Any real change deletes it and
     * clears saved and message.
     */
    fun set(next: ReactionSettings) {
        if (next == settings) return
        settings = next
        prepared?.file?.delete()
        prepared = null
        saved = null
        message = null
    }

    fun prepare() {
        // Dropped while a job runs, before the file that a save is publishing is deleted.
        if (busy) return
        // Both sources are required; otherwise nothing happens.
        val first = original ?: return
        val take = reaction ?: return
        prepared?.file?.delete()
        prepared = null
        saved = null
        work("Preparing your reaction…") {
            // The exporter's progress callback writes straight into the progress state.
            prepared = exporter.reaction(first, take, settings) { progress = it }
            message = "Ready to save"
        }
    }

    fun save(onSaved: (Saved) -> Unit) {
        val ready = prepared ?: return
        work("Saving to Downloads…") {
            val file = withContext(Dispatchers.IO) { media.publish(ready) }
            saved = file
            // The caller is notified inside the coroutine, after saved is set.
            onSaved(file)
            message = "Saved to Downloads"
        }
    }

    fun cancel() {
        job?.cancel()
        // Set after cancelling; work's finally block resets only progress and busy, so this text
        // stays.
        message = "Export canceled"
    }

    private fun work(working: String, action: suspend () -> Unit) {
        // A second request while a job runs is dropped, not queued.
        if (busy) return
        busy = true
        progress = null
        message = working
        job = viewModelScope.launch {
            try {
                action()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: IllegalArgumentException) {
                message = failure.message ?: "Check the selected files and timing."
            } catch (failure: IllegalStateException) {
                message = failure.message ?: "The reaction could not be prepared."
            } catch (_: Exception) {
                message = "The reaction could not be prepared. Try a shorter clip or a different video."
            } finally {
                // Runs on success, failure and cancellation, so the busy state is always released.
                progress = null
                busy = false
            }
        }
    }

    override fun onCleared() {
        job?.cancel()
        directory.deleteRecursively()
    }
}
