/*
 * Builds the Tools section: the searchable list of every Tool, grouped by its MediaKind label, and
 * the editor in which the chosen tool runs through EditorModel. The editor picks files with the
 * kind's MIME types, shows each source, sets the options the tool reads through adjust, prepares,
 * cancels and saves, then offers Open and Share of what was saved. Leaving with prepared files
 * still unsaved asks first. The recorder and the caption tools bring their own screens, and
 * Reaction Studio is opened by the caller. The small shared pieces (EditorHeader, ScreenColumn,
 * SourcePreview, ActionRow, ChoiceMenu) are used by those screens as well.
 */
package com.zendaza.nativeapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Routes the Tools section by model.tool, and every screen it opens shares one leave action built
 * from the model and the confirmLeave flag. The generic editor draws only from EditorModel fields
 * (busy, progress, source, sources, options, prepared, saves, message) and sends every tap back as
 * a model call, so each recomposition shows the model's current state. Option controls make a
 * changed copy of model.options and pass it to adjust. The labels alias points at
 * MainActivitySingletons, whose fixed lambdas fill the button, label and dialog slots below.
 */
private val labels = MainActivitySingletons

@Composable
internal fun ToolsSection(model: EditorModel, onReactionStudio: () -> Unit) {
    // The leave action and the dialog below share this flag, and setting it to true is what opens
    // the dialog. Because leave is keyed on model, a new model gets a new action.
    val confirmLeave = remember { mutableStateOf(false) }
    val leave = remember(model) { LeaveEditorAction(model, confirmLeave) }
    val tool = model.tool
    // Registered before the tool screens, so their own handlers (captions while busy) win.
    BackHandler(enabled = tool != null) { if (model.busy == null) leave() }
    // null is matched first, so in the else branch tool is smart-cast to a non-null Tool. Only the
    // recorder and the three caption modes leave the generic editor.
    when (tool) {
        null -> ToolList(model, onReactionStudio)
        // The recorder gets leave as its back action, and it asks the model to refreshFiles once a
        // recording is saved.
        Tool.AUDIO_RECORD -> VoiceRecorderScreen(onBack = leave, onSaved = { model.refreshFiles() })
        Tool.CAPTION_EDIT -> NativeCaptionsScreen(CaptionMode.Edit, leave)
        Tool.CAPTION_SYNC -> NativeCaptionsScreen(CaptionMode.Sync, leave)
        Tool.CAPTION_CONVERT -> NativeCaptionsScreen(CaptionMode.Convert, leave)
        else -> ToolEditor(model, tool, leave)
    }
    // Confirming clears the flag before model.close(). Dismissing, or keeping the edit, only
    // clears the flag, so the editor and its prepared files stay as they were.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            confirmButton = { TextButton(onClick = { confirmLeave.value = false; model.close() }, content = labels.leaveEditButton) },
            dismissButton = { TextButton(onClick = { confirmLeave.value = false }, content = labels.keepEditingButton) },
            title = labels.leaveEditQuestion,
            text = labels.savePreparedFilesNote,
        )
    }
}

/**
 * The search matches title and summary without regard to case; the COMPRESS card stays on top
 * only while nothing is searched.
 */
@Composable
private fun ToolList(model: EditorModel, onReactionStudio: () -> Unit) {
    // rememberSaveable keeps the typed query when the activity is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query trims to "", which every string contains, so every tool is listed. For
    // example, " gif " matches any title or summary that contains "GIF" in any case. The order
    // follows Tool.entries.
    val found = Tool.entries.filter { it.title.contains(query.trim(), true) || it.summary.contains(query.trim(), true) }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = labels.searchToolsLabel, singleLine = true) }
        // Reaction Studio stays reachable while a search is typed, because this item does not
        // depend on the query.
        item { FilledTonalButton(onClick = onReactionStudio, content = labels.reactionStudioButton) }
        // A tap selects COMPRESS directly through the model, just like a tap on its list row.
        if (query.isBlank()) item { Card(onClick = { model.select(Tool.COMPRESS) }, Modifier.fillMaxWidth()) { labels.compressCard() } }
        // groupBy keeps the kinds in the order they first appear and keeps each kind's tools in
        // entry order. A kind with no matching tool gets no heading.
        found.groupBy { it.kind }.forEach { (kind, tools) ->
            item { Text(kind.label, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium) }
            // REACTION is sent to the caller's studio instead of select, so the generic editor
            // never opens with it from this list.
            items(tools) { tool ->
                ListItem(
                    headlineContent = { Text(tool.title) },
                    supportingContent = { Text(tool.summary) },
                    modifier = Modifier.clickable { if (tool == Tool.REACTION) onReactionStudio() else model.select(tool) },
                )
            }
        }
    }
}

