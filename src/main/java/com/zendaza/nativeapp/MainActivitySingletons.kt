/*
 * Holds fixed Compose content blocks, mostly single Text labels plus one padded two-line card,
 * each stored once in an immutable val and reused rather than rebuilt. The blocks share no state
 * and need no call order, and most carry a hard-coded English string. Blocks typed with a RowScope
 * receiver fit row-scoped slots such as Material3 button content, while plain no-argument blocks
 * fit generic slots such as dialog titles, bodies or text field labels.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MainActivitySingletons {
    /**
     * The RowScope receiver lets this block be passed where a Row-scoped slot is expected, though
     * the Text inside ignores the receiver.
     */
    internal val leaveEditButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Leave edit")
    }
    internal val keepEditingButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep editing")
    }
    /**
     * A no-receiver block can only go into slots typed as a plain composable function, so swapping
     * its type with a RowScope one breaks every caller that passes it.
     */
    internal val leaveEditQuestion: @Composable () -> Unit = {
        Text(text = "Leave this edit?")
    }
    internal val savePreparedFilesNote: @Composable () -> Unit = {
        Text(text = "Save your prepared files first if you want to keep them.")
    }
    internal val getStartedButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Get started")
    }
    internal val skipButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Skip")
    }
    internal val showIntroductionButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Show introduction")
    }
    internal val searchToolsLabel: @Composable () -> Unit = {
        Text(text = "Search tools")
    }
    /**
     * Builds a padded column with 4 dp gaps between the title and summary of Tool.COMPRESS, read
     * each time it composes, so edits to that entry show here without touching this block.
     */
    internal val compressCard: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Text styles come from MaterialTheme typography, so size and weight follow whichever
            // theme wraps the caller.
            Text(text = Tool.COMPRESS.title, style = MaterialTheme.typography.titleMedium)
            Text(text = Tool.COMPRESS.summary, style = MaterialTheme.typography.bodyMedium)
        }
    }
    internal val reactionStudioButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Reaction Studio")
    }
    internal val searchFilenamesLabel: @Composable () -> Unit = {
        Text(text = "Search filenames")
    }
    internal val favoritesLabel: @Composable () -> Unit = {
        Text(text = "Favorites")
    }
    internal val deleteButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Delete")
    }
    internal val deleteFileButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Delete file")
    }
    internal val keepFileButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep file")
    }
    internal val deleteFileQuestion: @Composable () -> Unit = {
        Text(text = "Delete this file?")
    }
    internal val openDownloadsButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Open Downloads")
    }
    internal val openButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Open")
    }
    internal val shareButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Share")
    }
    internal val moveUpButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Move up")
    }
    internal val moveDownButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Move down")
    }
    internal val removeSourceButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }
    internal val cancelExportButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel export")
    }
    internal val backButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Back")
    }
    /**
     * Draws nothing, which suits a slot that demands content but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = { }
    internal val keepFirstHalfButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep first half")
    }
    internal val artistNameLabel: @Composable () -> Unit = {
        Text(text = "Artist name")
    }
    /**
     * Same text as another Remove block but a separate instance, so editing one label leaves the
     * other unchanged.
     */
    internal val removeClipButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }
    internal val addClipButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Add clip")
    }
    internal val confirmRemoveClipButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove clip")
    }
    internal val keepClipButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep clip")
    }
    internal val originalVideoRemainsNote: @Composable () -> Unit = {
        Text(text = "The original video remains in the editor.")
    }
    internal val playOriginalAudioButton: @Composable (RowScope.() -> Unit) = {
        Text(text = "Play or pause original audio")
    }
}
