/*
 * Keeps four constant labels as reusable RowScope composables. They are created once with the
 * object and shared by every caller that passes them as row content.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$VoiceRecorderKt` {
    val `lambda$_1542838449`: @Composable RowScope.() -> Unit = {
        Text(text = "All tools")
    }

    val `lambda$1254852573`: @Composable RowScope.() -> Unit = {
        Text(text = "Stop recording")
    }

    /**
     * The text is fixed and nothing is captured, so reusing this across recompositions never shows
     * a stale value.
     */
    val `lambda$_1870659120`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove recording")
    }

    val `lambda$173037399`: @Composable RowScope.() -> Unit = {
        Text(text = "Save to Downloads")
    }
}
