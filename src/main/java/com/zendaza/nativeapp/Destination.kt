/*
 * Enumerates the app's four top-level sections, each with its display label.
 */
package com.zendaza.nativeapp

internal enum class Destination(val label: String) {
    DOWNLOAD("Download"),
    TOOLS("Tools"),
    FILES("Your files"),
    SETTINGS("Settings")
}
