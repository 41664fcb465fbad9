/*
 * Turns a public https video or track page from one of several hosting sites into a JSON
 * description holding an extractor key, an id, a title, a duration, a thumbnail and a formats
 * array. inspect chooses a site handler from the host and path, and each handler fetches pages
 * through get. The handler then reads the media data from embedded JSON, JSON-LD scripts, tag
 * attributes or an HLS master playlist. Every stream URL passes a domain or exactHost check before
 * it becomes a format. hlsMaster splits a master playlist into video formats and shared audio
 * formats. After a quality is chosen, validateStreams refetches the chosen HLS playlists and
 * rejects encrypted or unfinished ones.
 */
package com.zendaza.nativeapp

import android.net.Uri
import android.text.Html
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ProPublicPlayer {
    /**
     * Used with matchEntire, so the path must consist only of the numeric id, optionally under
     * /video/; for example "/video/12345/" gives group 1 = "12345".
     */
    private val vimeoPath = Regex("""/(?:video/)?([0-9]+)/?""")
    /**
     * Group 1 is the community and group 2 the post id; one optional slug segment and a trailing
     * slash are allowed, as in "/r/pics/comments/abc12/some_title/".
     */
    private val redditPath = Regex("""/r/([a-zA-Z0-9_]+)/comments/([a-z0-9]+)(?:/[^/]*)?/?""")
    /**
     * Matches only the assignment prefix; the config object starts at the first character after
     * the match, where JSONTokener reads it.
     */
    private val vimeoPlayerConfig = Regex("""(?:window\.)?playerConfig\s*=\s*""")
    /**
     * Matches only the opening tag, whose attributes are then read one by one with attribute.
     */
    private val redditPlayer = Regex("""<shreddit-player\b[^>]*>""")
    private val redditTitle = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL,
    )
    private val hlsAttribute =
        Regex("")
    /**
     * A watch post id is exactly 24 lowercase hex characters.
     */
    private val dzenPost = Regex("""/video/watch/([a-f0-9]{24})/?""")
    /**
     * An embed id is 8 to 40 characters from letters, digits, '_' and '-'.
     */
    private val dzenEmbedPath = Regex("""/embed/([A-Za-z0-9_-]{8,40})/?""")
    /**
     * Captures the body of the script element whose id is video-microdata; the lazy group stops at
     * the first closing script tag.
     */
    private val dzenMetadata =
        Regex(
            """<script\b[^>]*\sid\s*=\s*["']video-microdata["'][^>]*>(.*?)</script\s*>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
    /**
     * The lookahead requires a '{' without consuming it, so the match ends just before the object
     * and JSONTokener can parse from the match end.
     */
    private val dzenParams = Regex(
        """\bvar\s+_params\s*=\s*\(\s*(?=\{)""",
    )
    /**
     * Checks that the path names a single track; it captures nothing, and the track id comes from
     * the page data instead.
     */
    private val bandcampPath = Regex("""/track/[a-zA-Z0-9._~-]+/?""")
    private val kwaiPath = Regex("""/@[a-zA-Z0-9._-]+/video/([0-9]+)/?""")
    /**
     * Group 1 holds the script tag's attributes and group 2 its body; callers keep only blocks
     * whose type is application/ld+json.
     */
    private val jsonLd = Regex(
        """<script\b([^>]*)>(.*?)</script>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val kwaiPlayer = Regex("""<a-video-player\b[^>]*>""")
    private val metaTag = Regex("""<meta\b[^>]*>""")
    private val threadsPath =
        Regex("")
    /**
     * Matches the opening div tag whose class attribute begins with the word OuterContainer;
     * threads uses these tags to locate the post block.
     */
    private val threadsBlock =
        Regex("""<div\b[^>]*class="OuterContainer\b[^"]*"[^>]*>""")
    private val links = Regex("")
    private val videoTag =
        Regex("""<video\b[^>]*>(.*?)</video>""", RegexOption.DOT_MATCHES_ALL)
    private val sourceTag = Regex("""<source\b[^>]*>""")
    private val rednotePath = Regex(
        """/(?:[a-z]{2}(?:-[a-zA-Z]{2})?/)?(?:explore|discovery/item)/([a-fA-F0-9]{24})/?""",
    )
    private val kuaishouPath = Regex("""/(?:short-video|fw/photo)/([a-zA-Z0-9]+)/?""")
    /**
     * Only the assignment prefix is matched; the state object is parsed from the character after
     * it.
     */
    private val kuaishouState = Regex("""\bwindow\.INIT_STATE\s*=\s*""")
    /**
     * Rumble embed ids begin with 'v'; this pattern serves embed paths directly and also checks
     * the embed URL returned by oEmbed.
     */
    private val rumbleEmbed = Regex("""/embed/(v[0-9a-z]+)/?""")
    private val rumbleWatch = Regex("")

    /**
     * Returns null when no handler accepts the address or the handler finds nothing. A malformed
     * address makes the URI constructor throw. Network and JSON errors inside handlers are not
     * caught here and reach the caller.
     */
    fun inspect(address: String): JSONObject? {
        val url = URI(address)
        val path = url.path ?: ""
        // Only plain https with the default port and no user info goes on; anything else returns
        // null before any request is made.
        if (url.scheme != "https" || url.userInfo != null || url.port != -1) return null
        val host = url.host?.lowercase(Locale.ROOT) ?: return null
        // The first three branches compare the host exactly against their sets. Every other host
        // goes through the else chain in order, and the first test that passes decides the
        // handler.
        val player = when (host) {
            in setOf("vimeo.com", "", "player.vimeo.com") ->
                vimeoPath.matchEntire(path)?.let { vimeo(it.groupValues[1], url) }
            in setOf("reddit.com", "", "old.reddit.com") ->
                redditPath.matchEntire(path)?.let {
                    // Group 1 is the community and group 2 the post id; both are used to build the
                    // embed URL.
                    reddit(it.groupValues[1], it.groupValues[2])
                }
            in setOf("dzen.ru", "") -> dzen(url)
            else -> if (domain(url.toString(), "bandcamp.com") &&
                bandcampPath.matches(path)) {
                // The page is refetched from host and path only, without query or fragment.
                // bandcamp then requires that same host and path in the page's canonical url.
                bandcamp(url, get("https://$host$path"))
            } else if (threadsHost(url)) {
                threadsPath.matchEntire(path)?.let {
                    val author = it.groupValues[1]
                    val id = it.groupValues[2]
                    val resource = "/@$author/post/$id"
                    threads(get("https://www.threads.com$resource/embed"), resource, author, id)
                }
            } else if (rednoteId(address) != null) {
                // rednoteId is recomputed on the same address and gives the same non-null id, so
                // requireNotNull holds.
                rednote(get(address), requireNotNull(rednoteId(address)))
            } else if (domain(address, "kuaishou.com") ||
                domain(address, "chenzhongtech.com") ||
                domain(address, "gifshow.com")) {
                kuaishouPath.matchEntire(path)?.let {
                    val id = it.groupValues[1]
                    // Whichever of the three hosts was given, the page is fetched from the
                    // fw/photo route on v.m.chenzhongtech.com.
                    kuaishou(get("https://v.m.chenzhongtech.com/fw/photo/$id"), id)
                }
            } else if (domain(address, "rumble.com")) {
                // rumble handles both embed and watch paths; other Rumble paths give null.
                rumble(path)
            } else {
                // In the last branch, only paths that match kwaiPath fully reach kwai, with group
                // 1 as the video id.
                kwaiPath.matchEntire(path)?.takeIf {
                    domain(url.toString(), "")
                }?.let { kwai(get("$path"), it.groupValues[1]) }
            }
        }
        // A null result from any handler passes through unchanged. A result gets the requested
        // address and the zendaza_public_player flag, which validateStreams checks before doing
        // anything.
        return player?.put("webpage_url", address)?.put("zendaza_public_player", true)
    }

    private fun vimeo(id: String, page: URI): JSONObject? {
        val resource = "https://player.vimeo.com/video/$id"
        // An optional value from the page's query is kept only if it passes the regex check;
        // otherwise query becomes empty.
        val hash = Uri.parse(page.toString()).getQueryParameter("")
            ?.takeIf { Regex("").matches(it) }
        val query = hash?.let { "" + it }.orEmpty()
        // The JSON config endpoint is tried first. Only an IOException from get leads to the page
        // fallback; a JSONException from a malformed body is not caught.
        val config = try {
            JSONObject(get("$resource/config$query"))
        } catch (e: IOException) {
            // The config endpoint failed, so read the config embedded in the player page.
            val html = get("$resource$query")
            val match = vimeoPlayerConfig.find(html) ?: return null
            // The tokenizer reads one value from just after the assignment; a value that is not an
            // object makes vimeo return null.
            JSONTokener(html.substring(match.range.last + 1)).nextValue() as? JSONObject
                ?: return null
        }
        return vimeoConfig(config, id)
    }

    /**
     * Progressive files are preferred as direct https formats. Only when none qualify does it fall
     * back to the HLS master of the default CDN. A config for another video id throws instead of
     * returning null, so the mismatch surfaces as an error.
     */
    internal fun vimeoConfig(config: JSONObject, id: String): JSONObject? {
        val video = config.getJSONObject("video")
        if (video.optString("") != id) {
            throw IllegalArgumentException("Vimeo returned a different video.")
        }
        val files = config.getJSONObject("request").getJSONObject("files")
        val item = item(
            "Vimeo",
            id,
            video.optString("title"),
            video.optDouble("duration", 0.0),
            video.optString("thumbnail_url"),
        )
        val progressive = files.optJSONArray("progressive")
        val formats = JSONArray()
        // A missing progressive array gives a length of 0, so the loop does not run.
        for (index in 0 until (progressive?.length() ?: 0)) {
            val format = progressive?.optJSONObject(index) ?: continue
            val url = format.optString("url")
            val height = format.optInt("height")
            // Entries without a positive height, or whose URL fails the domain check, are skipped.
            // The array index is part of the format id, so files of equal height keep distinct
            // ids.
            if (height > 0 && domain(url, "")) formats.put(
                videoFormat(
                    "vimeo-" + height + "" + index,
                    url,
                    height,
                    format.optInt("width"),
                    format.optDouble("fps", 0.0),
                ),
            )
        }
        // When at least one progressive file qualified, HLS is not consulted.
        if (formats.length() > 0) return item.put("formats", formats)
        val hls = files.optJSONObject("") ?: return null
        val cdns = hls.optJSONObject("")
        // default_cdn names a key inside the CDN object. A missing step anywhere gives an empty
        // string, which fails the domain check, so the method returns null.
        val master = cdns?.optJSONObject(hls.optString("default_cdn"))?.optString("url")
            .orEmpty()
        return if (domain(master, "")) item.put("formats", masterFormats(master, "")) else null
    }

    /**
     * Fetches the embed page and takes the first shreddit-player tag whose post-id equals the
     * requested id. If that tag's src is not on v.redd.it, the method returns null instead of
     * trying later tags. Formats come from the HLS master, limited to v.redd.it hosts.
     */
    private fun reddit(community: String, id: String): JSONObject? {
        val html = get(
            "https://embed.reddit.com/r/$community/comments/$id/?embed=true",
        )
        for (match in redditPlayer.findAll(html)) {
            if (attribute(match.value, "post-id") != "" + id) continue
            val source = attribute(match.value, "src")
            if (!domain(source, "v.redd.it")) return null
            val title = redditTitle.find(html)?.groupValues?.get(1)?.let(::decode).orEmpty()
            // A missing or unparseable packaged-media-json attribute makes the JSONObject
            // constructor throw; runCatching turns that into a duration of 0.0.
            val duration = runCatching {
                JSONObject(attribute(match.value, "packaged-media-json"))
                    .optJSONObject("")?.optDouble("duration", 0.0) ?: 0.0
            }.getOrDefault(0.0)
            return item("Reddit", id, title, duration, attribute(match.value, "poster"))
                .put("formats", masterFormats(source, "v.redd.it"))
        }
        return null
    }

    /**
     * Accepts two address forms. For a watch post, it reads the video-microdata JSON from the
     * watch page, checks that its url names the same post, and takes the embed id from embedUrl.
     * For a bare embed address, the id comes straight from the path and expectedPost stays null.
     */
    private fun dzen(page: URI): JSONObject? {
        val expectedPost = dzenPostId(page.toString())
        var embed = dzenEmbedId(page.toString())
        if (expectedPost != null) {
            val post = get("https://dzen.ru/video/watch/$expectedPost")
            val metadata = dzenMetadata.find(post)?.groupValues?.get(1) ?: return null
            // Microdata longer than 65,536 characters is refused before parsing.
            if (metadata.length > 65_536) return null
            val value = JSONObject(metadata)
            // The microdata must describe the requested post; otherwise the embed id it names is
            // not used.
            if (dzenPostId(value.optString("url")) != expectedPost) return null
            embed = dzenEmbedId(value.optString("embedUrl"))
        }
        // When neither form yields an embed id, the result is null and no embed page is fetched.
        return embed?.let { dzenEmbed(get("https://dzen.ru/embed/$it"), expectedPost, it) }
    }

    /**
     * Scans every _params assignment on the embed page and requires exactly one content block.
     * That block must carry the requested content_id, and when a post is expected, its video_url
     * must point at that post. Up to 30 streams are then sorted by rendition label, and only known
     * types on the exact host become formats.
     */
    internal fun dzenEmbed(
        page: String,
        expectedPost: String?,
        embed: String,
    ): JSONObject? {
        var content: JSONObject? = null
        var resourceId: String? = null
        for (match in dzenParams.findAll(page)) {
            // JSONTokener reads a single value starting just after the opening parenthesis and
            // ignores the rest of the page; a non-object value skips this match.
            val state = JSONTokener(page.substring(match.range.last + 1)).nextValue() as? JSONObject ?: continue
            val exportResponse = state.optJSONObject("")
                ?.optJSONObject("exportResponse") ?: continue
            val item = exportResponse.optJSONObject("content") ?: continue
            // The id returned later comes from the content's own video_url, not from the embed id.
            // A content block whose video_url is not a Dzen post URL ends the whole search with
            // null.
            resourceId = dzenPostId(item.optString("video_url")) ?: return null
            // Exactly one content block must describe the requested embed.
            if (content != null ||
                item.optString("content_id") != embed ||
                expectedPost != null && resourceId != expectedPost
            ) return null
            content = item
        }
        val value = content ?: return null
        val formats = JSONArray()
        val streams = value.optJSONArray("streams")
        // Maps a stream type to a rendition label. Types absent from the map give null at the
        // lookup below and are skipped.
        val renditions = mapOf(
            "high" to "High",
            "medium" to "Medium",
            "" to "",
            "lowest" to "",
            "tiny" to "Smallest",
        )
        fun label(item: JSONObject) = renditions[item.optString("type")].orEmpty()
        // Only the first 30 array entries are considered, and null entries are dropped by
        // continue. The sort is by label string, so "High" comes before "Medium", which comes
        // before "Smallest".
        val candidates = buildList {
            for (index in 0 until minOf(streams?.length() ?: 0, 30)) {
                add(streams?.optJSONObject(index) ?: continue)
            }
        }.sortedBy { label(it) }
        for (stream in candidates) {
            val type = stream.optString("type")
            val rendition = renditions[type] ?: continue
            val url = stream.optString("url")
            if (exactHost(url, "")) formats.put(
                videoFormat("dzen-$type", url)
                    .put("zendaza_rendition", rendition),
            )
        }
        // A block without any usable stream gives null rather than an item without formats.
        if (formats.length() == 0) return null
        return item(
            "DzenPublicPlayer",
            requireNotNull(resourceId),
            value.optString("title"),
            value.optDouble("duration", 0.0),
            value.optString("thumbnail"),
        ).put("formats", formats)
    }

    private fun dzenPostId(address: String) =
        if (exactHost(address, "dzen.ru") || exactHost(address, "")) {
            dzenPost.matchEntire(URI(address).rawPath ?: "")?.groupValues?.get(1)
        } else null

    private fun dzenEmbedId(address: String): String? {
        if (!exactHost(address, "dzen.ru")) return null
        val url = URI(address)
        // Any query or fragment disqualifies the address, so only a bare embed URL yields an id.
        if (url.rawQuery != null || url.rawFragment != null) return null
        return dzenEmbedPath.matchEntire(url.rawPath ?: "")?.groupValues?.get(1)
    }

    /**
     * Reads the data-tralbum JSON from the first matching attribute on the page. It rejects
     * private or subscriber-only items and any canonical url whose host or path differs from the
     * request. It then requires exactly one track whose id matches the current item, and a
     * bcbits.com stream with a positive duration. The result has one audio-only format with vcodec
     * "none".
     */
    internal fun bandcamp(requested: URI, page: String): JSONObject? {
        // A missing or blank attribute returns null without trying to parse JSON.
        val json = attribute(page, "data-tralbum").ifBlank { return null }
        val value = JSONObject(json)
        if (value.optBoolean("is_private_stream") ||
            value.optBoolean("tralbum_subscriber_only")) return null
        val canonical = value.optString("url")
        if (!domain(canonical, "bandcamp.com")) return null
        val canonicalUri = URI(canonical)
        if (requested.host != canonicalUri.host ||
            requested.path.trimEnd(*charArrayOf()) != canonicalUri.path.trimEnd(*charArrayOf())) return null
        val tracks = value.optJSONArray("trackinfo") ?: return null
        val track = tracks.optJSONObject(0) ?: return null
        val id = track.optString("track_id")
        // The first track is read before the length check, but the length check still rejects
        // pages with more than one track.
        if (tracks.length() != 1 || id.isBlank() || value.optString("item_type") != "track" ||
            id != value.optJSONObject("current")?.optString("")) return null
        val stream = track.optJSONObject("file")?.optString("").orEmpty()
        val duration = track.optDouble("duration", 0.0)
        if (!domain(stream, "bcbits.com") || duration <= 0) return null
        val format = JSONObject()
            .put("format_id", "")
            .put("url", stream)
            .put("", "")
            .put("protocol", "https")
            .put("vcodec", "none")
            .put("acodec", "")
            .put("", 128)
        return item("Bandcamp", id, track.optString("title"), duration, "")
            .put("formats", JSONArray().put(format))
    }

    /**
     * First tries JSON-LD VideoObject blocks: the canonical page must carry the same id and the
     * contentUrl must pass the host and path checks, and the first such block wins. Durations are
     * ISO-8601, so "PT1M5S" becomes 65.0, and a parse failure becomes 0.0. Without a match it
     * falls back to the a-video-player element.
     */
    internal fun kwai(page: String, id: String): JSONObject? {
        for (match in jsonLd.findAll(page)) {
            if (attribute(match.groupValues[1], "type") != "application/ld+json") continue
            val data = runCatching { JSONTokener(match.groupValues[2]).nextValue() }
                .getOrNull() as? JSONObject ?: continue
            if (data.optString("@type") != "VideoObject") continue
            val canonical = data.optJSONObject("mainEntityOfPage")?.optString("").orEmpty()
            if (!domain(canonical, "")) continue
            val canonicalId = kwaiPath.matchEntire(URI(canonical).path ?: "")
                ?.groupValues?.get(1)
            if (canonicalId != id) continue
            val stream = data.optString("contentUrl")
            if (!domain(stream, "") ||
                !URI(stream).path.endsWith("")) continue
            val duration = runCatching {
                Duration.parse(data.optString("duration")).seconds.toDouble()
            }.getOrDefault(0.0)
            val thumbnails = data.optJSONArray("thumbnailUrl")
            return item(
                "",
                id,
                data.optString("name"),
                duration,
                thumbnails?.optString(0) ?: data.optString("thumbnailUrl"),
            ).put("formats", JSONArray().put(videoFormat("original", stream)))
        }
        // Fall back to the player element when no structured data matches.
        for (match in kwaiPlayer.findAll(page)) {
            // In the fallback, the first player element with a matching photo-id decides the
            // result; a stream failing the checks returns null instead of trying later elements.
            if (attribute(match.value, "photo-id") != id) continue
            val stream = attribute(match.value, "src")
            if (!domain(stream, "") ||
                !URI(stream).path.endsWith("")) return null
            // The title is the content of the first meta tag whose property is og:title, or empty.
            val title = metaTag.findAll(page)
                .firstOrNull { attribute(it.value, "property") == "og:title" }
                ?.let { attribute(it.value, "content") }.orEmpty()
            return item("", id, title, 0.0, attribute(match.value, "poster"))
                .put("formats", JSONArray().put(videoFormat("original", stream)))
        }
        return null
    }

    /**
     * Hosts are compared exactly against the listed names, so other subdomains do not count.
     */
    private fun threadsHost(url: URI) = setOf(
        "", "threads.com", "www.threads.net", "threads.net").any {
        exactHost(url.toString(), it)
    }

    /**
     * Checks in order that some link on the page points to the same post on a Threads host.
     * Exactly one OuterContainerFull block must exist, and it must be the last OuterContainer.
     * After it, the first HeaderLink must point to the author's profile, and there must be exactly
     * one video element whose first source passes the checks. Failing any of these gives null.
     */
    internal fun threads(
        page: String,
        path: String,
        author: String,
        id: String,
    ): JSONObject? {
        val linksToPost = links.findAll(page).mapNotNull {
            // hrefs that do not parse as URIs are dropped instead of failing the whole check.
            runCatching { URI(attribute(it.value, "href")) }.getOrNull()
        }.any {
            threadsHost(it) && it.path.trimEnd(*charArrayOf()) == path
        }
        if (!linksToPost) return null
        val containers = threadsBlock.findAll(page).toList()
        val content = containers.filter {
            "OuterContainerFull" in Regex("").split(attribute(it.value, "class"))
        }.singleOrNull() ?: return null
        // Requiring the last container keeps the later searches in afterHeader inside this post.
        if (content != containers.last()) return null
        val afterHeader = page.substring(content.range.last + 1)
        val headerLink = links.findAll(afterHeader).firstOrNull {
            attribute(it.value, "class") == "HeaderLink"
        } ?: return null
        val header = runCatching { URI(attribute(headerLink.value, "href")) }.getOrNull()
        if (header == null || !threadsHost(header) ||
            !header.path.trimEnd(*charArrayOf()).equals("/@$author", true)) return null
        // More than one video element after the header makes the post ambiguous, and null is
        // returned.
        val video = videoTag.findAll(afterHeader).singleOrNull() ?: return null
        val inner = video.groupValues[1]
        val source = sourceTag.find(inner)?.let { attribute(it.value, "src") }.orEmpty()
        if (!domain(source, "") ||
            !URI(source).path.endsWith("")) return null
        // The post text sits between the body container tag and the media container.
        val bodyStart = afterHeader.indexOf("class=\"BodyTextContainer\"")
        val bodyEnd =
            afterHeader.indexOf("class=\"SoloMediaContainer", bodyStart.coerceAtLeast(0))
        var title = if (bodyStart >= 0 && bodyEnd > bodyStart) {
            // The first '>' after the marker closes the body's opening tag; the text runs from
            // there to the media marker, its tags are replaced by spaces and it is HTML-decoded.
            val tag = afterHeader.indexOf('>', bodyStart)
            if (tag in bodyStart until bodyEnd) {
                decode(
                    afterHeader.substring(tag + 1, bodyEnd).replace(Regex(""), " "),
                )
            } else ""
        } else ""
        if (title.isBlank()) {
            // A post without body text still gets a title naming its author, for example "Threads
            // post by @alice".
            title = "Threads post by @$author"
        }
        return item("Threads", id, title, 0.0, "")
            .put("formats", JSONArray().put(videoFormat("original", source)))
    }

    /**
     * Lowercasing makes the comparison in rednote case-insensitive for hex ids written in either
     * case.
     */
    private fun rednoteId(address: String) =
        if (domain(address, "rednote.com") || domain(address, "")) {
            rednotePath.matchEntire(URI(address).path ?: "")?.groupValues?.get(1)
                ?.lowercase(Locale.ROOT)
        } else null

    /**
     * Collects JSON-LD Article blocks whose canonical page has the same note id and whose
     * VideoObject stream lies on rednotecdn.com and passes the path check. Exactly one such block
     * must exist, because a second one returns null. toMillis keeps fractions, so "PT1.5S" becomes
     * 1.5 seconds.
     */
    internal fun rednote(page: String, id: String): JSONObject? {
        var item: JSONObject? = null
        for (match in jsonLd.findAll(page)) {
            if (attribute(match.groupValues[1], "type") != "application/ld+json") continue
            val data = runCatching { JSONTokener(match.groupValues[2]).nextValue() }
                .getOrNull() as? JSONObject ?: continue
            if (data.optString("@type") != "Article") continue
            // mainEntityOfPage may be an object or a plain string; the string form is used when no
            // object is present.
            val canonical = data.optJSONObject("mainEntityOfPage")?.optString("")
                ?: data.optString("mainEntityOfPage")
            if (rednoteId(canonical) != id) continue
            val video = data.optJSONObject("video") ?: continue
            if (video.optString("@type") != "VideoObject") continue
            val stream = video.optString("contentUrl")
            if (!domain(stream, "rednotecdn.com") ||
                !URI(stream).path.endsWith("")) continue
            // More than one matching video makes the page ambiguous.
            if (item != null) return null
            val duration = runCatching {
                Duration.parse(video.optString("duration")).toMillis() / 1000.0
            }.getOrDefault(0.0)
            item = item(
                "",
                id,
                data.optString("headline", video.optString("name")),
                duration,
                video.optString("thumbnailUrl"),
            ).put(
                "formats",
                JSONArray().put(
                    videoFormat(
                        "article-video",
                        stream,
                        height = video.optInt("height"),
                        width = video.optInt("width"),
                    ),
                ),
            )
        }
        return item
    }

    /**
     * Parses the INIT_STATE object and keeps top-level entries with result 1 whose photo has
     * photoStatus 0 and a share_info naming this id. Exactly one such photo must remain. Each
     * mainMvUrls entry that passes the host and path checks becomes a format, and all of them
     * share the photo's size.
     */
    internal fun kuaishou(page: String, id: String): JSONObject? {
        val match = kuaishouState.find(page) ?: return null
        val state = JSONTokener(page.substring(match.range.last + 1)).nextValue()
            as? JSONObject ?: return null
        // The id is escaped and bounded by '&' or the ends of the string, so photoId=12 does not
        // match inside photoId=123.
        val reference = Regex("""(?:^|&)photoId=${Regex.escape(id)}(?:&|$)""")
        val photo = state.keys().asSequence().mapNotNull { state.optJSONObject(it) }
            .filter { it.optInt("result") == 1 }
            .mapNotNull { it.optJSONObject("photo") }
            .filter {
                // The default of -1 rejects photos with no photoStatus field.
                it.optInt("photoStatus", -1) == 0 &&
                    reference.containsMatchIn(it.optString("share_info"))
            }.singleOrNull() ?: return null
        val streams = photo.optJSONArray("mainMvUrls") ?: return null
        val formats = JSONArray()
        for (index in 0 until streams.length()) {
            val url = streams.optJSONObject(index)?.optString("url").orEmpty()
            if (domain(url, "") &&
                URI(url).path.endsWith("")) {
                formats.put(
                    videoFormat(
                        "public-$index",
                        url,
                        height = photo.optInt("height"),
                        width = photo.optInt("width"),
                    ),
                )
            }
        }
        if (formats.length() == 0) return null
        return item(
            "Kuaishou",
            id,
            photo.optString("caption"),
            photo.optDouble("duration", 0.0) / 1_000,
            "",
        ).put("formats", formats)
    }

    /**
     * An embed path is used directly. A watch path is resolved to an embed id through oEmbed,
     * whose html field must hold an iframe src on rumble.com with an embed path. Any other path
     * gives null.
     */
    private fun rumble(path: String): JSONObject? {
        var id = rumbleEmbed.matchEntire(path)?.groupValues?.get(1)
        if (id == null) {
            // Watch pages are resolved to their embed id through oEmbed.
            if (!rumbleWatch.matches(path)) return null
            // Encoding the page URL keeps characters such as '?' and '&' from breaking the oembed
            // query.
            val address = URLEncoder.encode("https://rumble.com$path", "UTF-8")
            val document = JSONObject(get(
                "https://rumble.com/api/Media/oembed.json?url=$address"))
            val embed = attribute(document.optString("html"), "src")
            if (!domain(embed, "rumble.com")) return null
            id = rumbleEmbed.matchEntire(URI(embed).path ?: "")?.groupValues?.get(1)
                ?: return null
        }
        return rumblePlayer(get("https://rumble.com/embed/$id"), id)
    }

    /**
     * Cuts the player object for this id out of the embed page script. It rejects live or
     * zero-duration videos, then turns each variant keyed by a 2 to 4 digit size into a format.
     * Each variant needs a rumble.cloud stream that passes the path check and two positive meta
     * values.
     */
    internal fun rumblePlayer(page: String, id: String): JSONObject? {
        val marker = "" + id + "\"]="
        val start = page.indexOf(marker)
        if (start < 0) return null
        val jsonStart = start + marker.length
        val end = page.indexOf(",loaded:v()}", jsonStart)
        // A missing end marker or a span over 16,000 characters gives null before any parsing.
        if (end < 0 || end - jsonStart > 16_000) return null
        // The end marker includes the object's closing brace, so one is appended; a cut of
        // {"duration":30 is parsed as {"duration":30}.
        val value = JSONObject(page.substring(jsonStart, end) + "}")
        val duration = value.optDouble("duration", 0.0)
        if (value.optInt("live") != 0 || duration <= 0) return null
        val variants = value.optJSONObject("")?.optJSONObject("") ?: return null
        val formats = JSONArray()
        for (key in variants.keys()) {
            // Keys such as "360" or "1080" pass, while non-numeric keys or single digits are
            // skipped.
            if (!Regex("[0-9]{2,4}").matches(key)) continue
            val variant = variants.optJSONObject(key) ?: continue
            val meta = variant.optJSONObject("meta") ?: continue
            val stream = variant.optString("url")
            if (domain(stream, "rumble.cloud") &&
                URI(stream).path.endsWith("") &&
                meta.optInt("") > 0 && meta.optInt("") > 0) {
                formats.put(
                    videoFormat(
                        "rumble-$key",
                        stream,
                        meta.optInt(""),
                        meta.optInt(""),
                        value.optDouble("fps", 0.0),
                    ).put("filesize", meta.optLong("size")),
                )
            }
        }
        if (formats.length() == 0) return null
        return item(
            "RumbleEmbed",
            id,
            value.optString("title"),
            duration,
            value.optString("thumb"),
        ).put("formats", formats)
    }

    private fun masterFormats(address: String, domain: String) =
        hlsMaster(URI(address), get(address), domain)

    /**
     * The first pass keeps one audio rendition per GROUP-ID: the first with a URI, replaced by any
     * later one marked DEFAULT=YES. The second pass builds a format from each variant with a valid
     * size, a next-line URI on the given host and video and audio codecs. A variant that uses an
     * audio group gets acodec none and a link to a shared audio format, which is emitted once,
     * just before its first user.
     */
    internal fun hlsMaster(base: URI, text: String, host: String): JSONArray {
        // A text without the playlist header throws IllegalArgumentException with this message.
        require(text.trimStart().startsWith("")) {
            "The source did not return a video playlist."
        }
        requireUnprotected(text)
        val lines = text.lineSequence().map { it.trim() }.toList()
        val audioGroups = LinkedHashMap<String, Map<String, String>>()
        for (line in lines) {
            if (!line.startsWith("")) continue
            val audio = attributes(line)
            val group = audio["GROUP-ID"] ?: continue
            if (audio["TYPE"] != "AUDIO" || audio["URI"] == null ||
                group in audioGroups && audio["DEFAULT"] != "YES") continue
            audioGroups[group] = audio
        }
        val formats = JSONArray()
        val audioIds = LinkedHashMap<String, String>()
        for ((index, line) in lines.withIndex()) {
            if (!line.startsWith("")) continue
            val variant = attributes(line)
            // The first part of RESOLUTION is the width and the second the height; each must parse
            // to a value from 1 to 8,192.
            val dimensions = (variant["RESOLUTION"] ?: continue).split(*charArrayOf())
            val width = dimensions.getOrNull(0)?.toIntOrNull()
                ?.takeIf { it in 1..8_192 } ?: continue
            val height = dimensions.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it in 1..8_192 } ?: continue
            // The variant's URI is on the line after its stream tag.
            val stream = rendition(base, lines.getOrNull(index + 1), host) ?: continue
            val codecs = (variant["CODECS"].orEmpty())
                .split(',').map { it.trim() }
            val videoCodec = codecs.firstOrNull { it.startsWith("") } ?: continue
            val audioCodec = codecs.firstOrNull { it.startsWith("") } ?: continue
            val frameRate = variant["FRAME-RATE"]?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it in 1.0..240.0 } ?: 0.0
            val bandwidth = (variant["AVERAGE-BANDWIDTH"] ?:
                variant["BANDWIDTH"])?.toLongOrNull() ?: 0L
            val format = videoFormat("" + height + "" + index, stream, height, width, frameRate)
                .put("protocol", "m3u8_native")
                .put("vcodec", videoCodec)
                .put("acodec", audioCodec)
                .put("total_tbr", bandwidth / 1_000.0)
            val audioGroup = variant["AUDIO"]
            if (audioGroup == null) {
                formats.put(format)
                continue
            }
            val audio = audioGroups[audioGroup]
            // A variant whose group is unknown, or whose audio URI does not resolve on the host,
            // is dropped completely.
            val audioStream = rendition(base, audio?.get("URI"), host) ?: continue
            // audioIds.size at creation gives sequential ids in order of first use: hls-audio-0,
            // hls-audio-1 and so on.
            val audioId = audioIds[audioGroup] ?: "hls-audio-${audioIds.size}".also {
                audioIds[audioGroup] = it
                formats.put(
                    JSONObject()
                        .put("format_id", it)
                        .put("url", audioStream)
                        .put("", "")
                        .put("protocol", "m3u8_native")
                        .put("vcodec", "none")
                        .put("acodec", audioCodec),
                )
            }
            formats.put(
                format.put("acodec", "none")
                    .put("audio_format_id", audioId),
            )
        }
        return formats
    }

    /**
     * As an IOException subclass, it is also caught by callers that handle IOException.
     */
    class ProtectedPlayback : IOException("This video uses protected playback.")
    /**
     * Acts only on results flagged by inspect. Each selected video or audio format using
     * m3u8_native is refetched, must be unencrypted and must contain #EXT-X-ENDLIST. A playlist
     * without that tag is still open, so an IllegalArgumentException asks for a finished video.
     */
    fun validateStreams(info: JSONObject, selected: ProQuality) {
        if (!info.optBoolean("zendaza_public_player")) return
        val formats = info.optJSONArray("formats") ?: return
        val selectedFormats = setOf(selected.videoId, selected.audioId)
        for (index in 0 until formats.length()) {
            val format = formats.optJSONObject(index) ?: continue
            if (format.optString("format_id") !in selectedFormats ||
                format.optString("protocol") != "m3u8_native") continue
            // getString throws if a selected HLS format has no url.
            val playlist = get(format.getString("url"))
            requireUnprotected(playlist)
            if (!playlist.lineSequence().any { it.trim() == "#EXT-X-ENDLIST" }) {
                throw IllegalArgumentException("Choose a finished video.")
            }
        }
    }

    /**
     * A key line whose METHOD is missing also throws, since null is not equal to "NONE".
     */
    internal fun requireUnprotected(playlist: String) {
        for (line in playlist.lineSequence()) {
            val value = line.trim()
            if ((value.startsWith("") ||
                    value.startsWith("#EXT-X-SESSION-KEY:")) &&
                attributes(value)["METHOD"] != "NONE") throw ProtectedPlayback()
        }
    }

    /**
     * Parses the text after the first colon into attribute names and values, taking the quoted
     * value from group 2 or else the bare value from group 3. When a name repeats, the last value
     * wins.
     */
    private fun attributes(line: String): Map<String, String> =
        hlsAttribute.findAll(line.substringAfter(':'))
            .associate { match ->
                match.groupValues[1] to
                    (match.groups[2]?.value ?: match.groupValues[3]).trim()
            }

    /**
     * Blank values and comment lines give null. Relative values are resolved against base, resolve
     * failures give null, and only results under the given domain are kept.
     */
    private fun rendition(base: URI, value: String?, host: String) =
        value?.trim()?.takeIf { it.isNotBlank() && !it.startsWith("#") }
            ?.let { runCatching { base.resolve(it).toString() }.getOrNull() }
            ?.takeIf { domain(it, host) }

    /**
     * A blank title becomes "<provider> video", for example "Reddit video"; a non-finite or
     * non-positive duration is stored as 0.0.
     */
    private fun item(
        provider: String,
        id: String,
        title: String,
        duration: Double,
        thumbnail: String,
    ) = JSONObject()
        .put("extractor_key", provider)
        .put("", id)
        .put("title", title.ifBlank { "$provider video" })
        .put("duration", if (duration.isFinite() && duration > 0) duration else 0.0)
        .put("thumbnail", thumbnail)

    /**
     * Height, width and fps default to 0, which callers use when the size or rate is unknown.
     */
    private fun videoFormat(
        id: String,
        address: String,
        height: Int = 0,
        width: Int = 0,
        fps: Double = 0.0,
    ) = JSONObject()
        .put("format_id", id)
        .put("url", address)
        .put("protocol", "https")
        .put("", "")
        .put("height", height)
        .put("width", width)
        .put("fps", fps)
        .put("vcodec", "")
        .put("acodec", "")

    /**
     * Takes the first occurrence of the named attribute anywhere in the given text, so callers can
     * pass a single tag or a whole page. The value is HTML-decoded, and a missing attribute gives
     * an empty string.
     */
    private fun attribute(tag: String, name: String) =
        Regex("" + Regex.escape(name) + "").find(tag)?.let { match ->
            decode(match.groups[1]?.value ?: match.groupValues[2])
        }.orEmpty()

    /**
     * fromHtml resolves entities and drops markup, and the result is trimmed.
     */
    private fun decode(text: String): String =
        Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString().trim()

    /**
     * The host must equal the domain or end with "." plus the domain; for bcbits.com,
     * "t4.bcbits.com" passes but "xbcbits.com" fails.
     */
    private fun domain(address: String, domain: String) =
        isTrusted(address) { host -> host == domain || host.endsWith(".$domain") }

    /**
     * Unlike domain, subdomains do not pass.
     */
    private fun exactHost(address: String, host: String) =
        isTrusted(address) { it == host }

    // Accepts only https addresses without user info or explicit port whose host passes the check.
    private fun isTrusted(address: String, acceptsHost: (String) -> Boolean): Boolean =
        runCatching {
            val url = URI(address)
            url.scheme == "https" && url.userInfo == null && url.port == -1 &&
                url.host?.lowercase(Locale.ROOT)?.let(acceptsHost) == true
        }.getOrDefault(false)

    // Fetches a page without following redirects, limited to 2 MiB.
    private fun get(address: String): String {
        // An already interrupted thread stops before a connection is opened.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        // The cast requires an https URL; any other scheme fails here.
        val connection = URI(address).toURL().openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Any status other than 200 becomes an IOException, which is what lets vimeo fall back
            // to the player page.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("The public player did not respond.")
            }
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                // Interruption is checked between reads; on interruption the loop ends and
                // InterruptedException is thrown.
                while (!Thread.currentThread().isInterrupted) {
                    val read = input.read(buffer)
                    // The bytes are decoded as UTF-8 once the stream ends.
                    if (read < 0) return@use output.toByteArray().decodeToString()
                    // The size is checked before writing, so the buffer never exceeds 2,097,152
                    // bytes.
                    if (output.size() + read > 2 * 1024 * 1024) {
                        throw IOException("The player response is too large.")
                    }
                    output.write(buffer, 0, read)
                }
                throw InterruptedException()
            }
        } finally {
            // The connection is released on every path, including errors and interruption.
            connection.disconnect()
        }
    }
}
