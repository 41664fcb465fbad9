/*
 * Lists every editing action as one enum constant, each carrying a title, a one-line summary, the
 * media kind it accepts, a short effect word and whether it works on a chosen time range. Derived
 * properties sort the constants into groups: tools that produce no file, tools that take several
 * inputs, and tools flagged as needing audio. All of these are computed from the constant itself.
 * Adding a tool therefore means adding an entry and, where it belongs, listing it in the matching
 * property.
 */
package com.zendaza.nativeapp

/**
 * The ranged flag defaults to false, and only VIDEO, AUDIO, RINGTONE, WMA and VIDEO_GIF set it
 * true. The effect word is not unique: trimmed, converted, joined, compressed, speed, cropped,
 * watermarked, resized and preview each appear on more than one entry, so it cannot identify a
 * tool on its own.
 */
enum class Tool(
    val title: String,
    val summary: String,
    val kind: MediaKind,
    val effect: String,
    val ranged: Boolean = false
) {
    /**
     * Entry order fixes each constant's ordinal and the order returned by values(), so reordering
     * or inserting entries here shifts both.
     */
    COMPRESS("Make a video smaller", "Reduce size with a resolution and bitrate preset.", MediaKind.VIDEO, "compressed"),
    VIDEO("Cut a video", "Keep one part of a video.", MediaKind.VIDEO, "trimmed", true),
    SPLIT("Split a video into parts", "Pick your own clips or save equal-length parts.", MediaKind.VIDEO, "part"),
    JOIN("Join videos", "Combine videos of the same dimensions in your chosen order.", MediaKind.VIDEO, "joined"),
    CONVERT("Change video format", "Export compatible files as H.264 MP4.", MediaKind.VIDEO, "converted"),
    VIDEO_SIZE("Change video size", "Resize a video while keeping its proportions.", MediaKind.VIDEO, "resized"),
    VIDEO_CROP("Crop a video", "Keep the center of the video in a new shape.", MediaKind.VIDEO, "cropped"),
    VIDEO_ROTATE("Turn or mirror a video", "Rotate or mirror the picture.", MediaKind.VIDEO, "rotated"),
    VIDEO_SPEED("Speed up or slow down a video", "Adjust playback speed with sound.", MediaKind.VIDEO, "speed"),
    VIDEO_MUTE("Remove sound from a video", "Save a silent copy.", MediaKind.VIDEO, "muted"),
    VIDEO_FPS("Reduce video frame rate", "Choose a lower frame rate for a video.", MediaKind.VIDEO, "frames"),
    REPLACE_AUDIO("Put new sound on a video", "Replace the original sound with an audio file.", MediaKind.VIDEO, "new-sound"),
    VIDEO_MARK("Add text to a video", "Put your name or a short message on a video.", MediaKind.VIDEO, "watermarked"),
    VIDEO_FRAME("Save a still from a video", "Choose a moment and save it as a PNG.", MediaKind.VIDEO, "frame"),
    EXTRACT_AUDIO("Take the sound from a video", "Save only the sound as M4A.", MediaKind.VIDEO, "audio"),
    AUDIO("Cut audio", "Keep one part of a sound file.", MediaKind.AUDIO, "trimmed", true),
    AUDIO_JOIN("Join audio", "Combine sound files in your chosen order.", MediaKind.AUDIO, "joined"),
    AUDIO_COMPRESS("Make audio smaller", "Save a more compact M4A copy.", MediaKind.AUDIO, "compressed"),
    AUDIO_CONVERT("Change audio format", "Export compatible sound as M4A.", MediaKind.AUDIO, "converted"),
    AUDIO_SPEED("Change voice or speed of audio", "Adjust pitch and tempo separately.", MediaKind.AUDIO, "adjusted"),
    RINGTONE("Make a phone ringtone", "Keep up to 30 seconds as an M4A ringtone file.", MediaKind.AUDIO, "ringtone", true),
    AUDIO_VOLUME("Make audio louder or quieter", "Change sound level in decibels.", MediaKind.AUDIO, "volume"),
    AUDIO_FADE("Soften the ends of audio", "Fade sound in and out.", MediaKind.AUDIO, "faded"),
    AUDIO_QUIET("Shorten quiet gaps", "Remove long silences and save the shorter audio as WAV.", MediaKind.AUDIO, "shorter"),
    AUDIO_PEAK("Normalize audio peaks", "Set the loudest sample to your chosen level.", MediaKind.AUDIO, "normalized"),
    /**
     * Its AUDIO kind makes needsAudio, and with it isAudioOutput, true, and hasOutput stays true
     * for it.
     */
    AUDIO_RECORD("Record your voice", "Record from the microphone and save an audio file.", MediaKind.AUDIO, "recording"),
    AUDIO_WAV("Audio to WAV", "Make an uncompressed WAV copy for editing.", MediaKind.AUDIO, "converted"),
    WMA("Open and cut WMA", "Trim an unprotected WMA file and save the selected sound as M4A.", MediaKind.AUDIO, "trimmed", true),
    WAVEFORM("Picture of your sound", "Save the sound waveform as a picture.", MediaKind.AUDIO, "waveform"),
    /**
     * Ranged like the cut tools, but its VIDEO kind keeps needsAudio false.
     */
    VIDEO_GIF("Make a GIF", "Turn a short part of a video into a silent animation.", MediaKind.VIDEO, "animated", true),
    GIF_VIDEO("Turn a GIF into a video", "Make a silent MP4 from an animated GIF.", MediaKind.GIF, "converted"),
    GIF_SPEED("Change GIF speed", "Make an animated GIF faster or slower.", MediaKind.GIF, "speed"),
    IMAGE("Change picture size", "Resize a picture while keeping its proportions.", MediaKind.IMAGE, "resized"),
    IMAGE_CONVERT("Change picture type", "Save a picture as JPG, PNG or WebP.", MediaKind.IMAGE, "converted"),
    IMAGE_CROP("Crop a picture", "Keep the center of a picture in a new shape.", MediaKind.IMAGE, "cropped"),
    IMAGE_MARK("Add text to a picture", "Put your name or a short message on a picture.", MediaKind.IMAGE, "watermarked"),
    CAROUSEL("Split a picture for a carousel", "Cut a wide picture into evenly sized slides.", MediaKind.IMAGE, "slide"),
    PROFILE_RING("Make a profile picture with a ring", "Fit a picture in a circle and add a colored ring.", MediaKind.IMAGE, "profile"),
    SONG_CARD("Make a song card", "Put a song and artist name below cover art.", MediaKind.IMAGE, "song"),
    POSTER("Make a story poster", "Add a headline to a vertical picture.", MediaKind.IMAGE, "poster"),
    /**
     * SAFE_ZONE, THUMBNAIL and PREVIEW share the effect word preview and are the only three
     * entries for which hasOutput is false.
     */
    SAFE_ZONE("Check safe areas", "Preview where controls and captions may overlap.", MediaKind.IMAGE, "preview"),
    THUMBNAIL("Try a thumbnail", "Preview a picture at several sizes.", MediaKind.IMAGE, "preview"),
    PREVIEW("Play a file", "Play a video or sound file from this device.", MediaKind.PLAY, "preview"),
    /**
     * REACTION shares the PLAY kind with PREVIEW but is not excluded by hasOutput, so it counts as
     * producing a file.
     */
    REACTION("Reaction Studio", "Record or add a reaction alongside a video.", MediaKind.PLAY, "reaction"),
    CAPTION_EDIT("Fix caption words", "Correct text in a caption file.", MediaKind.CAPTION, "edited"),
    CAPTION_SYNC("Fix caption timing", "Shift captions earlier or later.", MediaKind.CAPTION, "synced"),
    CAPTION_CONVERT("Change caption file type", "Convert between SRT, VTT and plain text.", MediaKind.CAPTION, "converted");

    /**
     * A new tool that writes nothing would need adding to this set, or it will report an output.
     */
    val hasOutput get() = this !in setOf(PREVIEW, SAFE_ZONE, THUMBNAIL)
    /**
     * Every other tool, including all caption and picture tools, is treated as single-input by
     * this flag.
     */
    val multiInput get() = this == JOIN || this == AUDIO_JOIN
    /**
     * EXTRACT_AUDIO is the only VIDEO-kind tool included; for example, VIDEO_MUTE and
     * REPLACE_AUDIO are false.
     */
    val needsAudio get() = kind == MediaKind.AUDIO || this == EXTRACT_AUDIO
    /**
     * Returns exactly needsAudio, so the two can never disagree, and changing needsAudio changes
     * this too.
     */
    fun isAudioOutput() = needsAudio
}

// Two helpers: a video bitrate estimate and a split part count.
internal fun estimatedVideoBitrate(source: Source, options: Options): Int {
    // Estimate bitrate from file size and duration while keeping the selected preset as the upper bound
    val sourceBitsPerSecond = source.file.length() * 8000 / source.durationMs.coerceAtLeast(1)
    val factor = when (options.bitrate) { 1_200_000 -> .40f; 2_500_000 -> .65f; else -> .85f }
    // Example: 10,000,000 bytes over 100,000 ms is 800,000 bps; preset 1,200,000 scales it by .40
    // to 320,000.
    return minOf(options.bitrate, (sourceBitsPerSecond * factor).toInt().coerceAtLeast(100_000))
}

internal fun splitPartCount(durationMs: Long, intervalMs: Long): Int {
    // A final remainder under 100 ms joins the previous part instead of forming its own part
    val parts = ((durationMs - 1) / intervalMs + 1).toInt()
    val remainder = durationMs % intervalMs
    // Example: 10,050 ms in 5,000 ms pieces gives 3, remainder 50, so 2.
    return if (parts > 1 && remainder in 1..99) parts - 1 else parts
}
