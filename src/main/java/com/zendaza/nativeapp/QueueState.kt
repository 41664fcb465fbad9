/*
 * Lists entry states; the first three count as pending work in QueueEntry.
 */
package com.zendaza.nativeapp

internal enum class QueueState { WAITING, ACTIVE, PUBLISHING, INTERRUPTED, FAILED, SAVED }
