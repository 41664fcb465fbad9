/*
 * One caption row of NativeCaptionsScreen (placeholder until the Captions work lands).
 */
package com.zendaza.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun captionCueItem(cues: List<CaptionCue>, index: Int, mode: CaptionMode, model: CaptionEditorModel) {
    Text(cues[index].text)
}
