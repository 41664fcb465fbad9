/*
 * Shows Reaction Studio, drawn entirely from ReactionModel's state. The user picks the original
 * video, then adds a reaction by choosing a second video or recording one in a camera dialog
 * (NativeCamera) while the original plays along. Every framing, timing, volume and caption control
 * hands a changed copy of ReactionSettings to the model's set, which discards any prepared file.
 * "Prepare reaction" exports the pair; a prepared file can be saved to Downloads. The screen stays
 * on while the model works, and back is held until the work ends.
 */
package com.zendaza.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.view.TextureView
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
internal fun ReactionStudio(onBack: () -> Unit) {
    val model: ReactionModel = viewModel()
    // The same activity-wide EditorModel as the sections, so Your files lists a saved reaction.
    val library: EditorModel = viewModel()
    val context = LocalContext.current
    val view = LocalView.current
    val labels = ReactionStudioSingletons
    // A cancelled picker returns null and leaves the model untouched.
    val pickOriginal = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.stage(it, take = false) }
    }
    val pickReaction = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.stage(it, take = true) }
    }
    var recording by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // A cancelled request gives no entries, which is no grant.
        if (granted.isNotEmpty() && granted.values.all { it }) recording = true
        else notice = "Allow the camera and microphone in system settings to record."
    }
    // The flag is set while the model works and put back to its earlier value when the work ends.
    val exporting = model.busy
    DisposableEffect(exporting, view) {
        val previous = view.keepScreenOn
        if (exporting) view.keepScreenOn = true
        ScreenKeepOnDisposable(exporting, view, previous)
    }
    // Back is swallowed while the model works, as the header's back button is disabled then.
    BackHandler { if (!model.busy) onBack() }
    val set = ReactionModelSetReference(model)
    val settings = model.settings
    val original = model.original
    val reaction = model.reaction
    val enabled = !model.busy
    ScreenColumn {
        EditorHeader(
            Tool.REACTION.title,
            onBack,
            enabled,
            if (model.prepared != null || model.saved != null) "Save" else if (original != null && reaction != null) "Adjust" else "Add your file"
        )
        Text("Original video", style = MaterialTheme.typography.titleMedium)
        Button({ pickOriginal.launch(arrayOf("video/*")) }, enabled = enabled) {
            Text(if (original == null) "Choose original video" else "Choose another original")
        }
        if (original != null) {
            Text("${original.name} · ${seconds(original.durationMs)}")
            Text("Reaction video", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ pickReaction.launch(arrayOf("video/*")) }, enabled = enabled, content = labels.chooseReactionVideoButton)
                // Recording starts at once when both permissions are held; otherwise the launcher
                // asks and its callback opens the camera only if both are granted.
                val record = {
                    notice = null
                    val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    if (needed.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) recording = true
                    else permissions.launch(needed)
                }
                OutlinedButton(record, enabled = enabled, content = labels.recordReactionButton)
            }
            notice?.let { Text(it) }
        }
        if (original != null && reaction != null) {
            Text("${reaction.name} · ${seconds(reaction.durationMs)}")
            TextButton(ReactionModelRemoveTakeReference(model), enabled = enabled, content = labels.removeReactionButton)
            ChoiceMenu("Frame", settings.frame, Shape.entries, { it.label }, enabled) { set(settings.copy(frame = it)) }
            Toggle("Fill the frame", settings.fill, enabled) { set(settings.copy(fill = it)) }
            Toggle("HD", settings.hd, enabled) { set(settings.copy(hd = it)) }
            Toggle("Keep the whole original", settings.keepOriginal, enabled) { set(settings.copy(keepOriginal = it)) }
            ClipRange("Original", settings.originalStartMs, settings.originalEndMs, original.durationMs, enabled) { start, end ->
                set(settings.copy(originalStartMs = start, originalEndMs = end))
            }
            ClipRange("Reaction", settings.reactionStartMs, settings.reactionEndMs, reaction.durationMs, enabled) { start, end ->
                set(settings.copy(reactionStartMs = start, reactionEndMs = end))
            }
            Level("Original volume", settings.originalVolume, 0f..100f, enabled) { set(settings.copy(originalVolume = it)) }
            Level("Reaction volume", settings.reactionVolume, 0f..100f, enabled) { set(settings.copy(reactionVolume = it)) }
            ReactionPlacement(original, reaction, settings, enabled, set)
            TextButton(
                { set(settings.copy(originalZoom = 1f, originalX = 0f, originalY = 0f)) },
                enabled = enabled,
                content = labels.resetOriginalFramingButton
            )
            OutlinedTextField(
                settings.caption,
                { set(settings.copy(caption = it)) },
                Modifier.fillMaxWidth(),
                enabled = enabled,
                label = labels.captionLabel,
                supportingText = labels.captionHint,
            )
            Button(ReactionModelPrepareReference(model), enabled = enabled, content = labels.prepareReactionButton)
        }
        if (model.busy) {
            // Without a reported fraction the bar runs as indeterminate.
            val fraction = model.progress
            if (fraction == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            else LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
            OutlinedButton(ReactionModelCancelReference(model), content = labels.cancelExportButton)
        }
        if (model.prepared != null && model.saved == null) {
            Button({ model.save { library.refreshFiles() } }, enabled = enabled, content = labels.saveToDownloadsButton)
        }
        model.saved?.let { ActionRow(it) }
        // A polite live region makes accessibility services read out each new message.
        model.message?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
    }
    if (recording && original != null) ReactionCamera(model, original) { recording = false }
}

