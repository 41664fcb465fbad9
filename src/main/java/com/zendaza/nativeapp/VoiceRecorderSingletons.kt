/*
 * Keeps four constant labels as reusable RowScope composables. They are created once with the
 * object and shared by every caller that passes them as row content.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object VoiceRecorderSingletons {
    val allToolsButton: @Composable RowScope.() -> Unit = {
        Text(text = "All tools")
    }

    val stopRecordingButton: @Composable RowScope.() -> Unit = {
        Text(text = "Stop recording")
    }

    /**
     * The text is fixed and nothing is captured, so reusing this across recompositions never shows
     * a stale value.
     */
    val removeRecordingButton: @Composable RowScope.() -> Unit = {
        Text(text = "Remove recording")
    }

    val saveToDownloadsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Save to Downloads")
    }
}
