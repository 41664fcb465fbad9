/*
 * Copies a picked content URI into a private working directory, checks it against the chosen tool,
 * and later publishes finished output into the shared Downloads collection. stage copies the
 * stream into a randomly named file under a size cap. It then validates by kind: still images
 * through ImageDecoder, GIFs through GifMedia, WMA by decoding to WAV first, and other media
 * through inspect. Any failure inside stage deletes the staged file before rethrowing. publish
 * writes a pending Downloads entry, verifies it, then releases and records it.
 */
package com.zendaza.nativeapp

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.ImageDecoder
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class LocalMedia(private val context: Context, private val directory: File) {
    private val resolver = context.contentResolver

    fun stage(uri: Uri, tool: Tool): Source {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            throw IllegalArgumentException("Choose a file using the system picker.")
        }
        val label = tool.kind.label
        val displayName = resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        // A missing or blank display name falls back to the tool kind's label.
        val name = displayName?.takeIf(String::isNotBlank) ?: label
        // A random UUID keeps repeated stages from colliding in the same directory.
        val file = File(directory, "source-${UUID.randomUUID()}")
        try {
            // WMA is capped at 80 MB, stills and GIFs at 30 MB, everything else at 512 MB; the
            // limit is in bytes, so 80 becomes 83,886,080.
            val maxMb = when {
                tool == Tool.WMA -> 80L
                tool.kind in setOf(MediaKind.IMAGE, MediaKind.GIF) -> 30L
                else -> 512L
            }
            val limit = maxMb * 1024 * 1024
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The running total is checked before each write, so an oversized stream
                        // stops once it passes the limit and the outer catch removes the partial
                        // file.
                        if (total > limit) throw IllegalArgumentException(
                            "Choose a smaller file. This tool accepts up to $maxMb MB.",
                        )
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IOException("The selected file could not be opened.")
            // An empty stream still creates a file, so zero length is rejected here.
            if (file.length() <= 0L) throw IllegalArgumentException("The selected file is empty.")

            if (tool.kind == MediaKind.IMAGE) {
                var imageWidth = 0
                var imageHeight = 0
                // The bitmap is discarded; the header listener rejects animated images and
                // captures the full source size from info.size. A sample size of 8 only shrinks
                // this throwaway decode, e.g. 4000x3000 decodes to about 500x375.
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    if (info.isAnimated) throw IllegalArgumentException("Choose a still image.")
                    imageWidth = info.size.width
                    imageHeight = info.size.height
                    decoder.setTargetSampleSize(8)
                }
                return Source(file, name, width = imageWidth, height = imageHeight)
            }
            if (tool.kind == MediaKind.GIF) {
                // A GIF with zero or one frame is rejected; duration and size come from the parsed
                // animation, not inspect.
                val animation = GifMedia.inspect(file.readBytes())
                if (animation.frames.size <= 1) throw IllegalArgumentException("Choose an animated GIF.")
                return Source(file, name, animation.durationMs.toLong(), width = animation.width, height = animation.height)
            }

            if (tool == Tool.WMA) {
                val decoded = File(directory, "${file.name}.wav")
                return try {
                    NativeWma.decode(context, file, decoded)
                    val tracks = inspect(decoded)
                    if (!tracks.audio || tracks.video) {
                        throw IllegalArgumentException("The WMA file did not produce readable sound.")
                    }
                    // The WMA is deleted only after the WAV checks pass; on failure the WAV is
                    // deleted here and the outer catch removes the WMA.
                    file.delete()
                    Source(decoded, name, tracks.durationMs, audio = true)
                } catch (error: Exception) {
                    decoded.delete()
                    throw error
                }
            }

            val tracks = inspect(file)
            val suitable = when (tool.kind) {
                // A video tool needs a video track, plus audio only when the tool asks for it;
                // other kinds accept either track.
                MediaKind.VIDEO -> tracks.video && (!tool.needsAudio || tracks.audio)
                MediaKind.AUDIO -> tracks.audio
                else -> tracks.audio || tracks.video
            }
            if (!suitable) {
                val expected = if (tool.needsAudio) "supported audio track" else "supported video track"
                throw IllegalArgumentException("The file has no $expected.")
            }
            return Source(file, name, tracks.durationMs, tracks.video, tracks.audio, tracks.width, tracks.height)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /**
     * Reports track kinds, duration and displayed frame size. A missing or non-positive duration
     * throws, which stage turns into a staging failure. Width and height stay 0 for audio-only
     * files.
     */
    internal fun inspect(file: File): Tracks {
        var video = false
        var audio = false
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            // Flags accumulate across all tracks, so one audio and one video track set both.
            for (index in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME).orEmpty()
                video = video || mime.startsWith("video/")
                audio = audio || mime.startsWith("audio/")
            }
        } finally {
            extractor.release()
        }
        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(file.path)
            val duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            if (duration <= 0L) throw IllegalArgumentException("The duration could not be read.")
            var width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            var height = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // Rotated video reports its stored size; swap to get the displayed size.
            when (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) {
                "90", "270" -> {
                    // E.g. a 1920x1080 stream tagged 90 is reported as 1080x1920.
                    val temporary = width
                    width = height
                    height = temporary
                }
            }
            return Tracks(duration, video, audio, width, height)
        } finally {
            metadata.release()
        }
    }

    /**
     * Saves a prepared file to Downloads and returns its Saved record. beforeRelease, when given,
     * sees the entry and its byte count while still pending; an exception from it deletes the
     * entry like any other failure.
     */
    fun publish(output: Prepared, beforeRelease: ((Saved, Long) -> Unit)? = null): Saved {
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The entry stays pending, hidden from other apps, until the copy is verified.
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, output.name)
            put(MediaStore.Downloads.MIME_TYPE, output.mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A null insert means no row exists, so there is nothing to delete yet.
        val uri = resolver.insert(downloads, values)
            ?: throw IOException("Downloads could not create the file.")
        try {
            val copiedBytes = resolver.openOutputStream(uri, "w")?.use { stream ->
                FileInputStream(output.file).use { input -> input.copyTo(stream) }
            }
            // The copy must be non-empty and match the source file's length.
            if (copiedBytes == null || copiedBytes != output.file.length() || copiedBytes <= 0L) {
                throw IllegalStateException("The file did not finish saving.")
            }
            // A read descriptor confirms the stored size matches what was written.
            resolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                if (descriptor.statSize != copiedBytes) {
                    throw IllegalStateException("The saved file is incomplete.")
                }
            } ?: throw IOException("The saved file could not be reopened.")
            if (beforeRelease != null) {
                // The name is read back from the provider rather than taken from output.name,
                // which serves only as the fallback when the query returns nothing.
                val pendingName = resolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                } ?: output.name
                beforeRelease.invoke(Saved(uri, output.mime, pendingName), copiedBytes)
            }
            val releasePending = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            // Exactly one row must be updated; anything else counts as failure and deletes the
            // entry.
            if (resolver.update(uri, releasePending, null, null) != 1) {
                throw IllegalStateException("Downloads could not make the file available.")
            }
            // The name is queried again after release, so the returned Saved carries the
            // provider's current value.
            val finalName = resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: output.name
            val saved = Saved(uri, output.mime, finalName)
            // Recording comes after release; a failure here still deletes the Downloads entry.
            FileLibrary(context).record(saved)
            return saved
        } catch (error: Exception) {
            // Every failure after insert removes the entry before rethrowing.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    /**
     * Result of inspect: duration in milliseconds, track presence and displayed size, with 0 where
     * width or height is unknown.
     */
    data class Tracks(
        val durationMs: Long,
        val video: Boolean,
        val audio: Boolean,
        val width: Int,
        val height: Int,
    )
}
