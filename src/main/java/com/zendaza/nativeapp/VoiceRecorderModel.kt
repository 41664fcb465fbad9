/*
 * Records microphone audio into a per-session cache directory, checks each finished take by
 * decoding it, and publishes a take on request. start configures and starts a MediaRecorder, and
 * stop finalizes it, then measures the file on the IO dispatcher before it replaces take. save
 * hands the current take to media.publish and reports the result through onSaved. The Compose
 * state fields drive the UI, and busy blocks overlapping start and save calls while a coroutine
 * runs.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceRecorderModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every take is created in this fresh directory, so onCleared can remove all of them with one
     * recursive delete.
     */
    private val directory = Files.createTempDirectory(application.cacheDir.toPath(), "voice-session-").toFile()
    private val media = LocalMedia(application, directory)
    /**
     * recorder and recordingFile are set together after a successful start and cleared together by
     * stop or discardInProgress, so a non-null recorder means a take is in progress.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null

    /**
     * Holds the elapsedRealtime value from when recording began, or 0 when idle, and start uses 0
     * as its idle check.
     */
    var startedAt by mutableStateOf(0L)
        private set
        
    var take by mutableStateOf<Source?>(null)
        private set
        
    var saved by mutableStateOf<Saved?>(null)
        private set
        
    var message by mutableStateOf<String?>(null)
        
    var busy by mutableStateOf(false)
        private set

    fun start() {
        // Refuses while a background job runs or a take is already recording.
        if (busy || startedAt != 0L) return
        val file = File.createTempFile("take-", ".m4a", directory)
        // The Context constructor exists only from API 31 (S), so older devices use the deprecated
        // no-argument constructor.
        val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(getApplication()) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setOutputFile(file.path)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setAudioEncodingBitRate(128_000)
            nextRecorder.setAudioSamplingRate(48_000)
            // The cap works out to 128 × 1024 × 1024 = 134,217,728 bytes.
            nextRecorder.setMaxFileSize(128L * 1024L * 1024L)
            nextRecorder.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) stop() }
            nextRecorder.setOnErrorListener { _, _, _ -> discardInProgress()
                message = "Recording was interrupted. Try again." }
            nextRecorder.prepare()
            nextRecorder.start()
            // The fields are assigned only after start succeeds, so the catch only releases the
            // recorder and deletes the empty file, and the model stays idle.
            recorder = nextRecorder
            recordingFile = file
            startedAt = SystemClock.elapsedRealtime()
            message = "Recording"
        } catch (_: Exception) {
            nextRecorder.release()
            file.delete()
            message = "The microphone could not start. Close other recording apps and try again."
        }
    }

    fun stop() {
        // Returns quietly when nothing is recording, so a second stop from the info listener and
        // the UI does nothing.
        val activeRecorder = recorder ?: return
        val file = recordingFile ?: return
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example on a very short take, and the exists check below then ends the method.
            activeRecorder.stop()
        } catch (_: RuntimeException) {
            file.delete()
            message = "The take was too short to save. Record again."
        } finally {
            // Resets the state whether or not stop succeeded.
            recorder = null
            recordingFile = null
            activeRecorder.release()
            startedAt = 0L
        }
        if (!file.exists()) return
        busy = true
        viewModelScope.launch {
            try {
                val duration = withContext(Dispatchers.IO) {
                    // Decode the whole take once to make sure it is readable
                    AudioDecode.pcm(file) { _, _ -> }
                    media.inspect(file).durationMs
                }
                // The previous take's file is deleted only after the new file has been decoded and
                // measured, so a failed check keeps the old take.
                take?.file?.delete()
                saved = null
                take = Source(
                    file = file,
                    name = "Voice recording.m4a",
                    durationMs = duration,
                    audio = true,
                )
                message = "Recording ready"
            } catch (_: Exception) {
                file.delete()
                message = "The recorded audio could not be opened."
            } finally { busy = false }
        }
    }

    fun remove() {
        take?.file?.delete()
        take = null
        saved = null
        message = null
    }

    fun save(onSaved: (Saved) -> Unit) {
        val current = take ?: return
        // busy stays true until the coroutine's finally block runs, so repeated taps start only
        // one publish.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                // The pattern separates the time with hyphens rather than colons.
                val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"))
                val next = withContext(Dispatchers.IO) {
                    media.publish(Prepared(current.file, "Voice recording $stamp.m4a", "audio/mp4"))
                }
                saved = next
                onSaved(next)
                message = "Saved to Downloads"
            } catch (_: Exception) {
                message = "The recording could not be saved. Check free space and try again."
            } finally { busy = false }
        }
    }

    fun discardInProgress() {
        // Releases the recorder without stopping it and deletes the partial file. The error
        // listener and onCleared both use this path.
        recorder?.release()
        recorder = null
        recordingFile?.delete()
        recordingFile = null
        startedAt = 0L
    }

    override fun onCleared() {
        discardInProgress()
        // Also deletes the current take's file, because that file lives in this directory.
        directory.deleteRecursively()
    }
}
