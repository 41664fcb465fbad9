/*
 * Builds the Compose screen for working with one subtitle file in a given CaptionMode. The user
 * picks an SRT or VTT file, which CaptionEditorModel holds as a document, then either edits one
 * cue's text and times, moves and stretches every timing, or only converts it, and finally saves
 * in a chosen CaptionFormat and shares the saved file. All state lives in the model: the screen
 * reads it and sends every edit back through model calls, and it disables inputs while model.busy
 * is set. CaptionPreview plays the cues against a slider or a local video, using the same shift
 * and stretch that the sync fields hold.
 */
package com.zendaza.nativeapp

import android.content.Intent
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * Parses seconds typed with either a dot or a comma, so "1,5" becomes 1500 ms. Math.rint rounds to
 * the nearest millisecond. Text that is not a number, is infinite, or lies outside ±86400 seconds
 * yields null, so "90000" gives null.
 */
internal fun secondsToMs(value: String): Long? =
    value.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in -86400.0..86400.0 }?.let { Math.rint(it * 1000).toLong() }

/**
 * Callers of the screen supply only the mode and a back action; everything else comes from the
 * model.
 */
@Composable
fun NativeCaptionsScreen(
    mode: CaptionMode,
    onBack: () -> Unit,
) {
    // Keying the view model by mode name gives each mode its own model, so work done in one mode's
    // screen does not carry into another mode's.
    val model: CaptionEditorModel = viewModel(key = "captions-${mode.name}")
    val context = LocalContext.current
    // A cancelled picker returns null, and the model is then left untouched.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(model::choose) }
    val preview = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.previewVideo = it }
    }
    // While the model is busy, this empty handler takes back presses, so the user cannot leave
    // during an operation.
    BackHandler(enabled = model.busy) {}
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header's step text follows progress: it shows "Add your file" until a document
        // exists, then "Adjust", then "Save" once a saved file exists.
        item { EditorHeader(mode.title, onBack, !model.busy, if (model.saved != null) "Save" else if (model.document != null) "Adjust" else "Add your file") }
        item {
            val onPick = remember(open) {
                {
                    // Several MIME types are offered because pickers label subtitle files
                    // differently; the octet-stream entry lets files with an unknown type be
                    // chosen as well.
                    open.launch(arrayOf("application/x-subrip", "application/srt", "text/vtt", "text/plain", "application/octet-stream"))
                    Unit
                }
            }
            Button(onPick, enabled = !model.busy) { Text(if (model.document == null) "Choose subtitle file" else "Choose another file") }
            Text(model.sourceName.ifEmpty { "SRT or VTT, up to 1 MB" })
        }
        val document = model.document
        if (document != null) {
            // This relies on model.selected being a valid index into document.cues, so the model
            // must keep the selection in range whenever the document changes.
            val cue = document.cues[model.selected]
            if (mode == CaptionMode.Edit) {
                item {
                    OutlinedTextField(
                        cue.text,
                        { text -> model.update(cue.copy(text = text)) },
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        label = { Text("Caption ${model.selected + 1}") },
                        minLines = 2,
                    )
                    CaptionTimingFields(cue, model.selected, !model.busy, model::update)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton(model::previousCue, enabled = !model.busy) { Text("Previous") }
                        // "Next" is disabled when there is only one cue; "Previous" is left to the
                        // model to bound.
                        TextButton(model::nextCue, enabled = !model.busy && document.cues.size > 1) { Text("Next") }
                    }
                }
            }
            if (mode == CaptionMode.Sync) {
                item {
                    OutlinedTextField(
                        model.shift,
                        { text ->
                            model.shift = text
                            // Every edit to the shift or stretch text tells the model that its
                            // output options changed.
                            model.updateOptions()
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        label = { Text("Move captions by seconds") },
                        supportingText = { Text("From -86400 to 86400") },
                    )
                    OutlinedTextField(
                        model.stretch,
                        { text ->
                            model.stretch = text
                            model.updateOptions()
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        label = { Text("Length correction (50-200%)") },
                    )
                }
            }
            if (mode != CaptionMode.Convert) {
                // Keying this item by sourceName discards its remembered state, including the
                // preview callbacks, when another subtitle file is chosen.
                item(model.sourceName) {
                    if (model.previewVideo == null) {
                        val add = remember(preview) {
                            {
                                preview.launch(arrayOf("video/*"))
                                Unit
                            }
                        }
                        TextButton(add, enabled = !model.busy) { Text("Add a preview video from your device") }
                    } else {
                        // The preview video is cleared in the model, and CaptionPreview drops its
                        // player state because that state is keyed by the video.
                        val discard = remember(model) { { model.previewVideo = null; Unit } }
                        TextButton(discard, enabled = !model.busy) { Text("Remove preview video") }
                    }
                    // The preview applies the sync settings only in Sync mode; it falls back to no
                    // shift and 100% when the text does not parse. A stretch of "300" is clamped
                    // to 200, and "abc" becomes 100.
                    CaptionPreview(
                        document.cues,
                        model.previewVideo,
                        if (mode == CaptionMode.Sync) secondsToMs(model.shift) ?: 0L else 0L,
                        if (mode == CaptionMode.Sync) model.stretch.toIntOrNull()?.coerceIn(50, 200) ?: 100 else 100,
                    )
                }
            }
            item {
                Text("Output format", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (format in CaptionFormat.entries) {
                        // Choosing a format also reports an option change, in the same way as the
                        // sync fields.
                        val onFormat = remember(model, format) { { model.format = format; model.updateOptions(); Unit } }
                        FilterChip(model.format == format, onFormat, { Text(format.name) }, enabled = !model.busy)
                    }
                }
                val onSave = remember(model, mode) { { model.save(mode); Unit } }
                Button(onSave, enabled = !model.busy) { Text("Save") }
            }
            model.saved?.let { file ->
                item {
                    Text(file.name)
                    // The share action is rebuilt only when the saved file or the context changes.
                    val share = remember(file, context) {
                        {
                            val intent = Intent(Intent.ACTION_SEND)
                                .setType(file.mime)
                                .putExtra(Intent.EXTRA_STREAM, file.uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(Intent.createChooser(intent, null))
                            Unit
                        }
                    }
                    FilledTonalButton(share) { Text("Save or share") }
                }
            }
            // The status sits above the cue list so that it appears near the controls that caused
            // it.
            if (model.message.isNotEmpty()) item { CaptionStatus(model.message) }
            item { Text("Captions (${document.cues.size})", style = MaterialTheme.typography.titleMedium) }
            itemsIndexed(document.cues) { index, _ ->
                CaptionCueItem(document.cues, index, mode, model)
            }
        } else if (model.message.isNotEmpty()) {
            item { CaptionStatus(model.message) }
        }
    }
}

