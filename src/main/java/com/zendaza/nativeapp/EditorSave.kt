/*
 * Wraps EditorModel.save as a reusable no-argument function object.
 */
package com.zendaza.nativeapp

internal class EditorSave(
    private val receiver: EditorModel,
) : () -> Unit {
    override fun invoke() {
        receiver.save()
    }
}
