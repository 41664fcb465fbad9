/*
 * Tracks one queued download: its selection, state, message and eventual receipt.
 */
package com.zendaza.nativeapp

internal data class QueueEntry(
    val id: String,
    val selection: QueueSelection,
    val state: QueueState = QueueState.WAITING,
    val message: String = "",
    val receipt: QueueReceipt? = null,
) {
    /**
     * False once the entry is interrupted, failed or saved.
     */
    val waitingWork: Boolean
        get() = state == QueueState.WAITING || state == QueueState.ACTIVE || state == QueueState.PUBLISHING
}
