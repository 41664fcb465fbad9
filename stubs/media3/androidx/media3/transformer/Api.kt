/*
 * Stand-in for androidx.media3.transformer, which no registry here serves: the builders and
 * values that MediaExport, TransformListener, ErrorCanceller and ProgressPoller call, holding what
 * they are given. Transformer (Transformer.kt) runs the export (README, "Stand-ins").
 */
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.audio.AudioProcessor

class Effects(val audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>) {
    companion object {
        @JvmField val EMPTY = Effects(emptyList(), emptyList())
    }
}

class EditedMediaItem private constructor(
    val mediaItem: MediaItem,
    val removeAudio: Boolean,
    val removeVideo: Boolean,
    val frameRate: Int,
    val effects: Effects,
) {
    class Builder(private val mediaItem: MediaItem) {
        private var removeAudio = false
        private var removeVideo = false
        private var frameRate = -1
        private var effects = Effects.EMPTY
        fun setRemoveAudio(removeAudio: Boolean) = apply { this.removeAudio = removeAudio }
        fun setRemoveVideo(removeVideo: Boolean) = apply { this.removeVideo = removeVideo }
        fun setFrameRate(frameRate: Int) = apply { this.frameRate = frameRate }
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = EditedMediaItem(mediaItem, removeAudio, removeVideo, frameRate, effects)
    }
}

class EditedMediaItemSequence private constructor(val editedMediaItems: List<EditedMediaItem>, val isLooping: Boolean) {
    class Builder(private val items: List<EditedMediaItem>) {
        constructor(vararg items: EditedMediaItem) : this(items.toList())
        private var looping = false
        fun setIsLooping(isLooping: Boolean) = apply { looping = isLooping }
        fun build() = EditedMediaItemSequence(items.toList(), looping)
    }
}

class Composition private constructor(
    val sequences: List<EditedMediaItemSequence>,
    val effects: Effects,
    val videoCompositorSettings: VideoCompositorSettings,
) {
    class Builder(private val sequences: List<EditedMediaItemSequence>) {
        constructor(vararg sequences: EditedMediaItemSequence) : this(sequences.toList())
        private var effects = Effects.EMPTY
        private var compositorSettings = VideoCompositorSettings.DEFAULT
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun setVideoCompositorSettings(settings: VideoCompositorSettings) = apply { compositorSettings = settings }
        fun build() = Composition(sequences.toList(), effects, compositorSettings)
    }
}

class VideoEncoderSettings private constructor(val bitrate: Int) {
    class Builder {
        private var bitrate = -1
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun build() = VideoEncoderSettings(bitrate)
    }
}

class AudioEncoderSettings private constructor(val bitrate: Int) {
    class Builder {
        private var bitrate = -1
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun build() = AudioEncoderSettings(bitrate)
    }
}

class DefaultEncoderFactory private constructor(
    val requestedVideoEncoderSettings: VideoEncoderSettings?,
    val requestedAudioEncoderSettings: AudioEncoderSettings?,
) {
    /**
     * The context is ignored here, whereas media3's builder keeps it to find the device's
     * encoders.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var video: VideoEncoderSettings? = null
        private var audio: AudioEncoderSettings? = null
        fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings) = apply { video = settings }
        fun setRequestedAudioEncoderSettings(settings: AudioEncoderSettings) = apply { audio = settings }
        fun build() = DefaultEncoderFactory(video, audio)
    }
}

class ProgressHolder {
    @JvmField var progress: Int = 0
}

/**
 * Empty in this stub, whereas media3's ExportResult reports figures of the finished export, such
 * as its duration and file size.
 */
class ExportResult

/**
 * Built here from a message alone and with no error code, whereas media3's ExportException carries
 * an errorCode and is made by its own factory methods.
 */
class ExportException(message: String, cause: Throwable? = null) : Exception(message, cause)
