/*
 * Stands in for the phone's MediaStore (authority "media"), its Downloads collection only, kept in a
 * folder: MediaStore.Downloads.getContentUri(VOLUME_EXTERNAL_PRIMARY) takes insert, and each row
 * (collection URI plus _ID) query, update, delete, getType and openFile in "r" and "w" modes. A row
 * is a file named by its DISPLAY_NAME; a clashing name becomes "name (1).ext" as on Android. Columns:
 * _ID, DISPLAY_NAME, MIME_TYPE, SIZE, RELATIVE_PATH, IS_PENDING. Files already in the folder are
 * rows from the start, as Downloads survives between runs on a phone.
 */
package com.zendaza.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class DownloadsProvider(private val folder: File) : ContentProvider() {
    private class Row(var file: File, var mime: String, var relativePath: String, var pending: Int)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    val collection: Uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    override fun onCreate(): Boolean {
        folder.mkdirs()
        folder.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }?.forEach {
            rows[nextId++] = Row(it, PickerProvider.mimeOf(it.name), Environment.DIRECTORY_DOWNLOADS, 0)
        }
        return true
    }

    /** The row a URI names: the collection URI followed by the row's id. */
    private fun row(uri: Uri): Pair<Long, Row>? = synchronized(rows) {
        if (uri.authority != MediaStore.AUTHORITY || uri.pathSegments.dropLast(1) != collection.pathSegments) return null
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        rows[id]?.let { id to it }
    }

    /** The display name free in the folder: "name.ext", else "name (1).ext", "name (2).ext"… */
    private fun freeName(wanted: String): File {
        val clean = wanted.replace('/', '_').ifBlank { "download" }
        val dot = clean.lastIndexOf('.').takeIf { it > 0 } ?: clean.length
        var file = File(folder, clean)
        var count = 1
        while (file.exists() || rows.values.any { it.file == file }) {
            file = File(folder, "${clean.substring(0, dot)} ($count)${clean.substring(dot)}")
            count++
        }
        return file
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = synchronized(rows) {
        if (uri != collection) throw IllegalArgumentException("Unknown URI $uri.")
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download"
        val file = freeName(name)
        file.createNewFile()
        val id = nextId++
        rows[id] = Row(
            file,
            values?.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: PickerProvider.mimeOf(name),
            values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS,
            values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0,
        )
        ContentUris.withAppendedId(collection, id)
    }

    /**
     * The selection, selectionArgs and sortOrder arguments are ignored here: the collection URI
     * returns every row in insertion order. The real MediaStore filters and orders rows by these
     * arguments.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
        )
        val found = synchronized(rows) {
            if (uri == collection) rows.entries.map { it.key to it.value } else listOfNotNull(row(uri))
        }
        return MatrixCursor(columns).apply {
            found.forEach { (id, row) ->
                addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> id
                        MediaStore.MediaColumns.DISPLAY_NAME -> row.file.name
                        MediaStore.MediaColumns.MIME_TYPE -> row.mime
                        MediaStore.MediaColumns.SIZE -> row.file.length()
                        MediaStore.MediaColumns.RELATIVE_PATH -> row.relativePath
                        MediaStore.MediaColumns.IS_PENDING -> row.pending
                        else -> null
                    }
                })
            }
        }
    }

    /**
     * The selection arguments are ignored here too, and the collection URI itself matches no row,
     * so it updates nothing and returns 0. The real MediaStore updates the rows a selection
     * matches.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val row = row(uri)?.second ?: return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { row.pending = it }
        values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)?.let { row.mime = it }
        values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let { row.relativePath = it }
        values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.takeIf { it != row.file.name }?.let {
            val renamed = freeName(it)
            if (!row.file.renameTo(renamed)) return 0
            row.file = renamed
        }
        1
    }

    /**
     * With the collection URI this deletes nothing and returns 0, whatever the selection. The real
     * MediaStore deletes the rows the selection matches.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val (id, row) = row(uri) ?: return 0
        row.file.delete()
        rows.remove(id)
        1
    }

    override fun getType(uri: Uri): String? = row(uri)?.second?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri)?.second ?: throw FileNotFoundException("No Downloads entry $uri.")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }
}
