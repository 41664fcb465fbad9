/*
 * Cancels the transformer whatever error is passed. It calls cancel directly when on the main
 * looper, and from any other thread it posts the call through the handler.
 */
package com.zendaza.nativeapp

import android.os.Handler
import android.os.Looper

import androidx.media3.transformer.Transformer

private class ErrorCanceller(
    private val transformer: Transformer,
    private val handler: Handler
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // The transformer is cancelled on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            transformer.cancel()
        } else {
            handler.post { transformer.cancel() }
        }
    }
}
