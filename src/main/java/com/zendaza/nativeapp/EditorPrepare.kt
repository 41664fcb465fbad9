/*
 * Wraps EditorModel.prepare as a reusable no-argument function object.
 */
package com.zendaza.nativeapp

internal class EditorPrepare(
    private val receiver: EditorModel,
) : () -> Unit {
    override fun invoke() {
        receiver.prepare()
    }
}