@Composable
private fun CaptionStatus(message: String) {
    // A polite live region lets accessibility services announce a new message without interrupting
    // current speech.
    Text(message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
}

@Composable
private fun CaptionPreview(cues: List<CaptionCue>, video: Uri?, shiftMs: Long, stretchPct: Int) {
    // All three states are keyed by the video, so choosing or removing a video resets the
    // position, the player reference and the failure flag.
    var currentMs by remember(video) { mutableStateOf(0L) }
    var player by remember(video) { mutableStateOf<VideoView?>(null) }
    var failed by remember(video) { mutableStateOf(false) }
    // The slider range is the last cue end after stretch and shift, rounded to the nearest
    // millisecond by the +50. For example, an end of 10000 ms at 150% is 15000, and a shift of
    // -2000 gives 13000. The result is clamped to between 1 second and 24 hours, and at least one
    // cue is expected.
    val duration = ((cues.maxOf { it.endMs } * stretchPct + 50) / 100 + shiftMs).coerceIn(1000, CaptionDocument.DayMs)
    if (video != null) {
        // key(video) makes the VideoView be built again for a new Uri instead of reusing the old
        // view.
        key(video) {
            AndroidView(
                {
                    VideoView(it).apply {
                        setMediaController(MediaController(context))
                        // A playback error sets failed so that the hint below is shown; returning
                        // true marks the error as handled.
                        setOnErrorListener { _, _, _ -> failed = true; true }
                        setVideoURI(video)
                        // Publishing the view through state restarts the polling effect with a
                        // non-null player.
                        player = this
                    }
                },
                modifier = Modifier.fillMaxWidth().height(192.dp),
                onRelease = { view -> view.stopPlayback() },
            )
        }
        // Polls the playback position so the caption text follows the video.
        LaunchedEffect(player) {
            // On the first composition the factory has not run yet, so the effect waits for the
            // next player value.
            val active = player ?: return@LaunchedEffect
            // The loop ends only when the effect is cancelled, that is, when player changes or the
            // preview leaves composition.
            while (true) {
                currentMs = active.currentPosition.toLong()
                delay(120)
            }
        }
        if (failed) Text("This device could not play the selected video. Remove it to preview the captions alone.")
    } else {
        Text("Preview time", style = MaterialTheme.typography.titleSmall)
        // The value is coerced because currentMs can lie beyond a duration that has since shrunk.
        Slider(
            currentMs.coerceIn(0, duration).toFloat(),
            { currentMs = it.toLong() },
            Modifier.fillMaxWidth().semantics { contentDescription = "Caption preview time" },
            valueRange = 0f..duration.toFloat(),
        )
    }
    Text(CaptionDocument.stamp(currentMs, CaptionFormat.VTT))
    val visible = cues
        .filter { current ->
            val start = (current.startMs * stretchPct + 50) / 100 + shiftMs
            val end = (current.endMs * stretchPct + 50) / 100 + shiftMs
            // The window is half-open, so a cue ending at 5000 ms is already hidden at 5000 ms.
            // Overlapping cues are all shown, one per line.
            currentMs in start until end
        }
        .joinToString("\n") { it.text }
    Text(visible.ifBlank { "No caption at this time." })
}

/**
 * Keeps draft start and end text for the selected cue and writes it to the model only when "Apply
 * seconds" is pressed.
 */
@Composable
private fun CaptionTimingFields(
    cue: CaptionCue,
    selected: Int,
    enabled: Boolean,
    update: (CaptionCue) -> Unit,
) {
    // The drafts reset when another cue is selected or when the cue's times change, for example
    // after they are applied. A start of 1500 ms shows as "1.5".
    var start by remember(cue.startMs, selected) { mutableStateOf((cue.startMs / 1000.0).toString()) }
    var end by remember(cue.endMs, selected) { mutableStateOf((cue.endMs / 1000.0).toString()) }
    val startMs = secondsToMs(start)
    val endMs = secondsToMs(end)
    // A valid range has both values parsed, a start that is not negative, and an end strictly
    // after the start.
    val valid = startMs != null && endMs != null && startMs >= 0 && endMs > startMs
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                start,
                { start = it },
                Modifier.weight(1f),
                enabled = enabled,
                label = { Text("Starts") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            OutlinedTextField(
                end,
                { end = it },
                Modifier.weight(1f),
                enabled = enabled,
                label = { Text("Ends") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        // The apply action captures the values parsed during this composition, so it always writes
        // what the fields currently show.
        val apply = remember(startMs, endMs, update, cue) {
            {
                if (startMs != null && endMs != null) update(cue.copy(startMs = startMs, endMs = endMs))
                Unit
            }
        }
        // The button also stays disabled when the parsed times equal the cue's own, which avoids
        // updates that change nothing.
        TextButton(apply, enabled = enabled && valid && (startMs != cue.startMs || endMs != cue.endMs)) {
            Text("Apply seconds")
        }
    }
}
