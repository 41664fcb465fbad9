/*
 * Draws the Download section over ProDownloadModel: one link is checked, its qualities reviewed and
 * the chosen one queued, or several links are reviewed together and queued as a batch. Below both
 * sit the shared queue (ProDownloadItemContent rows), its start and notification buttons, and the
 * files saved most recently. The screen only reads the model's state and sends taps back to it; a
 * shared text is handed to the model once and then reported as handled. DownloadProgress draws one
 * job's phase over a bar that runs without an end while the fraction is unknown.
 */
package com.zendaza.nativeapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Reads the model's fields directly and collects the queue's jobs, progress and problem flows, so
 * any change in them recomposes the screen. Local state covers only batch mode, the batch link
 * text and the notification grant.
 */
@Composable
internal fun DownloadScreen(sharedText: String?, onShareHandled: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same model
    // and its queue outlive recomposition and configuration changes.
    val model: ProDownloadModel = viewModel()
    val context = LocalContext.current
    val texts = ProDownloadScreenSingletons
    // A MutableState because the queue rows read batch mode each time they compose.
    val batchMode = rememberSaveable { mutableStateOf(false) }
    var links by rememberSaveable { mutableStateOf("") }
    val jobs by model.queue.jobs.collectAsState()
    // Kept as a State instead of a delegated value so ProDownloadItemContent can read the latest
    // progress itself. Here only the selected quality's block reads .value.
    val progress = model.queue.progress.collectAsState()
    val problem by model.queue.problem.collectAsState()
    // Read again whenever the queue changes, so a finished job shows up here.
    val recent by produceState(emptyList<Pair<String, Saved>>(), jobs) { value = model.queue.recentFiles() }
    // Below Android 13 no runtime permission is needed, so this starts true. Only the permission
    // launcher's result changes it afterwards.
    var notifications by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { notifications = it }
    // An empty phase means idle. Any phase text means a link check or batch review is running, and
    // most inputs are disabled then.
    val busy = model.phase.isNotEmpty()
    val review = model.review
    val selection = model.selection
    // The queued job of the quality now chosen above; its progress shows beside the choice
    // instead of in its row while one link is being downloaded.
    val activeQuality = if (review != null && selection != null) {
        // lastOrNull picks the newest matching job, so queuing the same quality again shows the
        // latest attempt.
        jobs.lastOrNull { it.waitingWork && it.selection.matches(review, selection) }
    } else null

    // A share that arrives while a link is checked waits until the model is idle, as receive
    // ignores it before then.
    LaunchedEffect(sharedText, busy) {
        // Both keys restart the effect, so a share that waited while busy is handed over on the
        // first recomposition after the phase empties.
        if (sharedText != null && !busy) {
            // Forces one-link mode, so the single-link field and review are what show after the
            // share is received.
            batchMode.value = false
            model.receive(sharedText)
            onShareHandled()
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Disabled while busy, so the mode cannot switch under a running check.
        item {
            OutlinedButton(
                { batchMode.value = !batchMode.value },
                enabled = !busy,
                content = if (batchMode.value) texts.downloadOneLinkButton else texts.downloadSeveralLinksButton,
            )
        }
        if (!batchMode.value) {
            item {
                OutlinedTextField(
                    model.link,
                    model::changeLink,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = texts.videoOrAudioLinkLabel,
                    singleLine = true,
                )
                // A blank link keeps the check disabled, so inspect is only called with some text.
                Button(model::inspect, enabled = !busy && model.link.isNotBlank(), content = texts.checkLinkButton)
            }
        } else {
            item {
                OutlinedTextField(
                    links,
                    { links = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    enabled = !busy,
                    label = texts.videoOrAudioLinksLabel,
                    supportingText = texts.linkLimitHint,
                )
                // The batch text stays in this screen's saveable state and reaches the model only
                // when this button passes it to inspectBatch.
                Button({ model.inspectBatch(links) }, enabled = !busy && links.isNotBlank(), content = texts.reviewLinksButton)
            }
        }
        if (busy) {
            item {
                // The phase text, an indeterminate bar and a cancel button show together while a
                // lookup runs.
                Text(model.phase)
                LinearProgressIndicator(Modifier.fillMaxWidth())
                TextButton(model::cancelLookup, content = texts.cancelLinkCheckButton)
            }
        }
        if (model.message.isNotEmpty()) item { Text(model.message) }
        if (!batchMode.value && review != null) {
            item {
                // produceState restarts whenever the review's thumbnail changes. The image stays
                // null while loading, or when there is no thumbnail, and nothing is drawn then.
                val thumbnail by produceState<Bitmap?>(null, review.thumbnail) {
                    value = review.thumbnail?.let { model.loadThumbnail(it) }
                }
                thumbnail?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 200.dp)) }
                Text(review.title, style = MaterialTheme.typography.titleLarge)
            }
            item(content = texts.availableQualitiesHeader)
            // LazyColumn keys must be unique, so selector plus extension has to differ for every
            // quality in one review.
            items(review.qualities, key = { it.selector + it.extension }) { quality ->
                Row(
                    Modifier.fillMaxWidth().selectable(quality == selection, !busy, Role.RadioButton) { model.choose(quality) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(quality == selection, null)
                    Column {
                        Text(quality.label)
                        transferSize(context, quality)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            item {
                if (selection != null) {
                    val size = transferSize(context, selection)
                    // listOfNotNull drops a missing size, so the label reads either "Download" or
                    // "Download · " plus the size text.
                    Button({ model.start() }, enabled = !busy) { Text(listOfNotNull("Download", size).joinToString(" · ")) }
                }
                // A job that is still WAITING shows no bar. Progress appears only once the queue
                // has picked it up.
                if (activeQuality != null && activeQuality.state != QueueState.WAITING) {
                    // The shared progress belongs to one job at a time. If it is another job's,
                    // null is passed and the bar runs without an end.
                    val current = progress.value?.takeIf { it.id == activeQuality.id }
                    DownloadProgress(current)
                    // Cancel is offered only while the job is ACTIVE and its phase text is not
                    // exactly "Saving to Downloads". Renaming that phase elsewhere would bring the
                    // button back during saving.
                    if (activeQuality.state == QueueState.ACTIVE && current?.phase != "Saving to Downloads") {
                        TextButton({ model.stop(activeQuality) }, content = texts.cancelDownloadButton)
                    }
                }
            }
        }
        if (!batchMode.value) {
            model.result?.let { saved ->
                item {
                    Text(saved.name, style = MaterialTheme.typography.titleMedium)
                    SavedActions(context, saved, model)
                }
            }
        } else {
            if (model.batchReport.isNotEmpty()) item { Text(model.batchReport) }
            // Entries are addressed by index. adjustBatch receives the index and a copied entry
            // with one field changed.
            itemsIndexed(model.batch) { index, entry ->
                Column {
                    Row(
                        Modifier.fillMaxWidth().toggleable(entry.selected, !busy, Role.Checkbox) {
                            model.adjustBatch(index, entry.copy(selected = it))
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(entry.selected, null)
                        Text(entry.review.title, style = MaterialTheme.typography.titleMedium)
                    }
                    // Each entry keeps its own quality, chosen from that entry's own review.
                    ChoiceMenu("Quality", entry.quality, entry.review.qualities, { it.label }, !busy) {
                        model.adjustBatch(index, entry.copy(quality = it))
                    }
                }
            }
            if (model.batch.isNotEmpty()) {
                item {
                    // With nothing checked, both batch buttons stay disabled.
                    val anySelected = model.batch.any { it.selected }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons call enqueueBatch and differ only in the flag they pass.
                        Button({ model.enqueueBatch(true) }, enabled = !busy && anySelected, content = texts.downloadSelectedButton)
                        OutlinedButton({ model.enqueueBatch(false) }, enabled = !busy && anySelected, content = texts.addToQueueButton)
                    }
                }
            }
        }
        if (jobs.isNotEmpty()) {
            item {
                // Start queue is offered only while at least one job is WAITING.
                if (jobs.any { it.state == QueueState.WAITING }) {
                    FilledTonalButton(model.queue::start, content = texts.startQueueButton)
                }
                // Once the permission result comes back granted, this button disappears for the
                // rest of the composition's life.
                if (!notifications) {
                    TextButton(
                        { askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) },
                        content = texts.showProgressNotificationsButton,
                    )
                }
            }
            // The row renderer receives the batch-mode and progress State objects themselves, so
            // each row reads their current values as it composes.
            val rows = ProDownloadItemContent(jobs, model, busy, activeQuality, batchMode, progress)
            // Each job row is keyed by its id, so rows keep their identity when jobs are added or
            // reordered.
            items(
                jobs.size,
                ProDownloadIndexedKey({ _, entry -> entry.id }, jobs)::invoke,
                ProDownloadIndexedContentType(jobs)::invoke,
            ) { rows(this, it) }
        }
        if (problem.isNotEmpty()) item { Text(problem) }
        if (recent.isNotEmpty()) {
            item(content = texts.recentlySavedHeader)
            // The "saved " prefix keeps these keys apart from the job-id keys used earlier in the
            // same LazyColumn.
            items(recent, key = { "saved " + it.first }) { (_, saved) ->
                Text(saved.name)
                SavedActions(context, saved, model)
            }
        }
    }

    // Shown while the model holds a duplicate. The confirm button calls start(true), and the
    // second button opens the existing copy instead.
    model.duplicate?.let {
        AlertDialog(
            onDismissRequest = model::dismissDuplicate,
            confirmButton = { TextButton({ model.start(true) }, content = texts.downloadAgainButton) },
            dismissButton = { TextButton(model::useExisting, content = texts.openExistingButton) },
            title = texts.downloadQualityAgainQuestion,
            text = texts.sameSettingsCopyNote,
        )
    }
}

/**
 * A null progress shows no phase text. A null progress or a null fraction draws an indeterminate
 * bar.
 */
@Composable
internal fun DownloadProgress(progress: QueueProgress?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        progress?.let { Text(it.phase, style = MaterialTheme.typography.bodyMedium) }
        val fraction = progress?.fraction
        // The lambda overload reads the fraction when the bar draws.
        if (fraction == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
    }
}

/**
 * Open and Share for one saved file, used by both the single-link result and the recently saved
 * list.
 */
@Composable
private fun SavedActions(context: Context, saved: Saved, model: ProDownloadModel) {
    val texts = ProDownloadScreenSingletons
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilledTonalButton(
            {
                try {
                    // If no app can open the file, the ActivityNotFoundException is caught and the
                    // model is told through openFailed, so the screen does not crash.
                    context.startActivity(openIntent(saved))
                } catch (error: ActivityNotFoundException) {
                    model.openFailed()
                }
            },
            content = texts.openButton,
        )
        OutlinedButton(
            { context.startActivity(shareIntent(saved)) },
            content = texts.shareButton,
        )
    }
}

// The exact transfer size when known, otherwise an estimate marked as such; null when neither is.
private fun transferSize(context: Context, quality: ProQuality): String? = when {
    // A positive exact size wins over an estimate. For example, exactTransferBytes 0 and
    // approximateBytes 5,000,000 gives "About " plus the short size text, and zero in both gives
    // null.
    quality.exactTransferBytes > 0 -> Formatter.formatShortFileSize(context, quality.exactTransferBytes)
    quality.approximateBytes > 0 -> "About " + Formatter.formatShortFileSize(context, quality.approximateBytes)
    else -> null
}
