/*
 * Holds fixed caption-editing texts as shared composable lambdas, so every caller reuses one
 * instance instead of building a new lambda each composition. RowScope-receiver values fit row
 * content slots such as a Button's; plain ones fit label or hint slots.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addCaptionText: @Composable RowScope.() -> Unit = {
  Text("Add caption")
}

internal val removeCaptionText: @Composable RowScope.() -> Unit = {
  Text("Remove caption")
}

internal val shiftInSecondsText: @Composable () -> Unit = {
  Text("Shift in seconds")
}

/**
 * Tells the user that a negative shift moves captions earlier.
 */
internal val minusSignHintText: @Composable () -> Unit = {
  Text("Use a minus sign to show captions earlier.")
}

/**
 * The label asks for a percentage, not a factor.
 */
internal val timingStretchLabel: @Composable () -> Unit = {
  Text("Timing stretch (%)")
}

internal val addVideoPreviewText: @Composable RowScope.() -> Unit = {
  Text("Add video preview")
}

internal val removeVideoPreviewText: @Composable RowScope.() -> Unit = {
  Text("Remove video preview")
}

internal val saveSubtitlesText: @Composable RowScope.() -> Unit = {
  Text("Save subtitles")
}

internal val shareFileText: @Composable RowScope.() -> Unit = {
  Text("Share file")
}

/**
 * Start and end labels both ask for values in seconds.
 */
internal val startSecondsLabel: @Composable () -> Unit = {
  Text("Start (seconds)")
}

internal val endSecondsLabel: @Composable () -> Unit = {
  Text("End (seconds)")
}

internal val applyTimesText: @Composable RowScope.() -> Unit = {
  Text("Apply times")
}
