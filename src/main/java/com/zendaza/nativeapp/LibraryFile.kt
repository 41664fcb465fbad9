/*
 * Pairs a saved item with its favorite flag, timestamp and byte size.
 */
package com.zendaza.nativeapp

data class LibraryFile(
    val saved: Saved,
    val favorite: Boolean,
    val timestamp: Long,
    val bytes: Long,
)
