/*
 * Shows a screen that records the user's voice and saves it through VoiceRecorderModel, whose
 * state drives everything drawn here. Tapping start checks the microphone permission first and
 * starts at once or asks for it, with the permission callback doing the start on a grant. While
 * the model's startedAt is above zero, a polling effect updates an elapsed-seconds counter. A
 * finished take gets a preview plus remove and save actions, and leaving the screen discards any
 * recording still in progress.
 */
package com.zendaza.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

@Composable
fun VoiceRecorderScreen(onBack: () -> Unit, onSaved: (Saved) -> Unit) {
    val context = LocalContext.current
    val model: VoiceRecorderModel = viewModel()
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start() else model.message = "Allow the microphone in system settings to record."
    }
    // A startedAt of zero or less means no recording is running.
    val active = model.startedAt > 0


    var seconds by remember { mutableStateOf(0L) }
    // Refreshes the elapsed time while a recording is running.
    LaunchedEffect(model.startedAt) {
        while (model.startedAt > 0) {
            seconds = (SystemClock.elapsedRealtime() - model.startedAt) / 1000
            delay(250)
        }
    }
    DisposableEffect(model) {
        // Runs when the screen leaves composition, so an unfinished recording is not left running.
        onDispose {
            model.discardInProgress()
        }
    }
    BackHandler {
        when {
            active -> model.message = "Stop recording before leaving this tool."
            !model.busy -> onBack()
        }
    }
    ScreenColumn {
        // Back is disabled while recording or busy, so the only way out is to stop first.
        TextButton(onClick = onBack, enabled = !active && !model.busy) { Text("\u2190 Back") }
        Text("Record your voice", style = MaterialTheme.typography.headlineMedium)
        if (active) {
            val elapsed = seconds
            // With 75 seconds this shows "1:15", and with 5 seconds padStart gives "0:05".
            Text("Recording \u00b7 ${elapsed / 60}:${(elapsed % 60).toString().padStart(2, '0')}")
            Button(onClick = model::stop) { Text("Stop recording") }
        } else {
            // When permission is missing, the launcher asks for it and its callback calls start
            // only if it is granted.
            Button(
                onClick = {
                    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        model.start()
                    } else {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                enabled = !model.busy,
            ) { Text(if (model.take == null) "Start recording" else "Record again") }

            model.take?.let { recording ->
                Text("Voice recording", style = MaterialTheme.typography.titleLarge)
                SourcePreview(Tool.AUDIO, recording)
                OutlinedButton(onClick = model::remove, enabled = !model.busy) { Text("Remove") }
                // The save button disappears once the model holds a saved result, which then
                // appears in ActionRow.
                if (model.saved == null) Button(onClick = { model.save(onSaved) }, enabled = !model.busy) { Text("Create recording") }
            }
        }
        model.saved?.let { ActionRow(it) }
        // A polite live region makes accessibility services read out each new message.
        model.message?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
    }
}
