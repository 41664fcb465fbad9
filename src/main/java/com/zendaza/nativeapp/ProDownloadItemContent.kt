/*
 * Renders one download queue row in a lazy list: the entry's title and label, then status text and
 * buttons chosen by its state, with each button passing the entry to the model. The list, model,
 * busy and activeQuality are fixed when the object is constructed, while batchMode and progress
 * are read each time the row composes. The busy flag disables Cancel, Retry and Dismiss, but never
 * Stop.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProDownloadItemContent(
    private val items: List<QueueEntry>,
    private val model: ProDownloadModel,
    private val busy: Boolean,
    private val activeQuality: QueueEntry?,
    private val batchMode: MutableState<Boolean>,
    private val progress: State<QueueProgress?>,
) {
@Composable
operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes straight into items, so i must lie within its bounds.
        val entry = items[i]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entry.selection.title,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = entry.selection.label,
                style = MaterialTheme.typography.bodyMedium,
            )

            when (entry.state) {
                QueueState.WAITING -> {
                    Text("Waiting in queue")
                    TextButton(onClick = { model.cancel(entry) }, enabled = !busy) { Text("Cancel") }
                }

                QueueState.ACTIVE,
                QueueState.PUBLISHING,
                -> {
                    // Progress shows in the row unless batch mode is off and this entry matches
                    // activeQuality by id; for example, with batch mode off and both ids equal, an
                    // active row shows nothing below its label.
                    if (batchMode.value || activeQuality?.id != entry.id) {
                        // Progress that belongs to another entry is replaced by null.
                        DownloadProgress(progress.value?.takeIf { it.id == entry.id })
                        if (entry.state == QueueState.ACTIVE && progress.value?.phase != "Saving to Downloads") {
                            TextButton(onClick = { model.stop(entry) }) { Text("Stop") }
                        }
                    }
                }

                QueueState.FAILED,
                QueueState.INTERRUPTED,
                -> {
                    Text(entry.message)
                    Row {
                        TextButton(onClick = { model.retry(entry) }, enabled = !busy) { Text("Retry") }
                        TextButton(onClick = { model.dismiss(entry) }, enabled = !busy) { Text("Dismiss") }
                    }
                }

                // Saved entries show only their title and label.
                QueueState.SAVED -> Unit
            }
        }
    }
}