/**
 * Records one take with the camera while the original can play along. A kept take goes to the
 * model's attach and closes the dialog; leaving the dialog in any other way drops the file.
 */
@Composable
private fun ReactionCamera(model: ReactionModel, original: Source, onClose: () -> Unit) {
    val context = LocalContext.current
    val labels = ReactionStudioSingletons
    val latestClose by rememberUpdatedState(onClose)
    val file = remember { model.recordingFile() }
    var state by remember { mutableStateOf(NativeCamera.State.OPENING) }
    var problem by remember { mutableStateOf<String?>(null) }
    val retained = remember { mutableStateOf(false) }
    val originalView = remember { mutableStateOf<VideoView?>(null) }
    val originalSound = remember { mutableStateOf<MediaPlayer?>(null) }
    val camera = remember {
        NativeCamera(
            context,
            file,
            { next, text ->
                state = next
                problem = text
            },
            { take ->
                // Marked retained first so the dialog's disposal keeps the file for the model.
                retained.value = true
                model.attach(take)
                latestClose()
            },
        )
    }
    DisposableEffect(camera) { CameraDialogDisposable(camera, file, originalView, retained) }
    DisposableEffect(originalSound.value) { PlayerDisposer(originalSound) }
    val active = state == NativeCamera.State.STARTING || state == NativeCamera.State.RECORDING
    AlertDialog(
        onDismissRequest = { if (!active) onClose() },
        confirmButton = {
            if (active) {
                Button(CameraFinishReference(camera), enabled = state == NativeCamera.State.RECORDING, content = labels.stopRecordingButton)
            } else {
                // The take may last as long as the original's selected part, and at least 1 s.
                val start = { camera.start(model.settings.originalEndMs - model.settings.originalStartMs) }
                Button(start, enabled = state == NativeCamera.State.READY, content = labels.startRecordingButton)
            }
        },
        dismissButton = { TextButton(onClose, content = labels.closeButton) },
        title = { Text("Record reaction") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AndroidView(
                    { TextureView(it).also(camera::attachPreview) },
                    Modifier.fillMaxWidth().height(280.dp).semantics { contentDescription = "Camera preview" },
                )
                AndroidView(
                    {
                        VideoView(it).apply {
                            // The player starts at the original's selected start so the take lines
                            // up with the part that is kept.
                            setOnPreparedListener { player ->
                                player.seekTo(model.settings.originalStartMs.toInt())
                                originalSound.value = player
                            }
                            setVideoPath(original.file.path)
                            originalView.value = this
                        }
                    },
                    Modifier.fillMaxWidth().height(120.dp),
                )
                val toggle = {
                    originalSound.value?.let { if (it.isPlaying) it.pause() else it.start() }
                    Unit
                }
                OutlinedButton(toggle, enabled = originalSound.value != null, content = MainActivitySingletons.playOriginalAudioButton)
                problem?.let { Text(it) }
            }
        },
    )
}

@Composable
private fun Toggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        Switch(checked, onChange, Modifier.semantics { contentDescription = label }, enabled = enabled)
    }
}

/**
 * Picks the kept part of one clip; both ends are whole milliseconds within the clip's length.
 */
@Composable
private fun ClipRange(label: String, startMs: Long, endMs: Long, durationMs: Long, enabled: Boolean, onChange: (Long, Long) -> Unit) {
    Text("$label: ${seconds(startMs)} to ${seconds(endMs)}")
    RangeSlider(
        startMs.toFloat()..endMs.toFloat(),
        { onChange(it.start.toLong(), it.endInclusive.toLong()) },
        Modifier.fillMaxWidth().semantics { contentDescription = "$label part" },
        enabled = enabled,
        valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
    )
}

@Composable
private fun Level(label: String, value: Float, range: ClosedFloatingPointRange<Float>, enabled: Boolean, onChange: (Float) -> Unit) {
    Text(label)
    Slider(value, onChange, Modifier.fillMaxWidth().semantics { contentDescription = label }, enabled = enabled, valueRange = range)
}

// 12345 ms shows as "12.3 s".
private fun seconds(ms: Long) = "${ms / 100 / 10.0} s"
