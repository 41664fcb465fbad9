/*
 * Holds fixed composable lambdas that each render one piece of static text. Each is built once as
 * an object property, so a screen can pass the same instance on every recomposition instead of
 * creating a new lambda. Most take a RowScope receiver and fit row-shaped content slots such as a
 * Material button's content. Two take no receiver.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * None of these lambdas captures any state, so sharing one instance across calls and screens never
 * changes what is drawn.
 */
internal object ReactionStudioSingletons {
    val removeReactionButton: @Composable RowScope.() -> Unit = {
        Text(text = "Remove reaction")
    }

    val recordReactionButton: @Composable RowScope.() -> Unit = {
        Text(text = "Record reaction")
    }

    val chooseReactionVideoButton: @Composable RowScope.() -> Unit = {
        Text(text = "Choose reaction video")
    }

    val resetOriginalFramingButton: @Composable RowScope.() -> Unit = {
        Text(text = "Reset original framing")
    }

    /**
     * This lambda and the next one have no RowScope receiver, unlike the labels around them, so
     * they fit slots that are not laid out as a row.
     */
    val captionLabel: @Composable () -> Unit = {
        Text(text = "Caption")
    }

    val captionHint: @Composable () -> Unit = {
        Text(text = "Shown across the finished video.")
    }

    val cancelExportButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel export")
    }

    val saveToDownloadsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Save to Downloads")
    }

    val prepareReactionButton: @Composable RowScope.() -> Unit = {
        Text(text = "Prepare reaction")
    }

    /**
     * Each label is a separate instance, so switching between this one and the next is only a
     * matter of which reference the caller passes.
     */
    val stopRecordingButton: @Composable RowScope.() -> Unit = {
        Text(text = "Stop recording")
    }

    val startRecordingButton: @Composable RowScope.() -> Unit = {
        Text(text = "Start recording")
    }

    val closeButton: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
}
