/*
 * One caption row of NativeCaptionsScreen: the cue's number and times, written the way the chosen
 * output format writes them, and its text. Tapping the row selects the cue in the model. In Edit
 * mode the selected row also offers to add a caption after the last one or to remove this one.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CaptionCueItem(cues: List<CaptionCue>, index: Int, mode: CaptionMode, model: CaptionEditorModel) {
    val cue = cues[index]
    val selected = index == model.selected
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent, MaterialTheme.shapes.small)
            .selectable(selected, enabled = !model.busy) { model.select(index) }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "${index + 1}  ${CaptionDocument.stamp(cue.startMs, model.format)} --> ${CaptionDocument.stamp(cue.endMs, model.format)}",
            style = MaterialTheme.typography.labelMedium,
        )
        Text(cue.text)
        if (mode == CaptionMode.Edit && selected) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(model::addCue, enabled = !model.busy, content = addCaptionText)
                // The model keeps at least one caption.
                TextButton(model::removeCue, enabled = !model.busy && cues.size > 1, content = removeCaptionText)
            }
        }
    }
}
