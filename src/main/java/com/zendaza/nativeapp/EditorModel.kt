/*
 * Holds one editing session's state for a Compose UI: the chosen tool, staged inputs, trim range,
 * options, prepared outputs and the list of saved files. Inputs are copied into a per-session
 * temporary directory by LocalMedia, turned into outputs by MediaExport in that same directory,
 * then published and deleted. Every long step runs through work, which allows one job at a time,
 * shows a busy label and turns failures into a message. Changing inputs, timing or options deletes
 * prepared outputs, so outputs built from older settings are discarded.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.nio.file.Files
import java.util.concurrent.CancellationException
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class EditorModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each model gets its own directory under the app cache, and onCleared removes it with
     * everything inside.
     */
    private val directory = Files.createTempDirectory(app.cacheDir.toPath(), "edit-session-").toFile()
    private val media = LocalMedia(app, directory)
    private val exporter = MediaExport(app, directory, media)
    private val library = FileLibrary(app)
    /**
     * Holds the current work coroutine so that cancelExport and onCleared can cancel it.
     */
    private var job: Job? = null
    var tool by mutableStateOf<Tool?>(null); private set
    var sources by mutableStateOf(emptyList<Source>()); private set
    var prepared by mutableStateOf(emptyList<Prepared>()); private set
    var message by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf<String?>(null); private set
    var progress by mutableStateOf<Float?>(null); private set
    var start by mutableStateOf(0f); private set
    var end by mutableStateOf(0f); private set

    val source: Source? get() = sources.firstOrNull()
    var options by mutableStateOf(Options())
        private set
    var previewSize by mutableStateOf(100)
        private set
    val saves = mutableStateListOf<LibraryFile>()

    init {
        viewModelScope.launch { refreshLibrary() }
    }

    fun select(next: Tool) {
        // Reselecting the same tool returns early, because otherwise it would delete the files
        // already loaded.
        if (busy != null || tool == next) return
        invalidatePrepared(); sources.forEach { it.file.delete() }
        sources = emptyList(); options = Options(); previewSize = 100; tool = next
    }

    /**
     * Leaves the tool: staged and prepared files are deleted, as select does, and no tool stays
     * chosen.
     */
    fun close() {
        if (busy != null) return
        invalidatePrepared(); sources.forEach { it.file.delete() }
        sources = emptyList(); tool = null
    }

    fun load(uris: List<Uri>) {
        val selectedTool = tool ?: return
        val selected = uris.distinct().take(if (selectedTool.multiInput) 20 - sources.size else 1)
        if (selected.isEmpty()) return
        work("Opening file…") {
            val loaded = mutableListOf<Source>()
            try {
                // Files are staged one at a time, and if any of them fails, the ones already
                // staged are deleted before the error goes on to work.
                selected.forEach { uri -> loaded += runInterruptible(Dispatchers.IO) { media.stage(uri, selectedTool) } }
            } catch (cause: Exception) {
                loaded.forEach { it.file.delete() }
                throw cause
            }
            invalidatePrepared()
            if (selectedTool.multiInput) sources = sources + loaded else {
                sources.forEach { it.file.delete() }; sources = loaded.toList(); start = 0f
                // Duration in seconds sets the default end: a 45 s clip gives 30 for RINGTONE and
                // 12 for VIDEO_GIF.
                val duration = loaded.single().durationMs / 1_000f
                end = when (selectedTool) {
                    Tool.RINGTONE -> duration.coerceAtMost(30f)
                    Tool.VIDEO_GIF -> duration.coerceAtMost(12f)
                    else -> duration
                }
                // The part length is half the clip, kept between 0.1 and 15 s: a 40 s clip gives
                // 20, clamped to 15, and the kept range starts as the whole clip.
                if (selectedTool == Tool.SPLIT) adjust(options.copy(splitLength = (duration / 2f).coerceIn(0.1f, 15f), clips = listOf(ClipSelection(0, loaded.single().durationMs))))
            }
        }
    }

    fun addReplacementSound(uri: Uri) {
        if (tool != Tool.REPLACE_AUDIO || sources.isEmpty()) return
        work("Opening audio…") {
            val audio = withContext(Dispatchers.IO) { media.stage(uri, Tool.AUDIO) }
            // The replacement audio always sits at index 1, and any earlier one's file is deleted
            // first.
            sources.getOrNull(1)?.file?.delete(); sources = listOf(sources.first(), audio)
            invalidatePrepared()
        }
    }

    fun reorder(index: Int, offset: Int) {
        val target = index + offset
        if (index !in sources.indices || target !in sources.indices) return
        // Moves one entry: an offset of -1 swaps it with the entry above.
        sources = sources.toMutableList().apply { add(target, removeAt(index)) }
        invalidatePrepared()
    }

    fun remove(index: Int) { val removed = sources.getOrNull(index) ?: return; sources = sources.toMutableList().apply { removeAt(index) }; removed.file.delete(); invalidatePrepared() }
    fun timing(range: ClosedFloatingPointRange<Float>) { start = range.start; end = range.endInclusive; invalidatePrepared() }
    fun adjust(next: Options) { options = next; invalidatePrepared() }
    fun resizePreview(value: Int) { previewSize = value }

    private fun invalidatePrepared() { prepared.forEach { it.file.delete() }; prepared = emptyList(); message = null }

    fun prepare() {
        // Dropped while another job runs, before the outputs that a save is publishing are deleted.
        if (busy != null) return
        val selectedTool = tool ?: return; val selectedSource = source ?: return
        // Copies are taken here so that edits made during the export don't change its inputs.
        val selectedSources = sources.toList(); val selectedOptions = options
        val startMs = (start * 1_000f).toLong()
        // Seconds become milliseconds, and the end is capped at the first source's duration.
        val endMs = (end * 1_000f).toLong().coerceAtMost(selectedSource.durationMs); invalidatePrepared()
        work("Preparing your file…") {
            prepared = exporter.prepare(selectedTool, selectedSources, selectedOptions, startMs, endMs) { progress = it }
            message = if (prepared.size == 1) "Ready to save" else "${prepared.size} files ready to save"
        }
    }
    /**
     * Only preparation can be canceled this way; the label test skips saving and opening.
     */
    fun cancelExport() { if (busy == "Preparing your file…") { job?.cancel(); message = "Export canceled" } }

    fun save() {
        if (prepared.isEmpty()) return
        work("Saving to Downloads…") {
            val total = prepared.size; var saved = 0
            try {
                // Each published file is dropped from the front of prepared, so after a failure
                // only unsaved outputs remain; with 3 files, progress is 0.67 after the second,
                // and the library refreshes whatever the outcome.
                prepared.forEach { output ->
                    withContext(Dispatchers.IO) { media.publish(output) }
                    saved++
                    progress = saved.toFloat() / total
                    prepared = prepared.drop(1)
                    output.file.delete()
                }
                message = if (saved == 1) "Saved to Downloads" else "Saved $saved files to Downloads"
            } finally { refreshLibrary() }
        }
    }

    fun refreshFiles() { viewModelScope.launch { refreshLibrary() } }
    fun favorite(file: LibraryFile) { viewModelScope.launch { withContext(Dispatchers.IO) { library.favorite(file) }; refreshLibrary() } }
    fun delete(file: LibraryFile) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { library.delete(file) }
                refreshLibrary()
            } catch (_: Exception) {
                message = "The file could not be removed. Open Downloads to try there."
            }
        }
    }
    /**
     * The folder is read on the IO dispatcher, and then the observable list is replaced on the
     * calling thread.
     */
    private suspend fun refreshLibrary() { val files = withContext(Dispatchers.IO) { library.existing() }; saves.clear(); saves.addAll(files) }

    private fun work(label: String, action: suspend () -> Unit) {
        // A second request while one runs is dropped without a message.
        if (busy != null) return
        busy = label; progress = null; message = null
        job = viewModelScope.launch {
            // Cancellation is rethrown so the coroutine stops. Messages from argument and state
            // errors are shown as they are, and other errors get a generic text.
            try { action() }
            catch (cause: CancellationException) { throw cause }
            catch (cause: Exception) { message = if (cause is IllegalArgumentException || cause is IllegalStateException) cause.message ?: "The file could not be processed." else "The file could not be processed. Try another file or a different selection." }
            finally { busy = null; progress = null }
        }
    }

    /**
     * The running job is canceled before the session directory and all staged and prepared files
     * are deleted.
     */
    override fun onCleared() { job?.cancel(); directory.deleteRecursively() }
}
