/*
 * Turns picked media files into edited outputs for each editing tool. Each output is a Prepared
 * record that pairs a file with a random name in the working directory with a readable display
 * name and a MIME type. prepare chooses a path by tool: picture tools decode and redraw bitmaps,
 * helper calls write GIF or WAV files directly, and video and audio edits become Media3
 * EditedMediaItems or Compositions that transform runs while polling progress on the main looper.
 * Every result is checked after it is written, by verifyMovie for tracks, length and a decodable
 * frame, or by save and the waveform branch for a readable picture. prepare deletes every file it
 * created if any step throws, and reaction builds its own three-sequence composition around a
 * rendered clock picture.
 */
package com.zendaza.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.Size
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextOverlay
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the context for encoders and decoders, the output directory, and media for track
 * inspection. It keeps no state between calls, so each call creates its own files and its own
 * transformer.
 */
class MediaExport(private val context: Context, internal val directory: File, private val media: LocalMedia) {
    /**
     * Runs one tool and returns the files it produced. Only the first source is used, except that
     * REPLACE_AUDIO reads the second as its sound and transformSources gets the whole list.
     * progress receives fractions from 0 to 1 and ends with 1f on success.
     */
    suspend fun prepare(
        tool: Tool,
        sources: List<Source>,
        options: Options,
        start: Long,
        end: Long,
        progress: (Float) -> Unit
    ): List<Prepared> {
        val source = sources.first()
        // Each output is appended before its content is written, so the catch below also deletes a
        // half-written file.
        val files = mutableListOf<Prepared>()
        try {
        when {
            // The blocking file work runs on the IO dispatcher, and the last expression becomes
            // the branch value.
            tool == Tool.GIF_SPEED -> withContext(Dispatchers.IO) {
                val prepared = output(tool, source, "image/gif", "gif")
            files += prepared; GifMedia.changeSpeed(source.file, prepared.file, options.speed) }
            tool == Tool.VIDEO_GIF -> {
                val prepared = output(tool, source, "image/gif", "gif")
            files += prepared
                withContext(Dispatchers.IO) { prepareGif(source, prepared, start, end, options, progress) }
            }
            tool == Tool.GIF_VIDEO -> {
                val prepared = output(tool, source, "video/mp4", "mp4")
            files += prepared
                // Frame extraction reports progress itself and returns picture files paired with
                // each frame's display time in milliseconds.
                val frames = withContext(Dispatchers.IO) { prepareFrames(source, this@MediaExport, progress) }
                // The extracted frame pictures are temporary and removed once the movie is written.
                try {
                    // Each frame becomes a still held for its own duration at 30 fps, so the items
                    // play back to back as one silent sequence.
                    val items = frames.map { (frame, durationMs) ->
                        EditedMediaItem.Builder(
                            MediaItem.Builder().setUri(Uri.fromFile(frame)).setImageDurationMs(durationMs).build()
                        ).setFrameRate(30).setRemoveAudio(true).build()
                    }
                    // Encoding fills the second half of the bar: a transformer progress of 0.4 is
                    // shown as 0.7.
                    transform(tool, items, prepared.file, options) { progress(it / 2 + 0.5f) }
                    // The movie must have video, no audio, and about the GIF's length.
                    verifyMovie(true, false, source.durationMs, prepared.file)
                } finally {
                    frames.forEach { it.first.delete() }
                }
            }
            tool == Tool.REPLACE_AUDIO -> {
                // The second source is the new sound; without it the branch fails with a message
                // for the user.
                val audio = sources.getOrNull(1) ?: error("Choose a sound file.")
                val prepared = output(tool, source, "video/mp4", "mp4")
            files += prepared
                // Passing audioOnly = false keeps only the picture track of the movie, clipped to
                // its own length.
                val video = EditedMediaItemSequence.Builder(
                    prepareItem(source, source.durationMs, audioOnly = false)
                ).build()
                // The sound keeps only its audio, cut to whichever file is shorter, and loops only
                // when asked and shorter than the movie. A 20 s song under a 60 s movie repeats,
                // while a 90 s song is cut to 60 s.
                val sound = EditedMediaItemSequence.Builder(
                    prepareItem(audio, minOf(audio.durationMs, source.durationMs), audioOnly = true)
                ).setIsLooping(options.loopSound && audio.durationMs < source.durationMs).build()
                // The prebuilt composition is passed, so transform ignores the empty item list.
                transform(
                    tool,
                    emptyList(),
                    prepared.file,
                    options,
                    Composition.Builder(video, sound).build(),
                    progress
                )
                // The result must have both tracks and the movie's length.
                verifyMovie(true, true, source.durationMs, prepared.file)
            }
            tool == Tool.AUDIO_QUIET -> {
                val prepared = output(tool, source, "audio/wav", "wav")
            files += prepared
                withContext(Dispatchers.IO) {
                AudioDecode.shortenSilences(source.file, prepared.file, options.quietDb, options.quietGap)
            } }
            tool == Tool.AUDIO_WAV -> {
                val prepared = output(tool, source, "audio/wav", "wav")
                files += prepared
                withContext(Dispatchers.IO) { AudioDecode.wav(source.file, prepared.file, options.mono) }
            }
            tool == Tool.WAVEFORM -> withContext(Dispatchers.IO) {
                val prepared = output(tool, source, "image/png", "png")
            files += prepared
                val picture = AudioDecode.waveform(source.file, source.durationMs, options.shape)
                // The bitmap is recycled even when writing fails.
                try {
                    prepared.file.outputStream().use {
                        check(picture.compress(Bitmap.CompressFormat.PNG, 100, it))
                    }
                } finally {
                    picture.recycle()
                }
                // Decoding the written file in full proves it is a readable picture, and the
                // decoded copy is dropped at once.
                BitmapFactory.decodeFile(prepared.file.path)
                    ?.also { it.recycle() }
                    ?: error("The waveform picture could not be verified.")
            }
            // All picture tools and the still-from-video tool share pictures, which adds its own
            // outputs to files.
            tool.kind == MediaKind.IMAGE || tool == Tool.VIDEO_FRAME -> withContext(Dispatchers.IO) {
                pictures(tool, source, options, files)
            }
            tool == Tool.SPLIT -> {
                // Part length in milliseconds, kept between 0.1 s (or the whole clip if that is
                // shorter) and the whole clip. For example, 2.5 s on a 10 s source gives 2500.
                val partMs = (options.splitLength * 1000).toLong().coerceIn(min(100L, source.durationMs), source.durationMs)
                val clips = if (options.manualSplit) {
                    options.clips
                } else {
                    // Automatic parts are laid end to end, and the last one is stretched to the
                    // source's end. If count were 4 on 10000 ms with 2500 ms parts, the clips
                    // would be 0 to 2500, 2500 to 5000, 5000 to 7500 and 7500 to 10000.
                    val count = splitPartCount(source.durationMs, partMs)
                    require(count <= 50) { "Choose longer parts to keep the total at 50 or fewer." }
                    List(count) { index ->
                        ClipSelection(index * partMs, if (index == count - 1) source.durationMs else index * partMs + partMs)
                    }
                }
                // Manual lists are checked here as well, since they skip the count check above.
                require(clips.size in 1..50) { "Choose 1 to 50 clips." }
                // Each clip gets its own numbered output, so display names end in -1, -2 and so
                // on.
                clips.forEachIndexed { index, selection ->
                    require(selection.endMs - selection.startMs >= min(100L, source.durationMs)) {
                        "Choose at least 0.1 seconds for each clip."
                    }
                    val prepared = output(tool, source, "video/mp4", "mp4", index + 1)
                    files += prepared
                    // Clip progress is spread over the whole bar. The third of four clips at half
                    // done reports (2 + 0.5) / 4 = 0.625.
                    transform(
                        tool,
                        listOf(editItem(tool, source, options, selection.startMs, selection.endMs)),
                        prepared.file,
                        options
                    ) { progress((index + it) / clips.size) }
                    // Each clip keeps the source's tracks and must match its selected length.
                    verifyMovie(
                        source.video,
                        source.audio,
                        selection.endMs - selection.startMs,
                        prepared.file
                    )
                    progress((index + 1f) / clips.size)
                }
            }
            else -> {
                // Tools that take several inputs need at least two.
                require(!tool.multiInput || sources.size >= 2) { "Choose at least two files to join." }
                // Joining needs every source to share the first one's width, height and presence
                // of audio.
                if (tool == Tool.JOIN) require(
                    sources.all {
                        it.width == source.width && it.height == source.height && it.audio == source.audio
                    }
                ) {
                    "Choose videos with matching dimensions and sound tracks. Resize mismatched videos before joining."
                }
                val adjusted = when (tool) {
                    // The bitrate is replaced with an estimate before transform sets up the
                    // encoder with it.
                    Tool.COMPRESS -> options.copy(bitrate = estimatedVideoBitrate(source, options))
                    Tool.AUDIO_PEAK -> {
                        // The peak is linear, so the gain is the requested level minus its decibel
                        // value. With peakDb -1 and a peak of 0.5, the gain is -1 - 20·log10(0.5)
                        // ≈ 5 dB.
                        val peak = withContext(Dispatchers.IO) { measurePeak(source) }
                        // A zero peak would make log10 negative infinity, so silent audio is
                        // rejected first.
                        require(peak > 0f) { "The audio is silent." }
                        // Gain that lifts the measured peak to the requested level, capped at 40 dB.
                        options.copy(gainDb = min(options.peakDb - 20f * log10(peak), 40f))
                    }
                    else -> options
                }
                // All sources go into one output through editItem and transform.
                transformSources(
                    tool,
                    sources,
                    source,
                    adjusted,
                    start,
                    end,
                    progress,
                    files
                )
            }
        }
        // Reached only when the chosen branch finished; the returned list is a copy, so later
        // changes to files are not seen by the caller.
        progress(1f)
        return files.toList()
        } catch (throwable: Throwable) {
            // Any failure, cancellation included, removes every file this call created before
            // rethrowing.
            files.forEach { it.file.delete() }
            throw throwable
        }
    }