@Composable
private fun ToolEditor(model: EditorModel, tool: Tool, leave: () -> Unit) {
    // Any non-null busy label counts as busy, and that disables picking, reordering, options,
    // Prepare, Save and Back.
    val busy = model.busy != null
    val source = model.source
    // A cancelled pick gives a null uri, which is ignored. A picked file is wrapped in a one-item
    // list so load is the one way in for both pickers. A cancelled multiple pick passes an empty
    // list.
    val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { model.load(listOf(it)) } }
    val pickMany = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { model.load(it) }
    // The picked sound goes to addReplacementSound rather than load, so the video picked first
    // stays in place.
    val pickSound = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(model::addReplacementSound) }
    // The library entries present when Save was pressed; the ones added since are this edit's.
    var savedBefore by remember(tool) { mutableStateOf<Set<Uri>?>(null) }
    ScreenColumn {
        // Prepared files waiting make the step "Save". Otherwise a loaded source makes it
        // "Adjust", and with neither it is "Add your file". Back is disabled while busy.
        EditorHeader(tool.title, leave, !busy, if (model.prepared.isNotEmpty()) "Save" else if (source != null) "Adjust" else "Add your file")
        Text(tool.summary)
        // For multi-input tools the button is disabled once 20 sources are loaded. The check uses
        // the count before the pick, not the number of files picked.
        Button(
            onClick = { if (tool.multiInput) pickMany.launch(tool.kind.pickTypes) else pickOne.launch(tool.kind.pickTypes) },
            enabled = !busy && (!tool.multiInput || model.sources.size < 20),
        ) { Text(if (tool.multiInput) "Add files" else if (source == null) "Choose file" else "Choose another file") }
        if (tool.multiInput) {
            // Each source gets its own move and remove controls, and index is its current place in
            // model.sources.
            model.sources.forEachIndexed { index, item ->
                SourcePreview(tool, item)
                Row {
                    // reorder is given a step of -1 or 1. Up is disabled at index 0 and down at
                    // lastIndex, so a source never steps outside the list.
                    TextButton(onClick = { model.reorder(index, -1) }, enabled = !busy && index > 0, content = labels.moveUpButton)
                    TextButton(onClick = { model.reorder(index, 1) }, enabled = !busy && index < model.sources.lastIndex, content = labels.moveDownButton)
                    TextButton(onClick = { model.remove(index) }, enabled = !busy, content = labels.removeSourceButton)
                }
            }
        } else if (source != null) {
            // The two picture tools get overlays, PREVIEW gets a player and every other
            // single-input tool gets the plain summary.
            when (tool) {
                Tool.SAFE_ZONE, Tool.THUMBNAIL -> PicturePreview(model, tool, source)
                Tool.PREVIEW -> Player(source)
                else -> SourcePreview(tool, source)
            }
        }
        if (tool == Tool.REPLACE_AUDIO && source != null) {
            // The sound, once added, is the second source. It is previewed as Tool.AUDIO so no
            // picture decode is tried, and getOrNull shows nothing until a sound is added.
            model.sources.getOrNull(1)?.let { SourcePreview(Tool.AUDIO, it) }
            OutlinedButton(onClick = { pickSound.launch(MediaKind.AUDIO.pickTypes) }, enabled = !busy) { Text("Choose new sound") }
        }
        // Options appear only once a source exists, because several ranges are built from
        // source.durationMs.
        if (source != null) ToolOptions(model, tool, source, !busy)
        if (tool.hasOutput && source != null) {
            // Tools without hasOutput show no Prepare button, so nothing is ever prepared or saved
            // for them.
            Button(onClick = EditorPrepare(model), enabled = !busy) { Text("Prepare") }
        }
        model.busy?.let { label ->
            Text(label)
            // A null progress gives an indeterminate bar. Otherwise the bar reads the captured
            // fraction through its lambda.
            val fraction = model.progress
            if (fraction == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
            // Cancel shows only when the busy label is exactly this preparing text, so other busy
            // states offer no cancel.
            if (label == "Preparing your file…") OutlinedButton(onClick = EditorCancelExport(model), content = labels.cancelExportButton)
        }
        if (model.prepared.isNotEmpty()) {
            model.prepared.forEach { Text(it.name) }
            // The save action is remembered per model, so the same instance is reused across
            // recompositions.
            val save = remember(model) { EditorSave(model) }
            // The snapshot is taken before save() runs. If saves held A and B and this save adds
            // C, the filter on savedBefore shows only C's row.
            Button(onClick = { savedBefore = model.saves.map { it.saved.uri }.toSet(); save() }, enabled = !busy) { Text("Save") }
        }
        // A polite live region lets screen readers announce each new message without cutting off
        // what they are reading.
        model.message?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        savedBefore?.let { before -> model.saves.filter { it.saved.uri !in before }.forEach { ActionRow(it.saved) } }
        TextButton(onClick = leave, enabled = !busy, content = labels.backButton)
    }
}

