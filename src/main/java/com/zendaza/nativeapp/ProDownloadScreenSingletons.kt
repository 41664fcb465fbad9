/*
 * Holds the fixed text pieces of the download screen as composable lambdas that callers pass
 * straight into content slots. Each lambda's receiver type decides where it fits: RowScope for
 * button content, LazyItemScope for lazy list items, and no receiver for plain label or text
 * slots.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * An object is built once, on first access, so each val below is one lambda instance that every
 * caller shares, instead of a new lambda each recomposition.
 */
internal object ProDownloadScreenSingletons {
    val videoOrAudioLinksLabel: @Composable () -> Unit = { Text("Video or audio links") }
    /**
     * The limit of 20 appears only in this hint text; nothing in this object checks it.
     */
    val linkLimitHint: @Composable () -> Unit = {
        Text(
            "Up to 20 links. Enter one per line.",
        )
    }
    /**
     * RowScope matches the Material3 Button content parameter, so this and every other RowScope
     * lambda here can be passed to a button as is.
     */
    val reviewLinksButton: @Composable RowScope.() -> Unit = {
        Text("Review links")
    }
    val downloadOneLinkButton: @Composable RowScope.() -> Unit = {
        Text("Download one link")
    }
    val videoOrAudioLinkLabel: @Composable () -> Unit = {
        Text("Video or audio link")
    }
    val checkLinkButton: @Composable RowScope.() -> Unit = {
        Text("Check link")
    }
    val downloadSeveralLinksButton: @Composable RowScope.() -> Unit = {
        Text("Download several links")
    }
    val downloadSelectedButton: @Composable RowScope.() -> Unit = {
        Text("Download selected")
    }
    val addToQueueButton: @Composable RowScope.() -> Unit = {
        Text("Add to queue for later")
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val cancelLinkCheckButton: @Composable RowScope.() -> Unit = {
        Text("Cancel link check")
    }
    val openButton: @Composable RowScope.() -> Unit = {
        Text("Open")
    }
    val shareButton: @Composable RowScope.() -> Unit = {
        Text("Share")
    }
    /**
     * The style is read from MaterialTheme when the item composes, so it follows the current
     * theme.
     */
    val availableQualitiesHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Available qualities", style = MaterialTheme.typography.titleMedium)
    }
    val startQueueButton: @Composable RowScope.() -> Unit = {
        Text("Start queue")
    }
    val showProgressNotificationsButton: @Composable RowScope.() -> Unit = {
        Text("Show download progress in notifications")
    }
    val removeFromQueueButton: @Composable RowScope.() -> Unit = {
        Text("Remove from queue")
    }
    val cancelDownloadButton: @Composable RowScope.() -> Unit = {
        Text("Cancel download")
    }
    val retryButton: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    val removeButton: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }
    /**
     * Emits the divider before the title; both belong to the same lazy item.
     */
    val recentlySavedHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text("Recently saved", style = MaterialTheme.typography.titleLarge)
    }
    val downloadAgainButton: @Composable RowScope.() -> Unit = {
        Text("Download again")
    }
    val openExistingButton: @Composable RowScope.() -> Unit = {
        Text("Open existing")
    }
    /**
     * Without a receiver, this and the next lambda fit plain slots such as a dialog title or text.
     */
    val downloadQualityAgainQuestion: @Composable () -> Unit = {
        Text("Download this quality again?")
    }
    val sameSettingsCopyNote: @Composable () -> Unit = {
        Text("A copy with the same settings is still in Downloads.")
    }
}
