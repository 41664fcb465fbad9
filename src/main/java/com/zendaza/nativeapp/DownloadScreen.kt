/*
 * The Download section (placeholder until the Download work lands).
 */
package com.zendaza.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DownloadScreen(sharedText: String?, onShareHandled: () -> Unit) {
    Text("Download")
}

@Composable
internal fun DownloadProgress(progress: QueueProgress?) {
    Text(progress?.phase.orEmpty())
}