/**
 * Shows the controls for exactly the options the tool reads in MediaExport, GifMedia and
 * AudioDecode; every change goes through adjust, which drops prepared files.
 */
@Composable
private fun ToolOptions(model: EditorModel, tool: Tool, source: Source, enabled: Boolean) {
    // options is only for display. set reads model.options when a control fires, so each change is
    // applied on top of the latest options.
    val options = model.options
    val set = { change: (Options) -> Options -> model.adjust(change(model.options)) }
    // Example: 90_500 ms gives 90.5 seconds. The 0.1 floor keeps the slider range non-empty for a
    // zero-length source.
    val seconds = source.durationMs / 1_000f
    if (tool.ranged) {
        Text("Keep ${clock(model.start)} to ${clock(model.end)}")
        // Each drag of either thumb sends the whole start..end range to model.timing.
        RangeSlider(model.start..model.end, { model.timing(it) }, Modifier.fillMaxWidth(), enabled, 0f..seconds.coerceAtLeast(0.1f))
    }
    when (tool) {
        Tool.COMPRESS, Tool.VIDEO_SIZE -> {
            // Heights are stored as pixel rows and shown with a p, so 720 reads "720p".
            ChoiceMenu("Height", options.height, listOf(360, 480, 720, 1080), { "${it}p" }, enabled) { value -> set { it.copy(height = value) } }
            // The presets estimatedVideoBitrate knows; the highest keeps the most of the source.
            if (tool == Tool.COMPRESS) ChoiceMenu("Bitrate", options.bitrate, listOf(1_200_000, 2_500_000, 5_000_000), { "%.1f Mbps".format(it / 1_000_000f) }, enabled) { value -> set { it.copy(bitrate = value) } }
        }
        // The stored bits per second are divided by 1000 for display, so 96_000 reads "96 kbps".
        Tool.AUDIO_COMPRESS -> ChoiceMenu("Sound quality", options.audioBitrate, listOf(64_000, 96_000, 128_000), { "${it / 1000} kbps" }, enabled) { value -> set { it.copy(audioBitrate = value) } }
        Tool.VIDEO_CROP, Tool.IMAGE_CROP, Tool.WAVEFORM -> ChoiceMenu("Shape", options.shape, Shape.entries, Shape::label, enabled) { value -> set { it.copy(shape = value) } }
        Tool.VIDEO_ROTATE -> {
            ChoiceMenu("Turn", options.rotation, listOf(0, 90, 180, 270), { "$it°" }, enabled) { value -> set { it.copy(rotation = value) } }
            // Mirror is stored as an index into the three names, so 1 means "Left to right".
            ChoiceMenu("Mirror", options.mirror, listOf(0, 1, 2), { listOf("None", "Left to right", "Top to bottom")[it] }, enabled) { value -> set { it.copy(mirror = value) } }
        }
        // For VIDEO_SPEED and GIF_SPEED, takeIf yields null and listOfNotNull drops it, which
        // leaves five speeds and no 1×. Pitch is shown with a sign, so 5f reads "+5 semitones" and
        // -7f reads "-7 semitones".
        Tool.VIDEO_SPEED, Tool.AUDIO_SPEED, Tool.GIF_SPEED -> {
            // 1× lets AUDIO_SPEED change the voice alone.
            ChoiceMenu("Speed", options.speed, listOfNotNull(0.5f, 0.75f, 1f.takeIf { tool == Tool.AUDIO_SPEED }, 1.25f, 1.5f, 2f), { "${it}×" }, enabled) { value -> set { it.copy(speed = value) } }
            // Semitones; MediaExport changes the pitch for AUDIO_SPEED alone.
            if (tool == Tool.AUDIO_SPEED) ChoiceMenu("Pitch", options.pitch, listOf(-12f, -7f, -5f, 0f, 5f, 7f, 12f), { "%+.0f semitones".format(it) }, enabled) { value -> set { it.copy(pitch = value) } }
        }
        Tool.VIDEO_FPS -> ChoiceMenu("Frame rate", options.fps, listOf(15, 24, 30), { "$it fps" }, enabled) { value -> set { it.copy(fps = value) } }
        Tool.REPLACE_AUDIO -> CheckRow("Repeat the sound to fill the video", options.loopSound, enabled) { value -> set { it.copy(loopSound = value) } }
        // The moment can be chosen anywhere from 0 to the source's length in seconds, and clock
        // formats it.
        Tool.VIDEO_FRAME -> OptionSlider("Moment", options.frameTime, 0f..seconds.coerceAtLeast(0.1f), enabled, ::clock) { value -> set { it.copy(frameTime = value) } }
        // The change is in decibels from -20 to 20, with 0 in the middle.
        Tool.AUDIO_VOLUME -> OptionSlider("Level change", options.gainDb, -20f..20f, enabled, { "%.1f dB".format(it) }) { value -> set { it.copy(gainDb = value) } }
        Tool.AUDIO_FADE -> {
            // Fade in and fade out each take 0 to 10 seconds and are set separately.
            OptionSlider("Fade in", options.fadeIn, 0f..10f, enabled, { "%.1f s".format(it) }) { value -> set { it.copy(fadeIn = value) } }
            OptionSlider("Fade out", options.fadeOut, 0f..10f, enabled, { "%.1f s".format(it) }) { value -> set { it.copy(fadeOut = value) } }
        }
        Tool.AUDIO_QUIET -> {
            // Sound below the quiet level counts as a gap, and only gaps longer than the second
            // slider are shortened.
            OptionSlider("Quiet below", options.quietDb, -70f..-20f, enabled, { "%.0f dB".format(it) }) { value -> set { it.copy(quietDb = value) } }
            OptionSlider("Shorten gaps longer than", options.quietGap, 0.2f..3f, enabled, { "%.1f s".format(it) }) { value -> set { it.copy(quietGap = value) } }
        }
        Tool.AUDIO_PEAK -> OptionSlider("Loudest sample", options.peakDb, -12f..0f, enabled, { "%.1f dB".format(it) }) { value -> set { it.copy(peakDb = value) } }
        Tool.AUDIO_WAV -> CheckRow("Mono", options.mono, enabled) { value -> set { it.copy(mono = value) } }
        Tool.VIDEO_GIF -> {
            ChoiceMenu("Longest edge", options.gifEdge, listOf(240, 320, 480), { "$it px" }, enabled) { value -> set { it.copy(gifEdge = value) } }
            ChoiceMenu("Frames per second", options.gifFps, listOf(5, 10, 15), { "$it fps" }, enabled) { value -> set { it.copy(gifFps = value) } }
        }
        // Scale is stored as a whole percent, and toInt truncates the slider value, so 99.7
        // becomes 99.
        Tool.IMAGE -> OptionSlider("Size", options.scale.toFloat(), 10f..200f, enabled, { "%.0f %%".format(it) }) { value -> set { it.copy(scale = value.toInt()) } }
        Tool.IMAGE_CONVERT -> {
            ChoiceMenu("Type", options.imageType, ImageType.entries, ImageType::label, enabled) { value -> set { it.copy(imageType = value) } }
            // PNG hides the quality slider, but the stored quality is kept for when another type
            // is chosen.
            if (options.imageType != ImageType.PNG) OptionSlider("Quality", options.quality.toFloat(), 10f..100f, enabled, { "%.0f".format(it) }) { value -> set { it.copy(quality = value.toInt()) } }
        }
        // The slide count is chosen from 2 to 10.
        Tool.CAROUSEL -> ChoiceMenu("Slides", options.slides, (2..10).toList(), Int::toString, enabled) { value -> set { it.copy(slides = value) } }
        Tool.PROFILE_RING -> {
            // Ring width is a whole percent from 2 to 20, and the color is stored as an index into
            // Gold, Blue and Green.
            OptionSlider("Ring width", options.ringWidth.toFloat(), 2f..20f, enabled, { "%.0f %%".format(it) }) { value -> set { it.copy(ringWidth = value.toInt()) } }
            ChoiceMenu("Ring color", options.ringColor, listOf(0, 1, 2), { listOf("Gold", "Blue", "Green")[it] }, enabled) { value -> set { it.copy(ringColor = value) } }
        }
        Tool.SPLIT -> SplitOptions(model, source, enabled)
        else -> Unit
    }
    // These four tools share one text field. SONG_CARD adds the artist and a shape, and the other
    // three choose a corner instead.
    if (tool in setOf(Tool.VIDEO_MARK, Tool.IMAGE_MARK, Tool.SONG_CARD, Tool.POSTER)) {
        // Each keystroke is a separate adjust call, so the whole text is rebuilt into a new
        // options copy each time.
        OutlinedTextField(options.text, { value -> set { it.copy(text = value) } }, Modifier.fillMaxWidth(), enabled, label = { Text(if (tool == Tool.SONG_CARD) "Song title" else "Text") })
        if (tool == Tool.SONG_CARD) {
            OutlinedTextField(options.detail, { value -> set { it.copy(detail = value) } }, Modifier.fillMaxWidth(), enabled, label = labels.artistNameLabel)
            // SONG_CARD offers only the square and vertical shapes, not every Shape entry.
            ChoiceMenu("Shape", options.shape, listOf(Shape.SQUARE, Shape.VERTICAL), Shape::label, enabled) { value -> set { it.copy(shape = value) } }
        } else {
            ChoiceMenu("Place", options.corner, Corner.entries, Corner::label, enabled) { value -> set { it.copy(corner = value) } }
        }
        // Opacity is a whole percent from 20 to 100.
        OptionSlider("Opacity", options.opacity.toFloat(), 20f..100f, enabled, { "%.0f %%".format(it) }) { value -> set { it.copy(opacity = value.toInt()) } }
    }
}

