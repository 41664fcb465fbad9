/*
 * Stands in for the phone's documents provider behind the system file picker: serves the files of
 * one folder as content:// document URIs, with OpenableColumns DISPLAY_NAME and SIZE, a MIME type
 * from the file name's extension and a read-only stream or descriptor of the file itself.
 */
package com.zendaza.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class PickerProvider(private val folder: File) : ContentProvider() {
    override fun onCreate() = true

    fun uri(name: String): Uri {
        if (!File(folder, name).isFile) throw FileNotFoundException("No file $name in $folder.")
        return DocumentsContract.buildDocumentUri(AUTHORITY, name)
    }

    private fun file(uri: Uri): File {
        val file = File(folder, DocumentsContract.getDocumentId(uri))
        if (!file.isFile || file.parentFile?.canonicalFile != folder.canonicalFile) throw FileNotFoundException("No document $uri.")
        return file
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String = mimeOf(file(uri).name)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only "r" opens a document in this stub, and any other mode throws SecurityException,
        // whereas the system's external storage documents provider also opens its documents for
        // writing.
        if (mode != "r") throw SecurityException("Picked documents are read-only.")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    /**
     * Update and delete report 0 rows here, whereas Android's DocumentsProvider throws
     * UnsupportedOperationException from insert, update and delete on its content URIs.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        private val types = mapOf(
            "wav" to "audio/x-wav", "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac",
            "ogg" to "audio/ogg", "opus" to "audio/ogg", "flac" to "audio/flac", "wma" to "audio/x-ms-wma",
            "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm",
            "mkv" to "video/x-matroska", "3gp" to "video/3gpp", "png" to "image/png", "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp", "srt" to "application/x-subrip",
            "vtt" to "text/vtt", "txt" to "text/plain",
        )

        /** The MIME type Android's type map gives a file name's extension. */
        fun mimeOf(name: String) = types[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
    }
}