    /**
     * Clips the file to durationMs from its start and keeps exactly one track, because each flag
     * removes the other. audioOnly = true keeps only audio, and audioOnly = false keeps only video.
     */
    private fun prepareItem(source: Source, durationMs: Long, audioOnly: Boolean) = EditedMediaItem.Builder(
        MediaItem.Builder()
            .setUri(Uri.fromFile(source.file))
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setEndPositionMs(durationMs)
                    .build()
            )
            .build()
    ).setRemoveAudio(!audioOnly).setRemoveVideo(audioOnly).build()

    /**
     * Turns each source into a clipped item with the tool's effects and writes them all as one
     * file. Several items become one sequence, so multi-input tools play them back to back. Ranged
     * tools cut every source from start to end, and the others use each whole file.
     */
    private suspend fun transformSources(
        tool: Tool,
        sources: List<Source>,
        source: Source,
        options: Options,
        start: Long,
        end: Long,
        progress: (Float) -> Unit,
        files: MutableList<Prepared>
    ) {
        val items = sources.map {
            editItem(
                tool,
                it,
                options,
                if (tool.ranged) start else 0L,
                if (tool.ranged) end else it.durationMs
            )
        }
        // Audio tools write an .m4a file; all others write .mp4.
        val prepared =
            if (tool.isAudioOutput()) output(tool, source, "audio/mp4", "m4a") else output(tool, source, "video/mp4", "mp4")
        files += prepared
        transform(tool, items, prepared.file, options, progress = progress)
        // Only the speed tools change the length, so only they divide the expected duration.
        val speed = if (tool in setOf(Tool.VIDEO_SPEED, Tool.AUDIO_SPEED)) options.speed else 1f
        // Ranged tools expect end - start and others expect the sum of all inputs. A 2000 to 8000
        // ms range at speed 2 expects 3000 ms.
        val baseDuration = if (tool.ranged) end - start else sources.sumOf { it.durationMs }
        // Audio outputs must have no video, and the mute tool must have no audio.
        verifyMovie(
            video = !tool.isAudioOutput(),
            audio = source.audio && tool != Tool.VIDEO_MUTE,
            expectedMs = (baseDuration / speed).toLong(),
            file = prepared.file
        )
    }

    /**
     * Builds one clipped sequence for a reaction input. volume is a percent, so 80 becomes a gain
     * of 0.8 with no fades, and 0 drops the audio track. A source without audio gets no processor,
     * and its audio is not removed.
     */
    private fun reactionInput(source: Source, start: Long, end: Long, volume: Float): EditedMediaItemSequence {
        val item = MediaItem.Builder()
            .setUri(Uri.fromFile(source.file))
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(end).build()
            )
            .build()
        val audioProcessors = if (source.audio && volume > 0f) {
            listOf(GainAndFade(volume / 100f, end - start, 0f, 0f))
        } else {
            emptyList()
        }
        return EditedMediaItemSequence.Builder(
            EditedMediaItem.Builder(item)
                .setRemoveAudio(volume == 0f)
                .setEffects(Effects(audioProcessors, emptyList()))
                .build()
        ).build()
    }

    /**
     * Renders a reaction clip from the original and a recorded take and returns its single output.
     * It deletes only its own file on failure and always deletes the temporary clock picture.
     */
    suspend fun reaction(
        original: Source,
        take: Source,
        settings: ReactionSettings,
        progress: (Float) -> Unit
    ): Prepared {
        // Keeping the original uses its whole selected range; otherwise the clip lasts as long as
        // the shorter range. For example, 12 s and 9 s give 9000 ms.
        val durationMs = if (settings.keepOriginal) {
            settings.originalEndMs - settings.originalStartMs
        } else {
            minOf(
                settings.originalEndMs - settings.originalStartMs,
                settings.reactionEndMs - settings.reactionStartMs
            )
        }
        require(durationMs >= 100L) { "Keep at least one tenth of a second in the finished clip." }
        // Output size follows the chosen frame shape, and hd enlarges both sides. Square is the
        // fallback, at 720 or 1080 on a side.
        val outputSize = when (settings.frame) {
            Shape.WIDE -> Size(if (settings.hd) 1920 else 1280, if (settings.hd) 1080 else 720)
            Shape.VERTICAL -> Size(if (settings.hd) 1080 else 720, if (settings.hd) 1920 else 1280)
            Shape.PORTRAIT -> Size(if (settings.hd) 1080 else 720, if (settings.hd) 1350 else 900)
            else -> Size(if (settings.hd) 1080 else 720, if (settings.hd) 1080 else 720)
        }
        val originalTrack = reactionInput(
            original,
            settings.originalStartMs,
            settings.originalStartMs + durationMs,
            settings.originalVolume
        )
        // When the original is kept, the take may be shorter than durationMs, so its end is capped
        // at its own selected end.
        val reactionTrack = reactionInput(
            take,
            settings.reactionStartMs,
            minOf(settings.reactionEndMs, settings.reactionStartMs + durationMs),
            settings.reactionVolume
        )
        // Passed to the composition as its video compositor settings, built from the take, the
        // output size and the settings.
        val compositorSettings = ReactionPicture(take, outputSize, settings)
        // The clock picture gets a random name in the output directory and is only written just
        // before the transform runs.
        val clock = File(directory, "clock-${UUID.randomUUID()}.png")
        // The clock still lasts the whole clip at 30 fps and is the first sequence in the
        // composition.
        val clockSequence = EditedMediaItemSequence.Builder(
            EditedMediaItem.Builder(
                MediaItem.Builder().setUri(Uri.fromFile(clock)).setImageDurationMs(durationMs).build()
            ).setFrameRate(30).setRemoveAudio(true).build()
        ).build()
        val composition = Composition.Builder(clockSequence, reactionTrack, originalTrack)
            .setVideoCompositorSettings(compositorSettings)
            .apply {
                // A caption, when present, becomes a styled text overlay anchored at y = -0.8 of
                // the frame's -1 to 1 space.
                if (settings.caption.isNotBlank()) {
                    val styledText = SpannableString(settings.caption.trim())
                        .apply {
                            setSpan(ForegroundColorSpan(0xffffffff.toInt()), 0, length, 0)
                            setSpan(BackgroundColorSpan(0xff000000.toInt()), 0, length, 0)
                        }
                    setEffects(
                        Effects(
                            emptyList(),
                            listOf(
                                OverlayEffect(
                                    listOf(
                                        TextOverlay.createStaticTextOverlay(
                                            styledText,
                                            StaticOverlaySettings.Builder()
                                                .setBackgroundFrameAnchor(0f, -0.8f)
                                                .build()
                                        )
                                    )
                                )
                            )
                        )
                    )
                }
            }
            .build()
        // The output is named after the original source.
        val prepared = output(Tool.REACTION, original, "video/mp4", "mp4")
        try {
            // The clock must exist on disk before the transformer opens the composition that
            // points to it.
            withContext(Dispatchers.IO) { renderClock(clock) }
            // Default Options are passed because the reaction uses none of the tool options.
            transform(Tool.REACTION, emptyList(), prepared.file, Options(), composition, progress)
            // Audio is expected when either input has sound and a volume above zero.
            val expectedAudio = (original.audio && settings.originalVolume > 0f) ||
                (take.audio && settings.reactionVolume > 0f)
            val tracks = verifyMovie(
                true,
                expectedAudio,
                durationMs,
                prepared.file
            )
            // The export must keep the exact frame size chosen above.
            check(tracks.width == outputSize.width && tracks.height == outputSize.height) {
                "The exported video did not match the selected frame."
            }
            return prepared
        } catch (throwable: Throwable) {
            prepared.file.delete()
            throw throwable
        } finally {
            clock.delete()
        }
    }

    /**
     * The file on disk gets a random UUID name so outputs never collide, while the display name
     * comes from the source. For "My clip.mp4" with number 3, the display name is "My clip-", then
     * the tool's effect, then "-3.mp4".
     */
    private fun output(tool: Tool, source: Source, mime: String, extension: String, number: Int? = null): Prepared {
        // Without a dot, the whole name is kept.
        val base = source.name.substringBeforeLast('.', source.name)
        // Path separators, wildcard and quote characters and control characters become
        // underscores, and edge spaces and dots are trimmed. The result is cut to 120 characters,
        // with a fixed fallback when nothing remains.
        val safe = base.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim(' ', '.').take(120).ifBlank { "ZendaZa" }
        val suffix = number?.let { "-$it" }.orEmpty()
        return Prepared(File(directory, "${UUID.randomUUID()}.$extension"), "$safe-${tool.effect}$suffix.$extension", mime)
    }

    /**
     * Builds one clipped item with the tool's audio and video effects. start must lie in
     * 0..duration, and end must come after start and no later than the duration.
     */
    private fun editItem(tool: Tool, source: Source, options: Options, start: Long, end: Long): EditedMediaItem {
        require(start in 0..source.durationMs && end <= source.durationMs && end > start) {
            "Choose a start and end time."
        }
        require(tool != Tool.RINGTONE || end - start <= 30_000L) {
            "Choose up to 30 seconds for a ringtone."
        }
        val itemBuilder = MediaItem.Builder().setUri(Uri.fromFile(source.file))
        // Clipping is set only when the range is narrower than the whole file.
        if (start > 0L || end < source.durationMs) {
            itemBuilder.setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(end).build()
            )
        }
        val effects = mutableListOf<Effect>()
        val audioEffects = mutableListOf<AudioProcessor>()
        when (tool) {
            // The short side is the smallest of the source width, the source height and the
            // requested height, never below 2. For example, 1920×1080 with height 720 gives 720.
            Tool.COMPRESS, Tool.VIDEO_SIZE -> effects += Presentation.createForShortSide(
                min(source.width, min(source.height, options.height)).coerceAtLeast(2)
            )
            Tool.AUDIO_PEAK, Tool.AUDIO_VOLUME, Tool.AUDIO_FADE -> {
                val fade = tool == Tool.AUDIO_FADE
                // gainDb comes from options, or from prepare's peak calculation for AUDIO_PEAK.
                // Fades apply only for AUDIO_FADE and span end - start.
                audioEffects += GainAndFade(
                    GainAndFade.fromDecibels(options.gainDb),
                    end - start,
                    if (fade) options.fadeIn else 0f,
                    if (fade) options.fadeOut else 0f
                )
            }
            // Scales to fill the chosen aspect ratio and crops the excess.
            Tool.VIDEO_CROP -> effects += Presentation.createForAspectRatio(options.shape.ratio, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP)
            Tool.VIDEO_FPS -> effects += FrameDropEffect.createDefaultFrameDropEffect(options.fps.toFloat())
            // The rotation is negated before it is applied. mirror 1 flips left to right and
            // mirror 2 flips top to bottom.
            Tool.VIDEO_ROTATE -> effects += ScaleAndRotateTransformation.Builder()
                .setRotationDegrees(-options.rotation.toFloat())
                .setScale(if (options.mirror == 1) -1f else 1f, if (options.mirror == 2) -1f else 1f)
                .build()
            // VIDEO_SPEED retimes the frames too; the audio, when present, is resampled at the
            // same speed.
            Tool.VIDEO_SPEED, Tool.AUDIO_SPEED -> {
                if (tool == Tool.VIDEO_SPEED) effects += SpeedChangeEffect(options.speed)
                if (source.audio) {
                    // The pitch factor is 2^(pitch/12), so 12 semitones give 2.0 and -12 give 0.5.
                    audioEffects += SonicAudioProcessor().apply {
                        setSpeed(options.speed)
                        // Pitch is given in semitones.
                        if (tool == Tool.AUDIO_SPEED) setPitch(2.0.pow(options.pitch / 12.0).toFloat())
                    }
                }
            }
            Tool.VIDEO_MARK -> {
                require(options.text.isNotBlank()) { "Enter the text to add." }
                // The text's own corner is placed 90% of the way toward the chosen frame corner,
                // which leaves a margin. Corner (1, 1) puts the text's top-right corner at (0.9,
                // 0.9). Opacity is a percent.
                val settings = StaticOverlaySettings.Builder()
                    .setAlphaScale(options.opacity / 100f)
                    .setBackgroundFrameAnchor(options.corner.x * 0.9f, options.corner.y * 0.9f)
                    .setOverlayFrameAnchor(options.corner.x, options.corner.y)
                    .build()
                val styledText = SpannableString(options.text.trim()).apply {
                    setSpan(ForegroundColorSpan(0xffffffff.toInt()), 0, length, 0)
                    setSpan(BackgroundColorSpan(0xff000000.toInt()), 0, length, 0)
                }
                effects += OverlayEffect(
                    listOf(TextOverlay.createStaticTextOverlay(styledText, settings))
                )
            }
            else -> Unit
        }
        // Audio outputs drop video and the mute tool drops audio; every other tool keeps both
        // tracks.
        return EditedMediaItem.Builder(itemBuilder.build())
            .setRemoveVideo(tool.isAudioOutput())
            .setRemoveAudio(tool == Tool.VIDEO_MUTE)
            .setEffects(Effects(audioEffects, effects))
            .build()
    }

    /**
     * Runs one Media3 export and suspends until cont is resumed through the listener from
     * TransformListener. A prebuilt composition wins, then a single item, then several items as
     * one back-to-back sequence.
     */
    private suspend fun transform(
        tool: Tool,
        items: List<EditedMediaItem>,
        file: File,
        options: Options,
        composition: Composition? = null,
        progress: (Float) -> Unit
    ): Unit = suspendCancellableCoroutine<Unit> { cont ->
        val encoderFactory = DefaultEncoderFactory.Builder(context).apply {
            // Only the compression tools request bitrates; other tools use the factory's defaults.
            if (tool == Tool.COMPRESS) {
                setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(options.bitrate).build())
            }
            if (tool == Tool.AUDIO_COMPRESS) {
                setRequestedAudioEncoderSettings(AudioEncoderSettings.Builder().setBitrate(options.audioBitrate).build())
            }
        }.build()
        // Progress polling and cancellation both run on the main looper.
        val postHandler = Handler(Looper.getMainLooper())
        // Output is always H.264 video with AAC audio.
        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(TransformListener(tool, cont))
            .build()
        val holder = ProgressHolder()
        // Polls the export progress on the main thread while the transformer runs.
        val tick = object : Runnable {
            override fun run() {
                // Polling stops once the coroutine has finished or been cancelled.
                if (!cont.isActive) return
                val state = transformer.getProgress(holder)
                // Progress arrives as a whole percent and is scaled to 0..1.
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) progress(holder.progress / 100f)
                // Polls every 120 ms and stops rescheduling once the transformer reports not
                // started.
                if (state != Transformer.PROGRESS_STATE_NOT_STARTED) postHandler.postDelayed(this, 120L)
            }
        }
        // Cancellation can arrive on any thread, so the cancel is posted to the main looper.
        cont.invokeOnCancellation { postHandler.post { transformer.cancel() } }
        if (composition != null) transformer.start(composition, file.path)
        else if (items.size == 1) transformer.start(items.single(), file.path)
        else transformer.start(Composition.Builder(EditedMediaItemSequence.Builder(items).build()).build(), file.path)
        // The first poll is queued only after start has been called.
        postHandler.post(tick)
    }

    /**
     * Fails unless the written file's tracks match exactly, any audio decodes in full, the length
     * is within 400 ms of expectedMs and, with video, the first frame decodes. For example, 10000
     * ms accepts 9600 to 10400. The tracks are returned so callers can check more, as reaction
     * does with the frame size.
     */
    private suspend fun verifyMovie(
        video: Boolean,
        audio: Boolean,
        expectedMs: Long,
        file: File
    ): LocalMedia.Tracks = withContext(Dispatchers.IO) {
        val tracks = media.inspect(file)
        check(tracks.video == video && tracks.audio == audio) {
            "The edited file is missing an expected media track."
        }
        // Decoding the whole audio track proves that it is readable.
        if (audio) AudioDecode.pcm(file, true) { _, _ -> }
        check(abs(tracks.durationMs - expectedMs) <= 400L) {
            "The edited file did not match the requested duration."
        }
        // The decoded frame is only a readability check and is freed at once.
        if (video) videoFrame(file, 0L).recycle()
        tracks
    }

    /**
     * Decodes the frame closest to timeUs, not just the nearest key frame, and turns a null frame
     * into an exception. The retriever is released on both success and failure.
     */
    private fun videoFrame(file: File, timeUs: Long): Bitmap {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: throw IllegalStateException("A video frame could not be decoded.")
        } finally {
            retriever.release()
        }
    }

    /**
     * Produces one bitmap, from a video frame or a decoded picture, and saves it once, or as
     * several numbered slides for a carousel. The base bitmap and every bitmap made from it are
     * recycled when done.
     */
    private fun pictures(tool: Tool, source: Source, options: Options, outputs: MutableList<Prepared>) {
        // Only conversion uses the chosen format; every other picture tool writes PNG.
        val imageType = if (tool == Tool.IMAGE_CONVERT) options.imageType else ImageType.PNG
        val bitmap = if (tool == Tool.VIDEO_FRAME) {
            // frameTime in seconds becomes microseconds and is clamped to the last millisecond.
            // For example, 3.5 s on a 2000 ms video becomes 1_999_000 µs.
            videoFrame(
                source.file,
                min((options.frameTime * 1_000_000L).toLong(), max(source.durationMs - 1L, 0L) * 1_000L)
            )
        } else {
            // Only IMAGE resizes by the scale percent, and each side stays at least 1. For
            // example, 50 on 4000×3000 gives 2000×1500.
            val percent = if (tool == Tool.IMAGE) options.scale else 100
            val width = max(source.width * percent / 100, 1)
            val height = max(source.height * percent / 100, 1)
            // The pixel count is capped at 16 million, so 5000×4000 is rejected. The product is
            // taken as a Long so it cannot overflow Int.
            require(width.toLong() * height <= 16_000_000L) {
                "Choose a smaller picture or reduce the output size."
            }
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(source.file)) { decoder, _, _ ->
                decoder.setTargetSize(width, height)
                // A software bitmap is required so it can be drawn onto the software Canvas used
                // by makeGraphic.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        try {
            when (tool) {
                Tool.IMAGE_CROP -> {
                    val ratio = options.shape.ratio
                    // Finds the largest centred box with the target ratio. Ratio 1 on 1920×1080
                    // gives 1080×1080 starting at x = 420, y = 0.
                    val width = max(min(bitmap.width, (bitmap.height * ratio).toInt()), 1)
                    val height = max(min(bitmap.height, (bitmap.width / ratio).toInt()), 1)
                    val cropped = Bitmap.createBitmap(
                        bitmap,
                        (bitmap.width - width) / 2,
                        (bitmap.height - height) / 2,
                        width,
                        height
                    )
                    try {
                        save(tool, source, imageType, outputs, options, cropped, null)
                    } finally {
                        // createBitmap can return the same object when the crop covers the whole
                        // picture, so the crop is freed only if it differs; the outer finally
                        // frees the original.
                        if (cropped !== bitmap) cropped.recycle()
                    }
                }
                Tool.CAROUSEL -> {
                    // Slides are equal-width strips, and the leftover pixels are split between
                    // both sides. For example, 1001 px in 3 slides gives 333 px slides starting at
                    // x = 1.
                    val width = bitmap.width / options.slides
                    require(width > 0) { "The picture is too narrow for that many slides." }
                    val leftOffset = (bitmap.width - width * options.slides) / 2
                    repeat(options.slides) { index ->
                        val slide = Bitmap.createBitmap(bitmap, leftOffset + width * index, 0, width, bitmap.height)
                        try {
                            save(tool, source, imageType, outputs, options, slide, index + 1)
                        } finally {
                            slide.recycle()
                        }
                    }
                }
                // These tools draw onto a new canvas, and the new bitmap is freed after saving.
                Tool.IMAGE_MARK, Tool.PROFILE_RING, Tool.SONG_CARD, Tool.POSTER -> {
                    val processed = makeGraphic(tool, bitmap, options)
                    try {
                        save(tool, source, imageType, outputs, options, processed, null)
                    } finally {
                        processed.recycle()
                    }
                }
                else -> save(tool, source, imageType, outputs, options, bitmap, null)
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Appends the output before writing, so a failure still leaves it in the list for deletion. It
     * encodes at options.quality, then reads back only the header to confirm the size and MIME
     * type.
     */
    private fun save(
        tool: Tool,
        source: Source,
        imageType: ImageType,
        outputs: MutableList<Prepared>,
        options: Options,
        bitmap: Bitmap,
        number: Int?
    ) {
        val prepared = output(tool, source, imageType.mime, imageType.suffix, number)
        outputs += prepared
        val compressFormat = when (imageType) {
            ImageType.PNG -> Bitmap.CompressFormat.PNG
            ImageType.JPEG -> Bitmap.CompressFormat.JPEG
            // WebP uses the lossy variant, so quality affects it as it does JPEG; PNG ignores
            // quality.
            ImageType.WEBP -> Bitmap.CompressFormat.WEBP_LOSSY
        }
        prepared.file.outputStream().use {
            check(bitmap.compress(compressFormat, options.quality, it)) { "The picture could not be encoded." }
        }
        // inJustDecodeBounds reads only the header and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(prepared.file.path, bounds)
        check(
            bounds.outWidth == bitmap.width &&
                bounds.outHeight == bitmap.height &&
                bounds.outMimeType == imageType.mime
        ) {
            "The edited picture could not be verified."
        }
    }

    /**
     * Draws a new ARGB bitmap for the graphic tools. The watermark keeps the source size; the
     * other tools are 1080 wide, square except for vertical song cards and posters, which are 1920
     * tall. Every tool except the ring needs text.
     */
    private fun makeGraphic(tool: Tool, source: Bitmap, options: Options): Bitmap {
        if (tool != Tool.PROFILE_RING) require(options.text.isNotBlank()) { "Enter the text to add." }
        val width = if (tool == Tool.IMAGE_MARK) source.width else 1080
        val height = when (tool) {
            Tool.IMAGE_MARK -> source.height
            Tool.SONG_CARD -> if (options.shape == Shape.VERTICAL) 1920 else 1080
            Tool.POSTER -> 1920
            else -> 1080
        }
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        when (tool) {
            Tool.IMAGE_MARK -> {
                canvas.drawBitmap(source, 0f, 0f, paint)
                // The margin and text size scale with width. On a 1000 px picture the margin is 40
                // px and the text 55 px, with the baseline 95 px from the top when the corner is
                // at the top.
                val margin = width * 0.04f
                drawText(
                    canvas,
                    options.text,
                    if (options.corner.x < 0f) margin else width - margin,
                    if (options.corner.y > 0f) margin + width * 0.055f else height - margin,
                    width * 0.055f,
                    width * 0.92f,
                    options,
                    false
                )
            }
            Tool.PROFILE_RING -> {
                // ringColor picks one of three fixed colours by index 0 to 2.
                paint.color = intArrayOf(0xffe9b23a.toInt(), 0xff2947d8.toInt(), 0xff17703f.toInt())[options.ringColor]
                canvas.drawCircle(540f, 540f, 540f, paint)
                // The picture is clipped to a smaller circle, so the filled circle shows as a
                // ring. ringWidth 10 gives an inset of 54 px and an inner radius of 486 px.
                val inset = 540f * options.ringWidth / 100f
                canvas.clipPath(Path().apply { addCircle(540f, 540f, 540f - inset, Path.Direction.CW) })
                drawCover(canvas, source, RectF(0f, 0f, 1080f, 1080f), paint)
            }
            Tool.SONG_CARD -> {
                canvas.drawColor(0xff202633.toInt())
                val imageSize = width * 0.72f
                val left = (width - imageSize) / 2f
                // The picture is centred with 180 px below it kept for two lines of text. On a
                // 1080×1080 card, the 777.6 px picture runs from 61.2 to 838.8, so the title
                // baseline is at 913.8 and the detail at 976.8.
                val top = (height - imageSize - 180f) / 2f
                val imageBottom = top + imageSize
                drawCover(canvas, source, RectF(left, top, left + imageSize, imageBottom), paint)
                drawText(
                    canvas,
                    options.text,
                    width / 2f,
                    imageBottom + 75f,
                    58f,
                    width * 0.85f,
                    options,
                    true
                )
                drawText(
                    canvas,
                    options.detail,
                    width / 2f,
                    imageBottom + 138f,
                    38f,
                    width * 0.85f,
                    options,
                    true
                )
            }
            else -> {
                drawCover(canvas, source, RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
                // Poster text sits at 22% of the height for a top corner and at 78% otherwise.
                val y = if (options.corner.y > 0f) height * 0.22f else height * 0.78f
                drawText(canvas, options.text, width / 2f, y, 80f, width * 0.88f, options, true)
            }
        }
        return output
    }

    /**
     * Draws one line of bold text with a shadow and shrinks it to fit maxWidth. It is centred, or
     * aligned to the corner's side to match the x positions chosen in makeGraphic.
     */
    private fun drawText(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        maxWidth: Float,
        options: Options,
        centered: Boolean
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xffffffff.toInt()
            // Alpha is set after the colour because setting the colour also sets alpha; opacity 60
            // gives 153.
            alpha = 255 * options.opacity / 100
            textSize = size
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = if (centered) Paint.Align.CENTER else if (options.corner.x < 0f) Paint.Align.LEFT else Paint.Align.RIGHT
            setShadowLayer(size * 0.12f, 1f, 2f, 0xff000000.toInt())
        }
        // Line breaks become spaces because only a single line is drawn.
        val text = value.trim().replace('\n', ' ')
        val measured = paint.measureText(text)
        // The text size scales by the overflow ratio. For example, 1200 px of text in 993.6 px
        // shrinks to 82.8%.
        if (measured > maxWidth) paint.textSize *= maxWidth / measured
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Scales the picture to cover target entirely, centres it and clips the overflow. For example,
     * a 2000×1000 picture in a 0 to 1080 square is drawn 2160×1080 starting at x = -540.
     */
    private fun drawCover(canvas: Canvas, image: Bitmap, target: RectF, paint: Paint) {
        val scale = max(target.width() / image.width, target.height() / image.height)
        val width = image.width * scale
        val height = image.height * scale
        val left = target.centerX() - width / 2f
        val top = target.centerY() - height / 2f
        // Save and restore keep this clip from affecting later drawing, while any clip already
        // set, such as the profile ring's circle, still applies.
        canvas.save()
        canvas.clipRect(target)
        canvas.drawBitmap(image, null, RectF(left, top, left + width, top + height), paint)
        canvas.restore()
    }
}