/**
 * Equal parts use splitLength and show the part count MediaExport will make; own clips edit
 * options.clips, which load starts as the whole video.
 */
@Composable
private fun SplitOptions(model: EditorModel, source: Source, enabled: Boolean) {
    val options = model.options
    // removing holds the index of the clip waiting for confirmation, and null means no dialog.
    var removing by remember { mutableStateOf<Int?>(null) }
    // Switching modes keeps both splitLength and clips in options. Only the branch drawn below
    // changes.
    ChoiceMenu("Parts", options.manualSplit, listOf(false, true), { if (it) "My own clips" else "Equal parts" }, enabled) { model.adjust(model.options.copy(manualSplit = it)) }
    if (!options.manualSplit) {
        // Seconds become milliseconds and are clamped to the video. For a 60_000 ms video, 7.5 s
        // gives 7_500, and 0.05 s gives 50, which is raised to 100. For an 80 ms video the lower
        // bound becomes 80, so it never exceeds the upper bound.
        val partMs = (options.splitLength * 1000).toLong().coerceIn(minOf(100L, source.durationMs), source.durationMs)
        // The slider runs from 0.1 s to the video's length, with at least 0.2 s at the top so the
        // range stays valid for very short videos.
        OptionSlider("Part length", options.splitLength, 0.1f..(source.durationMs / 1_000f).coerceAtLeast(0.2f), enabled, { "%.1f s".format(it) }) { model.adjust(model.options.copy(splitLength = it)) }
        // The count uses the clamped partMs, not the raw slider value.
        Text("${splitPartCount(source.durationMs, partMs)} parts")
        // Returning here means equal-parts mode never draws the clip list or its buttons.
        return
    }
    // Clips are stored in milliseconds and edited in seconds. A drag is truncated back to whole
    // milliseconds, and only the entry at index is replaced in a fresh copy of the list.
    options.clips.forEachIndexed { index, clip ->
        Text("Clip ${index + 1}: ${clock(clip.startMs / 1_000f)} to ${clock(clip.endMs / 1_000f)}")
        RangeSlider(
            clip.startMs / 1_000f..clip.endMs / 1_000f,
            { range -> model.adjust(model.options.copy(clips = model.options.clips.toMutableList().apply { set(index, ClipSelection((range.start * 1_000).toLong(), (range.endInclusive * 1_000).toLong())) })) },
            Modifier.fillMaxWidth(),
            enabled,
            0f..(source.durationMs / 1_000f).coerceAtLeast(0.1f),
        )
        // Remove is offered only when more than one clip exists, so this button can never empty
        // the list.
        if (options.clips.size > 1) TextButton(onClick = { removing = index }, enabled = enabled, content = labels.removeClipButton)
    }
    Row {
        // A new clip covers the whole video. Adding is disabled once 50 clips exist.
        TextButton(onClick = { model.adjust(model.options.copy(clips = model.options.clips + ClipSelection(0, source.durationMs))) }, enabled = enabled && options.clips.size < 50, content = labels.addClipButton)
        // The button replaces every clip with a single one. For a 61_001 ms video it keeps 0 to
        // 30_500 ms.
        TextButton(onClick = { model.adjust(model.options.copy(clips = listOf(ClipSelection(0, source.durationMs / 2)))) }, enabled = enabled, content = labels.keepFirstHalfButton)
    }
    // The filter drops the index captured when Remove was tapped.
    removing?.let { index ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = { TextButton(onClick = { removing = null; model.adjust(model.options.copy(clips = model.options.clips.filterIndexed { at, _ -> at != index })) }, content = labels.confirmRemoveClipButton) },
            dismissButton = { TextButton(onClick = { removing = null }, content = labels.keepClipButton) },
            text = labels.originalVideoRemainsNote,
        )
    }
}

