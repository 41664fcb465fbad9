/*
 * Bridges a Transformer export to a suspended coroutine: completion resumes it normally, and an
 * export error resumes it with that exception.
 */
package com.zendaza.nativeapp

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class TransformListener(
    private val tool: Tool,
    private val continuation: CancellableContinuation<Unit>
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // The isActive check keeps a cancelled or already resumed coroutine from being resumed
        // again.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException
    ) {
        // Same guard, so a late error after cancellation is dropped rather than rethrown into the
        // coroutine.
        if (continuation.isActive) continuation.resumeWithException(exportException)
    }
}
