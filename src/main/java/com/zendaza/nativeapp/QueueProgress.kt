/*
 * Reports progress for the entry with the same id; fraction may be null.
 */
package com.zendaza.nativeapp

internal data class QueueProgress(
    val id: String,
    val phase: String,
    val fraction: Float?,
)
