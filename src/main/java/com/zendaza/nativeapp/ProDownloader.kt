/*
 * Turns a pasted HTTPS link into a reviewable list of download qualities, then downloads, verifies
 * and publishes the chosen one. inspect first tries a plain mp4 or webm file with a HEAD request,
 * then ProPublicPlayer, then the ProRuntime extractor's JSON. The player and extractor paths build
 * their quality list with availableQualities, while a direct link gets a single quality for the
 * original file. download re-inspects a stale or refreshed review, matches the earlier choice
 * against the fresh list, and works inside a temporary cache directory that is removed when the
 * call ends. Blocking work runs under runInterruptible, so coroutine cancellation interrupts the
 * thread, and checkActive turns that into InterruptedException between steps.
 */
package com.zendaza.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Holds one ProRuntime built from the same context, and every extractor call in inspectExtracted
 * and download goes through it.
 */
internal class ProDownloader(private val context: Context) {
    private val engine = ProRuntime(context)

    // Direct file links first, then the public player, then the extractor.
    suspend fun inspect(input: String): ProReview {
        // parsePublicLink throws before any network work when the input is not an HTTPS link with
        // a host.
        val url = parsePublicLink(input)
        // A null from inspectDirect means the link is not a reachable mp4 or webm file, so control
        // moves on to the player step.
        runInterruptible(Dispatchers.IO) { inspectDirect(url) }?.let { return@inspect it }
        runInterruptible(Dispatchers.IO) {
            try {
                ProPublicPlayer.inspect(url)?.let { return@runInterruptible review(url, it) }
            } catch (error: ProPublicPlayer.ProtectedPlayback) {
                throw error
            } catch (cancellation: InterruptedException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
        }?.let { return it }
        // withTimeout cancels the extractor call after 35 seconds; runInterruptible turns that
        // into a thread interrupt, and the caller sees TimeoutCancellationException.
        return withTimeout(35_000) { inspectExtracted(url) }
    }

    /**
     * Asks the engine for one JSON description of the video without downloading media, adding a
     * short socket timeout and a single extractor retry on top of the base options.
     */
    private suspend fun inspectExtracted(url: String): ProReview = runInterruptible(Dispatchers.IO) {
        val request = request(url).apply {
            addOption("--socket-timeout", 8)
            addOption("--extractor-retries", 1)
            addOption("--dump-single-json")
            addOption("--skip-download")
        }
        // JSONObject throws JSONException if the engine output is not a JSON object, and that
        // propagates out of inspect.
        review(url, JSONObject(engine.execute(request)))
    }

    private fun review(url: String, info: JSONObject): ProReview {
        // Live streams and DRM-marked sources are refused here, so no ProReview is built for them.
        if (info.optBoolean("is_live") || info.optBoolean("has_drm")) {
            throw IllegalArgumentException("Choose a finished public video.")
        }
        val title = info.optString("title").trim().ifBlank { "ZendaZa video" }
        // A missing, zero, negative, NaN or infinite duration becomes 0.0, which later makes
        // bitrate-based size estimates 0.
        val duration = info.optDouble("duration", 0.0).takeIf { it > 0 && it.isFinite() } ?: 0.0
        // download compares identity to make sure a refreshed inspection still describes the same
        // video; with no id field the URL is used.
        val identity = info.optString("extractor_key") + ":" + info.optString("id", url)
        // Only HTTPS thumbnails are kept, and anything else becomes null.
        val thumbnail = info.optString("thumbnail").takeIf { it.startsWith("https://") }
        // updatedAt uses elapsedRealtime, the same clock download reads to judge whether the
        // review is older than two minutes.
        return ProReview(url, title, identity, duration, thumbnail, availableQualities(info, duration), SystemClock.elapsedRealtime(), info)
    }

    private fun inspectDirect(url: String): ProReview? {
        // Only a last path segment ending in .mp4 or .webm, in any case, is tried as a direct
        // file: /clips/a.MP4 gives mp4, while a name with no dot gives an empty extension and
        // returns null.
        val name = URI(url).path.substringAfterLast('/')
        val extension = name.substringAfterLast('.', "").lowercase()
        if (extension !in setOf("mp4", "webm")) return null
        val size = try {
            // The HEAD request must answer 200 with a video or octet-stream type; a redirect or
            // any other code returns null, and an unknown length of -1 is stored as 0.
            directConnection(url, "HEAD") { connection ->
                if (connection.responseCode == HttpURLConnection.HTTP_OK && connection.isVideoType()) {
                    connection.contentLengthLong.coerceAtLeast(0)
                } else null
            } ?: return null
        } catch (_: IOException) {
            return null
        }
        // videoId is the extension itself, and a size of 0 stands for a length the server did not
        // report.
        val quality = ProQuality(
            videoId = extension,
            audioId = null,
            expectedHeight = 0,
            extension = extension,
            mime = "video/$extension",
            label = "Original file · ${extension.uppercase()}",
            exactTransferBytes = size,
            approximateBytes = size,
            audioOnly = false,
            separate = size > 0,
        )
        // The zendaza_direct flag in info is what download checks to take the plain HTTPS transfer
        // instead of the engine.
        return ProReview(
            url = url,
            title = name.substringBeforeLast('.').ifBlank { "ZendaZa video" },
            identity = "direct:$url",
            duration = 0.0,
            thumbnail = null,
            qualities = listOf(quality),
            updatedAt = SystemClock.elapsedRealtime(),
            info = JSONObject().put("zendaza_direct", true),
        )
    }

    /**
     * Opens an HTTPS connection with redirects off and short timeouts, runs block while it is
     * open, and disconnects afterwards, also when block throws. The cast throws ClassCastException
     * for a non-HTTPS address.
     */
    private fun <T> directConnection(
        address: String,
        method: String,
        block: (HttpsURLConnection) -> T,
    ): T {
        val connection = URI(address).toURL().openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            // Asking for identity encoding keeps Content-Length equal to the bytes read, which
            // transferDirect compares against the copied count.
            connection.setRequestProperty("Accept-Encoding", "identity")
            return block(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpsURLConnection.isVideoType(): Boolean {
        // Parameters after a semicolon are cut off first, so video/mp4; codecs=avc1 counts as
        // video; a missing header gives an empty string and false.
        val type = contentType?.substringBefore(';').orEmpty()
        return type.startsWith("video/") || type == "application/octet-stream"
    }

    /**
     * Streams the GET body to output in 64 KiB chunks, reporting a fraction at most every 350 ms
     * when the length is known.
     */
    private fun transferDirect(address: String, output: File, progress: (String, Float?) -> Unit) {
        directConnection(address, "GET") { connection ->
            if (connection.responseCode != HttpURLConnection.HTTP_OK || !connection.isVideoType()) {
                throw IllegalArgumentException("The direct link did not return a video.")
            }
            val total = connection.contentLengthLong
            val space = requireNotNull(output.parentFile).usableSpace
            // Refuses when the declared size is at least half the usable space: with 1,000 MB
            // free, 500 MB is refused and 499 MB is allowed. An unknown length skips the check.
            if (total > 0 && total >= space / 2) {
                throw IllegalArgumentException("Free some space on this device to download the video.")
            }
            connection.inputStream.use { input ->
                FileOutputStream(output).use { file ->
                    val buffer = ByteArray(65_536)
                    var copied = 0L
                    var reported = 0L
                    while (true) {
                        // Checked before every read, so cancellation stops the copy within one
                        // chunk.
                        checkActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        file.write(buffer, 0, read)
                        copied += read
                        val now = SystemClock.elapsedRealtime()
                        // reported starts at 0, so the first chunk always reports, and later
                        // updates are at least 350 ms apart.
                        if (total > 0 && now - reported >= 350) {
                            reported = now
                            // Capped at 0.99, so 9,900 of 10,000 bytes and 10,000 of 10,000 both
                            // show 0.99 until verification and saving finish.
                            progress("Downloading", (copied.toFloat() / total).coerceIn(0f, 0.99f))
                        }
                    }
                    // An empty body fails; with a known length a short or long body fails too,
                    // while an unknown length accepts any non-zero count.
                    if (copied <= 0 || total > 0 && copied != total) {
                        throw IllegalArgumentException("The video transfer ended before it finished.")
                    }
                }
            }
        }
    }

    /**
     * Fetches a small HTTPS image and decodes a downsampled Bitmap, returning null for a
     * non-HTTPS, host-less or user-info URI, a non-200 reply, a non-image type, a body over 2 MiB
     * or undecodable data.
     */
    suspend fun thumbnail(address: String): Bitmap? = runInterruptible(Dispatchers.IO) {
        val uri = URI(address)
        if (uri.scheme != "https" || uri.host == null || uri.userInfo != null) return@runInterruptible null
        val connection = uri.toURL().openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runInterruptible null
            val type = connection.contentType
            if (type == null || !type.startsWith("image/")) return@runInterruptible null
            // contentLength is -1 when unknown, which passes this check; the read loop below
            // applies the same 2 MiB cap to the bytes actually received.
            if (connection.contentLength > 2 * 1024 * 1024) return@runInterruptible null
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    // Gives up as soon as the next chunk would pass 2,097,152 bytes.
                    if (output.size() + read > 2 * 1024 * 1024) return@runInterruptible null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // The first pass reads only the dimensions, without allocating pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) return@runInterruptible null
            // Picks the largest power of two not above the longest side divided by 480: 1920 by
            // 1080 gives 4 and decodes near 480 by 270, 3000 px gives 6 rounded down to 4, and
            // anything under 960 px gives 1.
            options.inSampleSize = Integer.highestOneBit((maxOf(options.outWidth, options.outHeight) / 480).coerceAtLeast(1))
            options.inJustDecodeBounds = false
            // decodeByteArray returns null when the data cannot be decoded, and that null becomes
            // the result.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Downloads the chosen quality and returns the published Saved entry; beforeRelease is handed
     * to LocalMedia.publish unchanged.
     */
    suspend fun download(
        review: ProReview,
        quality: ProQuality,
        refresh: Boolean,
        beforeRelease: ((Saved, Long) -> Unit)? = null,
        progress: (String, Float?) -> Unit,
    ): Saved {
        // A forced refresh or a review at least two minutes old (120,000 ms of elapsedRealtime) is
        // inspected again, since the download uses the stream data held in info.
        val active = if (
            refresh ||
            SystemClock.elapsedRealtime() - review.updatedAt >= TimeUnit.MINUTES.toMillis(2)
        ) {
            progress("Checking the selected quality", null)
            inspect(review.url)
        } else review
        // The old choice is matched field by field against the fresh list, and only while the
        // fresh identity equals the old one; a changed video or a vanished quality throws
        // IOException.
        val selected = active.qualities.firstOrNull { active.identity == review.identity &&
            it.selector == quality.selector &&
            it.expectedHeight == quality.expectedHeight &&
            it.expectedShortEdge == quality.expectedShortEdge &&
            it.extension == quality.extension &&
            it.audioOnly == quality.audioOnly
        } ?: throw IOException("The selected quality is no longer available. Check the link to choose again.")
        return runInterruptible(Dispatchers.IO) {
            // Each call gets its own pro-transfer- directory in the cache, and the finally block
            // deletes it after publishing returns or any step throws.
            val temp = Files.createTempDirectory(context.cacheDir.toPath(), "pro-transfer-").toFile()
            try {
                if (active.info.optBoolean("zendaza_direct")) {
                    progress("Downloading", null)
                    val output = File(temp, "media.${selected.extension}")
                    transferDirect(active.url, output, progress)
                    return@runInterruptible publishVerified(
                        output, active, selected, temp, beforeRelease, progress
                    )
                }
                ProPublicPlayer.validateStreams(active.info, selected)
                val infoFile = File(temp, "source.info.json")
                // For the ZoomClips extractor the URL is extracted again; for all others the held
                // info is written to source.info.json and loaded with --load-info-json instead of
                // passing the URL.
                val request = (if (active.info.optString("extractor_key") == "ZoomClips") {
                    request(active.url)
                } else {
                    infoFile.writeText(active.info.toString())
                    request().apply { addOption("--load-info-json", infoFile.absolutePath) }
                }).apply {
                    addOption("--newline")
                    addOption("--no-mtime")
                    addOption("--abort-on-unavailable-fragments")
                    addOption("--concurrent-fragments", 3)
                    // -f takes the quality's selector, the same value availableQualities
                    // de-duplicates on.
                    addOption("-f", selected.selector)
                    if (!selected.audioOnly) {
                        addOption("--merge-output-format", selected.extension)
                    }
                    // The output template leaves the extension to the engine, and ProMedia.prepare
                    // receives temp plus the expected extension to work from.
                    addOption("-o", File(temp, "media.%(ext)s").absolutePath)
                }
                var reported = 0L
                progress("Downloading", null)
                // The callback value is read as a percentage: 45.0 reports 0.45, anything above 99
                // is held at 0.99, and updates are throttled to one per 350 ms.
                engine.execute(request) { value ->
                    val now = SystemClock.elapsedRealtime()
                    if (now - reported >= 350) {
                        reported = now
                        progress(
                            if (selected.separate) "Downloading current track" else "Downloading",
                            value.coerceIn(0f, 99f) / 100f,
                        )
                    }
                }
                if (selected.separate) progress("Joining picture and sound", null)
                // Passing checkActive lets ProMedia.prepare stop on cancellation with the same
                // InterruptedException.
                val output = ProMedia.prepare(temp, selected.extension, selected.audioOnly, ::checkActive)
                publishVerified(output, active, selected, temp, beforeRelease, progress)
            } finally {
                temp.deleteRecursively()
            }
        }
    }

    /**
     * Verifies output against the quality and the review duration, then publishes it under a
     * sanitized title, checking for cancellation before each of the two steps.
     */
    private fun publishVerified(
        output: File,
        review: ProReview,
        selected: ProQuality,
        directory: File,
        beforeRelease: ((Saved, Long) -> Unit)?,
        progress: (String, Float?) -> Unit,
    ): Saved {
        checkActive()
        progress("Checking media", null)
        ProMedia.verify(output, selected, review.duration)
        checkActive()
        progress("Saving to Downloads", null)
        // The extension always comes from the quality, so a title such as a.b is saved as a.b.mp4.
        val name = cleanTitle(review.title) + "." + selected.extension
        return LocalMedia(context, directory).publish(
            Prepared(output, name, selected.mime),
            beforeRelease,
        )
    }

    /**
     * Builds a ProRequest with the shared base options: config files and plugin directories are
     * ignored and only the first playlist item is taken. It is called with no target for the
     * --load-info-json path and with the URL otherwise.
     */
    private fun request(vararg targets: String) = ProRequest(targets.toList()).apply {
        addOption("--ignore-config")
        addOption("--no-plugin-dirs")
        addOption("--no-playlist")
        addOption("--playlist-items", 1)
        addOption("--no-colors")
        addOption("--fixup", "never")
        addOption("--socket-timeout", 20)
        addOption("--retries", 3)
        addOption("--fragment-retries", 3)
    }

    companion object {
        /**
         * Trims the input and returns it unchanged if it parses as a URI with scheme https in any
         * case, a host and no user info. A parse failure leaves uri null, whose scheme check
         * fails, so garbage and http links end in the same IllegalArgumentException.
         */
        fun parsePublicLink(input: String): String {
            val value = input.trim()
            val uri = runCatching { URI(value) }.getOrNull()
            if (!uri?.scheme.equals("https", ignoreCase = true) || uri?.host == null ||
                uri.userInfo != null
            ) {
                throw IllegalArgumentException("Paste a public HTTPS video or audio link.")
            }
            return value
        }
        /**
         * Replaces control characters, slash, backslash, colon, asterisk, question mark, double
         * quote, angle brackets and vertical bar with underscores, then keeps whole code points
         * while the UTF-8 byte count stays at or below 235.
         */
        fun cleanTitle(raw: String): String {
            val safe = raw.replace(Regex("[\\p{Cntrl}/\\\\:*?\"<>|]"), "_").trim()
            var bytes = 0
            val clipped = buildString {
                for (scalar in safe.codePoints().toArray()) {
                    val next = String(Character.toChars(scalar))
                    // Kotlin's toByteArray uses UTF-8, so 100 three-byte characters total 300
                    // bytes, and clipping keeps the first 78 (234 bytes) because the 79th would
                    // reach 237.
                    bytes += next.toByteArray().size
                    if (bytes > 235) break
                    append(next)
                }
            }.trimEnd()
            // A title that is empty after trimming gets a fixed fallback name.
            return clipped.ifBlank { "ZendaZa video" }
        }

        /**
         * runInterruptible interrupts the thread on coroutine cancellation; isInterrupted leaves
         * the flag set, so later checks and blocking calls see it too.
         */
        private fun checkActive() {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Download cancelled.")
            }
        }

        /**
         * A format_id outside this 1 to 120 character set drops the whole stream in
         * availableQualities.
         */
        private val formatId = Regex("[a-zA-Z0-9._-]{1,120}")
        /**
         * Audio-only qualities are offered only for these extractor keys, and only when no video
         * quality survived.
         */
        private val audioSources = setOf("soundcloud", "bandcamp", "audiomack")
        /**
         * For these extractors an mp4 delivered as m3u8_native still counts as continuous.
         */
        private val singlePlaylistSources = setOf("kickclip", "zoomclips", "odnoklassniki")
        /**
         * Captures the number from ids such as h264_540p_, and that number is used as the short
         * edge instead of the height.
         */
        private val tikTokShortEdge = Regex("^(?:h264|h265|bytevc1|av1)_([0-9]{2,4})p_")
        /**
         * Matches a whole id such as V_720P and captures 720.
         */
        private val pinterestShortEdge = Regex("^V_([0-9]{2,4})P$")
        /**
         * Audio streams whose extension is not listed here are dropped.
         */
        private val audioMimes = mapOf(
            "mp3" to "audio/mpeg",
            "m4a" to "audio/mp4",
            "aac" to "audio/aac",
            "wav" to "audio/wav",
            "flac" to "audio/flac",
            "opus" to "audio/ogg",
            "ogg" to "audio/ogg",
        )

        /**
         * Turns the formats array, or info itself when there is none, into ProQuality choices:
         * video-only streams paired with the best matching audio, muxed streams as they are, and
         * for listed audio sources plain audio when no video remains. Results are sorted by short
         * edge or height, largest first, and an empty result throws.
         */
        internal fun availableQualities(info: JSONObject, duration: Double): List<ProQuality> {
            val extractor = info.optString("extractor_key").lowercase()
            val formats = info.optJSONArray("formats")
            // Streams with DRM, a non-HTTPS URL or an out-of-pattern format_id are dropped before
            // any pairing.
            val streams = (0 until (formats?.length() ?: 0)).mapNotNull { formats?.optJSONObject(it) }
                .ifEmpty { listOf(info) }
                .filter { stream ->
                    !stream.optBoolean("has_drm") &&
                        stream.optString("url").startsWith("https://") &&
                        formatId.matches(stream.optString("format_id"))
                }
            // Audio candidates have no video codec and a known audio codec.
            val audio = streams.filter { it.codec("vcodec") == "none" && it.codec("acodec") !in setOf("", "none") }
            val options = streams.mapNotNull { stream ->
                val video = stream.codec("vcodec")
                val sound = stream.codec("acodec")
                val extension = stream.optString("ext")
                // Only mp4 and webm video can become a quality.
                if (video == "none" || extension !in setOf("mp4", "webm")) return@mapNotNull null
                val height = stream.optInt("height")
                val width = stream.optInt("width")
                val streamId = stream.optString("format_id")
                // The short edge is read only for the tiktok and pinterest extractors, and an id
                // that does not match gives 0.
                val shortEdge = when (extractor) {
                    "tiktok" -> tikTokShortEdge.find(streamId)?.groupValues?.get(1)?.toIntOrNull()
                    "pinterest" -> pinterestShortEdge.find(streamId)?.groupValues?.get(1)?.toIntOrNull()
                    else -> null
                } ?: 0
                var rendition = stream.optString("zendaza_rendition")
                // A blank zendaza_rendition is filled from the odnoklassniki format ids and later
                // serves as the label when no size is known.
                if (rendition.isBlank()) rendition = if (extractor == "odnoklassniki") when (streamId) {
                    "mobile" -> "Mobile"
                    "lowest" -> "Very low"
                    "low" -> "Low"
                    "sd" -> "Standard"
                    else -> ""
                } else ""
                // For the generic extractor, extensionMatches is true when the stream URL's path
                // ends in the same extension, for example /v/clip.mp4 with ext mp4.
                val sourcePath = if (extractor == "generic") {
                    runCatching { URI(stream.optString("url")).path }.getOrNull()
                } else null
                val extensionMatches = sourcePath?.endsWith(".$extension", true) == true
                // continuousFormat is true for named extractors serving plain http or https, or
                // mp4 over m3u8_native from the single-playlist sources; either flag lets a stream
                // without a height through.
                val continuousFormat = extractor.isNotEmpty() && extractor != "generic" &&
                    (stream.optString("protocol") in setOf("http", "https") ||
                        extractor in singlePlaylistSources &&
                        extension == "mp4" &&
                        stream.optString("protocol") == "m3u8_native")
                if (sound == "none") {
                    // Rejects video-only streams with an unknown codec, VP in mp4, AV1 below
                    // Android 14 (API 34), or anything but VP in webm.
                    if (video.isEmpty() || extension == "mp4" && video.startsWith("vp") ||
                        video.startsWith("av01") && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                        extension == "webm" && !video.startsWith("vp")
                    ) return@mapNotNull null
                    // Pairs only audio that fits the container (m4a or mp4a for mp4, opus or
                    // vorbis for webm) and, when the stream names an audio_format_id, only that
                    // stream; the highest abr wins, with tbr when abr is absent.
                    val chosen = audio.filter {
                        (!stream.has("audio_format_id") || stream.optString("audio_format_id") == it.optString("format_id")) &&
                            if (extension == "mp4") {
                                it.optString("ext") == "m4a" || it.codec("acodec").startsWith("mp4a")
                            } else it.codec("acodec") in setOf("opus", "vorbis")
                    }.maxByOrNull { it.optDouble("abr", it.optDouble("tbr", 0.0)) } ?: return@mapNotNull null
                    if (height == 0 && !extensionMatches && !continuousFormat) return@mapNotNull null
                    val size = stream.optLong("filesize", 0).coerceAtLeast(0)
                    val soundSize = chosen.optLong("filesize", 0).coerceAtLeast(0)
                    // exact is set only when both parts report filesize, and one unknown part
                    // makes it 0.
                    val exact = if (size > 0 && soundSize > 0) size + soundSize else 0L
                    // Each part takes filesize, then filesize_approx, then tbr in kbit/s times 125
                    // bytes times duration: tbr 800 over 60 s gives 6,000,000 bytes. approximate
                    // stays 0 if any part is still 0.
                    val estimate = listOf(stream, chosen).map {
                        it.optLong("filesize", 0).takeIf { value -> value > 0 }
                            ?: it.optLong("filesize_approx", 0).takeIf { value -> value > 0 }
                            ?: (it.optDouble("tbr", 0.0) * 125 * duration).toLong().coerceAtLeast(0)
                    }
                    val approximate = if (estimate.all { it > 0 }) estimate.sum() else 0L
                    val fps = stream.optDouble("fps", 0.0).takeIf { it > 0 && it.isFinite() }?.toInt()
                    // width in 1..<height matches portrait sizes, so 720 by 1280 reads as 720 ×
                    // 1280, while 1920 by 1080 reads as 1080p.
                    val dimensions = when {
                        shortEdge > 0 -> "$shortEdge px short edge"
                        width in 1..<height -> "$width × $height"
                        height > 0 -> "${height}p"
                        rendition.isNotEmpty() -> rendition
                        else -> "Original quality"
                    }
                    val codecSuffix = if (video.isEmpty()) {
                        ""
                    } else " · " + video.substringBefore('.')
                    // With codec avc1.64001F at 30 fps the label reads 720 × 1280 · 30 fps · MP4 ·
                    // avc1 · sound joined on-device.
                    return@mapNotNull ProQuality(
                        videoId = streamId,
                        audioId = chosen.optString("format_id"),
                        expectedHeight = height,
                        extension = extension,
                        mime = "video/$extension",
                        label = "$dimensions${fps?.let { " · $it fps" } ?: ""} · ${extension.uppercase()}$codecSuffix · sound joined on-device",
                        exactTransferBytes = exact,
                        approximateBytes = approximate,
                        audioOnly = false,
                        expectedShortEdge = shortEdge,
                    )
                }
                // A muxed stream needs both codecs and a height, unless extensionMatches or
                // continuousFormat is true.
                if ((video.isEmpty() || sound.isEmpty() || height == 0) && !extensionMatches && !continuousFormat) return@mapNotNull null
                val size = stream.optLong("filesize", 0).coerceAtLeast(0)
                // Same size fallback as for paired streams, but exactTransferBytes keeps the raw
                // filesize, which is 0 when unreported.
                val estimate = size
                    .takeIf { it > 0 }
                    ?: stream.optLong("filesize_approx", 0).takeIf { it > 0 }
                    ?: (stream.optDouble("tbr", 0.0) * 125 * duration).toLong().coerceAtLeast(0)
                ProQuality(
                    videoId = streamId,
                    audioId = null,
                    expectedHeight = height,
                    extension = extension,
                    mime = "video/$extension",
                    label = when {
                        shortEdge > 0 -> "$shortEdge px short edge"
                        width in 1..<height -> "$width × $height"
                        height > 0 -> "${height}p"
                        rendition.isNotEmpty() -> rendition
                        else -> "Original quality"
                    } + (stream.optDouble("fps", 0.0).takeIf { it > 0 && it.isFinite() }?.let { " · ${it.toInt()} fps" } ?: "") +
                        " · ${extension.uppercase()}" +
                        if (video.isEmpty()) "" else " · ${video.substringBefore('.')}",
                    exactTransferBytes = size,
                    approximateBytes = estimate,
                    audioOnly = false,
                    expectedShortEdge = shortEdge,
                )
            }.let { items ->
                if (items.any { it.expectedHeight > 0 || it.expectedShortEdge > 0 }) {
                    // When at least one item has a height or short edge, unsized items are dropped
                    // except the four named odnoklassniki renditions.
                    items.filter { quality ->
                        quality.expectedHeight > 0 || quality.expectedShortEdge > 0 ||
                            extractor == "odnoklassniki" &&
                            quality.videoId in setOf("mobile", "lowest", "low", "sd")
                    }
                } else items
            }.sortedByDescending { it.expectedShortEdge.takeIf { edge -> edge > 0 } ?: it.expectedHeight }
            // Audio-only choices are built only when no video option remains and the extractor is
            // in audioSources.
            val audioOptions = if (options.isEmpty() && extractor in audioSources) {
                audio.mapNotNull { stream ->
                    val extension = stream.optString("ext")
                    val mime = audioMimes[extension] ?: return@mapNotNull null
                    val formatId = stream.optString("format_id").lowercase()
                    // Streams whose format id or format note mentions preview are skipped.
                    if ("preview" in formatId) return@mapNotNull null
                    val note = stream.optString("format_note").lowercase()
                    if ("preview" in note) return@mapNotNull null
                    val size = stream.optLong("filesize", 0).coerceAtLeast(0)
                    val estimate = size
                        .takeIf { it > 0 }
                        ?: stream.optLong("filesize_approx", 0).takeIf { it > 0 }
                        ?: (stream.optDouble("tbr", 0.0) * 125 * duration).toLong().coerceAtLeast(0)
                    // The bitrate label reads abr, then tbr, as whole kbps: abr 128 adds · 128
                    // kbps, and 0 adds nothing.
                    ProQuality(
                        videoId = stream.optString("format_id"),
                        audioId = null,
                        expectedHeight = 0,
                        extension = extension,
                        mime = mime,
                        label = "Audio · ${extension.uppercase()}" +
                            (stream.optInt("abr", stream.optInt("tbr")).takeIf { it > 0 }?.let { " · $it kbps" } ?: ""),
                        exactTransferBytes = size,
                        approximateBytes = estimate,
                        audioOnly = true,
                    )
                }
            } else emptyList()
            // distinctBy keeps the first quality for each selector, so the higher-sorted entry
            // wins over a later duplicate; an empty result throws.
            return (options + audioOptions).distinctBy { it.selector }
                .ifEmpty { throw IllegalArgumentException("This source did not provide a supported format with sound.") }
        }

        /**
         * isNull is true for a missing key and for JSON null, so an explicit null reads as an
         * empty string like a missing key.
         */
        private fun JSONObject.codec(name: String) = if (isNull(name)) "" else optString(name)
    }
}
