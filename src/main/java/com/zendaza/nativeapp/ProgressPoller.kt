/*
 * A runnable that reposts itself and reports a running export's progress through the handler until
 * the awaiting continuation is no longer active.
 */
package com.zendaza.nativeapp

import android.os.Handler

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import kotlinx.coroutines.CancellableContinuation

private class ProgressPoller(
    private val continuation: CancellableContinuation<Unit>,
    private val transformer: Transformer,
    private val meter: ProgressHolder,
    private val progress: (Float) -> Unit,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Returning without reposting ends the polling loop once the export completes, fails or is
        // cancelled.
        if (!continuation.isActive) return
        // Polls the transformer's progress every 200 ms while the export is active.
        if (transformer.getProgress(meter) == Transformer.PROGRESS_STATE_AVAILABLE) {
            // Percent is mapped to 0..1, so 45 becomes 0.45.
            progress(meter.progress / 100f)
        }
        handler.postDelayed(this, 200)
    }
}
