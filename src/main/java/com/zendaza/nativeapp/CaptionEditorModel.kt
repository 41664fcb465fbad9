/*
 * Holds the state of a subtitle editing screen as Compose state and runs loading and saving off
 * the main thread. choose reads the picked file through the content resolver, caps its size,
 * decodes it strictly as UTF-8, parses it into a CaptionDocument, and resets the selection and
 * timing options. The edit methods swap in a copied cue list and clear any earlier save result.
 * save serializes the document to a temporary file in the cache directory, publishes it, then
 * deletes the temporary file. Both long tasks go through run, which ignores new calls while busy
 * and turns failures into a message.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptionEditorModel(private val app: Application) : AndroidViewModel(app) {
    var document by mutableStateOf<CaptionDocument?>(null); private set
    var sourceName by mutableStateOf(""); private set
    var selected by mutableStateOf(0); private set
    /**
     * Shift and stretch are kept as the text the user typed. save parses them only in Sync mode:
     * shift as seconds and stretch as a whole percentage.
     */
    var shift by mutableStateOf("0")
    var stretch by mutableStateOf("100")
    var format by mutableStateOf(CaptionFormat.SRT)
    /**
     * Every edit and option change sets this to null, so a result is never shown for content that
     * changed after it was saved.
     */
    var saved by mutableStateOf<Saved?>(null); private set
    var message by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set

    fun choose(uri: Uri) = run(
        "Opening subtitles",
        "The subtitle file could not be opened.",
    ) {
        // Reading and parsing run on the IO dispatcher. The state fields are assigned only after
        // this block returns.
        val loaded = withContext(Dispatchers.IO) {
            val resolver = app.contentResolver
            // Falls back to "Subtitles" when the query gives null or no row.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: "Subtitles"
            val bytes = resolver.openInputStream(uri)?.use { stream ->
                val maximum = CaptionDocument.MaxBytes
                // One byte past the limit tells an oversized file apart from one exactly at the limit.
                val buffer = ByteArray(maximum + 1)
                var total = 0
                // A read may return fewer bytes than asked for, so the loop continues until end of
                // stream or a full buffer. A file of 1,048,577 bytes fills the buffer and fails
                // the check below.
                while (total < buffer.size) {
                    val count = stream.read(buffer, total, buffer.size - total)
                    if (count < 1) break
                    total += count
                }
                require(total <= maximum) { "Choose an SRT or VTT file up to 1 MB." }
                buffer.copyOf(total)
            } ?: error("Files could not open this subtitle file.")
            val text = try {
                // A new decoder reports malformed input instead of replacing it, so a file that is
                // not UTF-8 throws here.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            } catch (failure: CharacterCodingException) {
                // Thrown as IllegalArgumentException so that run shows this text instead of the
                // generic failure message.
                throw IllegalArgumentException("Save your subtitles as UTF-8 before opening them.")
            }
            name to CaptionDocument.parse(text)
        }
        sourceName = loaded.first
        document = loaded.second
        previewVideo = null
        selected = 0
        shift = "0"
        stretch = "100"
        format = if (loaded.first.endsWith(".vtt", true)) CaptionFormat.VTT else CaptionFormat.SRT
        saved = null
        message = "${loaded.second.cues.size} captions loaded."
    }

    fun select(index: Int) { selected = index }
    fun previousCue() { selected = (selected - 1).coerceAtLeast(0) }
    fun nextCue() { selected = (selected + 1).coerceAtMost(document?.cues?.lastIndex ?: 0) }

    fun update(cue: CaptionCue) {
        val document = document ?: return
        // Replaces the selected cue in a new list, so the state holds a new document and observers
        // see the change.
        this.document = document.copy(cues = document.cues.toMutableList().apply { set(selected, cue) })
        saved = null
        message = ""
    }

    fun addCue() {
        val document = document ?: return
        if (document.cues.size >= 1000) {
            message = "This editor supports up to 1,000 captions."
            return
        }
        // A new cue starts at the latest end time. That start is capped at 86,398,000 ms, so start
        // + 2000 never passes 86,400,000 ms.
        val start = document.cues.maxOf { it.endMs }.coerceAtMost(86_398_000L)
        this.document = document.copy(cues = document.cues + CaptionCue(start, start + 2000, ""))
        // The appended cue's index equals the old size: with 5 cues, the new cue is at index 5.
        selected = document.cues.size
        saved = null
        message = ""
    }

    fun removeCue() {
        val document = document ?: return
        // At least one cue always remains.
        if (document.cues.size < 2) return
        val cues = document.cues.toMutableList().apply { removeAt(selected) }
        // Removing the last cue moves the selection back. With 5 cues and index 4 selected, the
        // selection becomes 3.
        selected = selected.coerceAtMost(cues.lastIndex)
        this.document = document.copy(
            cues = cues
        )
        saved = null
        message = ""
    }

    fun updateOptions() {
        saved = null
        message = ""
    }

    fun save(mode: CaptionMode) = run(
        "Saving subtitles",
        "The subtitle file could not be saved.",
    ) {
        val document = document ?: return@run
        val outputFormat = format
        // Outside Sync mode the fields are ignored, and the document is saved with offset 0 and
        // 100 percent.
        val offset = if (mode == CaptionMode.Sync) secondsToMs(shift) else 0L
        val percent = if (mode == CaptionMode.Sync) stretch.toIntOrNull() else 100
        // A null from either parse fails a require check, and run shows the message from that
        // check.
        require(offset != null) { "Enter the shift in seconds." }
        require(percent != null) { "Enter a whole number for the timing stretch." }

        saved = withContext(Dispatchers.IO) {
            val output = document.serialize(outputFormat, offset, percent).toByteArray(Charsets.UTF_8)
            // Drops the last extension, changes control and reserved path characters to
            // underscores, trims the result and keeps at most 120 characters. For example, "My:
            // clip.srt" becomes "My_ clip-edited.srt".
            val baseName = sourceName.substringBeforeLast('.')
                .replace(Regex("[\\p{Cntrl}/\\\\:*?\"<>|]"), "_")
                .trim()
                .take(120)
                .ifBlank { "Subtitles" }
            val file = File.createTempFile("captions-", ".${outputFormat.extension}", app.cacheDir)
            try {
                file.writeBytes(output)
                LocalMedia(app, app.cacheDir).publish(
                    Prepared(file, "$baseName-edited.${outputFormat.extension}", outputFormat.mime),
                )
            } finally {
                // The temporary file is deleted whether publish succeeds or throws.
                file.delete()
            }
        }
        message = "Saved to Downloads."
    }

    var previewVideo by mutableStateOf<Uri?>(null)

    private fun run(progress: String, failure: String, block: suspend () -> Unit) {
        // Calls made while a task runs are dropped, not queued.
        if (busy) return
        busy = true
        message = progress
        viewModelScope.launch {
            try { block() }
            catch (error: CancellationException) { throw error }
            catch (error: IllegalArgumentException) { message = error.message ?: failure }
            catch (error: Exception) { message = failure }
            finally { busy = false }
        }
    }
}
