/*
 * Tracks saved media in private preferences, keyed by content URI. record stamps the save time and
 * favorite toggles a flag. existing rebuilds library entries by querying MediaStore and sorts them
 * newest first. delete removes the media and then both keys.
 */
package com.zendaza.nativeapp

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class FileLibrary(private val context: Context) {
    private val preferences = context.getSharedPreferences("zendaza-files", Context.MODE_PRIVATE)
    private val resolver = context.contentResolver

    fun existing(): List<LibraryFile> {
        return preferences.all.filterKeys { it.startsWith("time:") }.mapNotNull { (key, value) ->
            val uri = Uri.parse(key.removePrefix("time:"))
            // Only MediaStore content URIs are queried; any other stored key is skipped.
            if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != MediaStore.AUTHORITY) return@mapNotNull null
            try {
                // Query failures surface as runtime exceptions and drop only that entry, not the
                // whole list.
                resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE), null, null, null)?.use { cursor ->
                    if (!cursor.moveToFirst()) return@mapNotNull null
                    val mime = resolver.getType(uri) ?: return@mapNotNull null
                    val saved = Saved(uri, mime, cursor.getString(0))
                    // Column 0 is DISPLAY_NAME and column 1 is SIZE, following the projection
                    // order; a stamp that isn't a Long becomes 0.
                    LibraryFile(saved, preferences.getBoolean("favorite:$uri", false), value as? Long ?: 0L, cursor.getLong(1))
                }
            } catch (_: RuntimeException) {
                null
            }
        }.sortedByDescending(LibraryFile::timestamp)
    }

    fun record(file: Saved) {
        preferences.edit().putLong("time:${file.uri}", System.currentTimeMillis()).apply()
    }

    fun favorite(file: LibraryFile) {
        // Stores the opposite of the flag the caller's entry holds.
        preferences.edit().putBoolean("favorite:${file.saved.uri}", !file.favorite).apply()
    }

    fun delete(file: LibraryFile) {
        val uri = file.saved.uri
        val deleted = resolver.delete(uri, null, null) == 1
        // If the resolver didn't delete exactly one row, the file must already be absent from the
        // library; otherwise check throws and the keys are kept.
        check(deleted || existing().none { it.saved.uri == uri })
        preferences.edit().remove("time:$uri").remove("favorite:$uri").apply()
    }
}
