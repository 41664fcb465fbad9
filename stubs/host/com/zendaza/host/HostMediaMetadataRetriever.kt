/*
 * Stands in for the phone's metadata retriever (android.media.MediaMetadataRetriever, part of its
 * media chips): a Robolectric shadow set for every run in robolectric.properties, replacing
 * Robolectric's own. It answers duration, track presence and the video size and rotation from what
 * MediaFile reads in the file's content. Video frames are not decoded here: the frame calls return
 * null, as the phone does for a frame it cannot decode.
 */
package com.zendaza.host

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class HostMediaMetadataRetriever {
    private var tracks: List<MediaFile.Track>? = null

    @Implementation
    protected fun setDataSource(path: String) {
        // The phone reports an unreadable source as IllegalArgumentException.
        tracks = try {
            MediaFile.open(path).let { media -> media.tracks.also { media.close() } }
        } catch (error: Exception) {
            throw IllegalArgumentException("setDataSource failed: status = 0x80000000", error)
        }
    }

    @Implementation
    protected fun extractMetadata(key: Int): String? {
        val all = tracks ?: throw IllegalStateException("No data source.")
        val video = all.firstOrNull { it.video }
        return when (key) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> all.maxOfOrNull { it.durationUs }?.let { (it / 1000).toString() }
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> if (all.any { it.audio }) "yes" else null
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> if (video != null) "yes" else null
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> video?.width?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> video?.height?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> video?.rotation?.toString()
            else -> null
        }
    }

    @Implementation
    protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = null

    @Implementation
    protected fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? = null

    @Implementation
    protected fun release() {
        tracks = null
    }

    @Implementation
    protected fun close() = release()
}