/**
 * SAFE_ZONE marks the top, bottom and right edges where app controls and captions sit; THUMBNAIL
 * shows the picture cropped to 16:9 at full, half and quarter size. Both scale with previewSize.
 */
@Composable
private fun PicturePreview(model: EditorModel, tool: Tool, source: Source) {
    // Until the decode finishes, or if it yields no bitmap, only the file name is shown and
    // nothing below runs.
    val bitmap = rememberPicture(source) ?: return Text(source.name)
    // previewSize is a whole percent, so 50 gives a box half the available width.
    val fraction = model.previewSize / 100f
    OptionSlider("Preview size", model.previewSize.toFloat(), 25f..100f, true, { "%.0f %%".format(it) }) { model.resizePreview(it.toInt()) }
    if (tool == Tool.SAFE_ZONE) {
        // The box takes the bitmap's own aspect ratio, so the bands drawn over it line up with the
        // picture.
        Box(Modifier.fillMaxWidth(fraction).aspectRatio(bitmap.width.toFloat() / bitmap.height)) {
            Image(bitmap.asImageBitmap(), source.name, Modifier.fillMaxSize())
            Canvas(Modifier.fillMaxSize()) {
                val shade = Color(0x66E53935)
                // The top band covers the first 12% of the height. The bottom band covers 78% to
                // 100%, and the right strip is 16% wide and spans exactly the gap between the two
                // bands.
                drawRect(shade, size = size.copy(height = size.height * 0.12f))
                drawRect(shade, topLeft = Offset(0f, size.height * 0.78f), size = size.copy(height = size.height * 0.22f))
                drawRect(shade, topLeft = Offset(size.width * 0.84f, size.height * 0.12f), size = size.copy(width = size.width * 0.16f, height = size.height * 0.66f))
            }
        }
    } else {
        // With previewSize 80, the three copies are 80%, 40% and 20% wide. Each is cropped to
        // 16:9, whatever the picture's own shape.
        listOf(1f, 0.5f, 0.25f).forEach { share ->
            Image(bitmap.asImageBitmap(), source.name, Modifier.fillMaxWidth(fraction * share).aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Plays the picked video or sound in a VideoView with the system's playback controls.
 */
@Composable
private fun Player(source: Source) {
    Text(source.name)
    // The factory runs once per view. It plays the local file through a file Uri, and onRelease
    // stops playback when the player leaves the composition.
    AndroidView(
        { context -> VideoView(context).apply { setMediaController(MediaController(context)); setVideoURI(Uri.fromFile(source.file)) } },
        Modifier.fillMaxWidth().height(220.dp),
        onRelease = { view -> view.stopPlayback() },
    )
}

/**
 * The slider gets the value clamped into range, but the label shows the raw value. A frame time
 * past a newly loaded, shorter source sits at the slider's end while its true number is still
 * shown.
 */
@Composable
private fun OptionSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, enabled: Boolean, shown: (Float) -> String, onChange: (Float) -> Unit) {
    Text("$label: ${shown(value)}")
    Slider(value.coerceIn(range), onChange, Modifier.fillMaxWidth(), enabled, range)
}

/**
 * Only the checkbox reacts to taps. The label beside it is plain text.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, enabled = enabled)
        Text(label)
    }
}

/**
 * 65.4 seconds show as "1:05.4".
 */
private fun clock(seconds: Float) = "%d:%04.1f".format((seconds / 60).toInt(), seconds % 60)

/**
 * The decode runs on the IO dispatcher. Keying on source.file restarts it with a null value
 * whenever another file is shown, so callers must handle null.
 */
@Composable
private fun rememberPicture(source: Source): Bitmap? = produceState<Bitmap?>(null, source.file) {
    value = withContext(Dispatchers.IO) { source.decodeBitmap() }
}.value

/**
 * The step text takes all the width left after the back button, and the title sits below on its
 * own line.
 */
@Composable
internal fun EditorHeader(title: String, onBack: () -> Unit, enabled: Boolean, step: String) {
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, enabled = enabled, content = VoiceRecorderSingletons.allToolsButton)
            Text("Step · $step", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        }
        Text(title, style = MaterialTheme.typography.headlineMedium)
    }
}

/**
 * Padding is applied after verticalScroll, so it sits inside the scrolled content and scrolls with
 * it.
 */
@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Pictures and GIFs show their first frame; other files show name, length and size.
 */
@Composable
internal fun SourcePreview(tool: Tool, source: Source) {
    // The decode is chosen by the tool's kind, not the file's, which is why the replacement sound
    // is passed with Tool.AUDIO.
    val picture = if (tool.kind == MediaKind.IMAGE || tool.kind == MediaKind.GIF) rememberPicture(source) else null
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (picture != null) Image(picture.asImageBitmap(), source.name, Modifier.fillMaxWidth().aspectRatio(picture.width.toFloat() / picture.height))
        Text(source.name, style = MaterialTheme.typography.titleMedium)
        // Length appears only when above zero, and size in pixels only when both sides are known.
        // The file size is always shown, for example "1:05.4 · 1920 × 1080 · 12 MB".
        val details = listOfNotNull(
            source.durationMs.takeIf { it > 0 }?.let { clock(it / 1_000f) },
            if (source.width > 0 && source.height > 0) "${source.width} × ${source.height}" else null,
            Formatter.formatShortFileSize(LocalContext.current, source.file.length()),
        )
        Text(details.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun ActionRow(saved: Saved) {
    // Both buttons start activities from this composable's context, using the two intent builders
    // below.
    val context = LocalContext.current
    Column {
        Text(saved.name)
        Row {
            TextButton(onClick = { context.startActivity(openIntent(saved)) }, content = labels.openButton)
            TextButton(onClick = { context.startActivity(shareIntent(saved)) }, content = labels.shareButton)
        }
    }
}

// Opens a saved file in the app the phone picks for its type, with read access to it.
internal fun openIntent(saved: Saved): Intent =
    Intent(Intent.ACTION_VIEW).setDataAndType(saved.uri, saved.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

// Offers a saved file to other apps through the system chooser, with read access to it.
internal fun shareIntent(saved: Saved): Intent = Intent.createChooser(
    Intent(Intent.ACTION_SEND).setType(saved.mime).putExtra(Intent.EXTRA_STREAM, saved.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    null,
)

/**
 * The same name function labels both the button and each menu item, so a selected value not in
 * options still shows on the button.
 */
@Composable
internal fun <T> ChoiceMenu(label: String, selected: T, options: List<T>, name: (T) -> String, enabled: Boolean, onSelect: (T) -> Unit) {
    // Each menu keeps its own open flag. Picking an item closes the menu before onSelect runs.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = enabled) { Text("$label: ${name(selected)}") }
        DropdownMenu(open, { open = false }) {
            options.forEach { option -> DropdownMenuItem(text = { Text(name(option)) }, onClick = { open = false; onSelect(option) }) }
        }
    }
}

/**
 * Back from the editor: with prepared files still unsaved it only raises the question, which
 * "Leave edit" answers by closing; otherwise it closes the editor at once.
 */
internal fun leaveEditor(model: EditorModel, confirmLeave: MutableState<Boolean>) {
    // prepared is read when back is pressed, so files prepared after the screen opened still
    // trigger the question.
    if (model.prepared.isNotEmpty()) confirmLeave.value = true else model.close()
}
