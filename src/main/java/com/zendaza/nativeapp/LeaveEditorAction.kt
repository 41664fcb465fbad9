/*
 * Function object that calls leaveEditor with the held model and leave-confirmation state.
 */
package com.zendaza.nativeapp

import androidx.compose.runtime.MutableState

internal class LeaveEditorAction(
    private val model: EditorModel,
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leaveEditor(model, confirmLeave)
    }
}
