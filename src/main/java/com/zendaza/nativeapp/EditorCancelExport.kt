/*
 * Wraps EditorModel.cancelExport as a reusable no-argument function object.
 */
package com.zendaza.nativeapp

internal class EditorCancelExport(
    private val receiver: EditorModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelExport()
    }
}
