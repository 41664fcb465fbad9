/*
 * The Download section's rules: which qualities a source's formats give (availableQualities), the
 * queue store's transitions and limits, the queue service's drain, the link and title rules of
 * ProDownloader, and the checks ProRuntime makes of its bundled archives before it runs the engine.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks the Download section's rules directly, without the screen. JSON built by format and info
 * feeds ProDownloader.availableQualities, selection feeds ProQueueStore, and bundle, zip and sha
 * build a package of assets with checksum files for ProRuntime. Each test gets a fresh
 * TemporaryFolder, so queue.json files, built packages and library folders never carry over from
 * one test to the next. The queue service test starts ProQueueService by hand and holds the
 * store's lock, so that the order in which the background steps meet the main thread is fixed.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    /**
     * Holds queue.json, the built packages and the library folders; JUnit deletes it after each
     * test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Every format gets an HTTPS url under its id. The extra pairs are added with map plus, so a
     * key already present is replaced by the later value, as url is for format 999.
     */
    private fun format(id: String, ext: String, vcodec: String, acodec: String, vararg more: Pair<String, Any>) =
        JSONObject(mapOf("format_id" to id, "ext" to ext, "vcodec" to vcodec, "acodec" to acodec, "url" to "https://cdn.example/$id", "protocol" to "https") + more)

    /**
     * extractor_key names the source site, which decides whether sound-only formats count as
     * qualities, as the audio test shows.
     */
    private fun info(extractor: String, vararg formats: JSONObject) =
        JSONObject().put("extractor_key", extractor).put("formats", JSONArray(formats.toList()))

    @Test fun qualitiesJoinSeparateSoundAndSortByHeight() {
        val qualities = ProDownloader.availableQualities(
            info(
                "Youtube",
                format("18", "mp4", "avc1.42001E", "mp4a.40.2", "height" to 360, "width" to 640, "filesize" to 500),
                format("137", "mp4", "avc1.640028", "none", "height" to 720, "width" to 1280, "filesize" to 1000, "fps" to 30),
                format("248", "mp4", "vp9", "none", "height" to 1080),
                format("140", "m4a", "none", "mp4a.40.2", "abr" to 128, "filesize" to 200),
                format("139", "m4a", "none", "mp4a.40.5", "abr" to 48, "filesize" to 90),
                format("bad id!", "mp4", "avc1", "mp4a", "height" to 2160),
                format("999", "mp4", "avc1", "mp4a", "height" to 1440, "url" to "http://cdn.example/999"),
                format("0", "mp4", "avc1", "mp4a"),
            ),
            10.0,
        )
        // Qualities are ordered by height, tallest first, and a separate picture is given as
        // picture+sound. The 1080p vp9, the 2160 "bad id!", the plain-HTTP 1440 and the size-less
        // "0" format do not appear.
        assertEquals(listOf("137+140", "18"), qualities.map { it.selector })
        // The codec is cut at its first dot, so avc1.640028 gives avc1. The fps part appears only
        // when the format has fps, and the container is in upper case.
        assertEquals("720p · 30 fps · MP4 · avc1 · sound joined on-device", qualities[0].label)
        // 1000 bytes of picture 137 plus 200 of sound 140 make 1200, so the 128 kbps sound is
        // joined rather than the 48 kbps format 139.
        assertEquals(1200L to true, qualities[0].exactTransferBytes to qualities[0].separate)
        assertEquals("360p · MP4 · avc1", qualities[1].label)
        // A webm picture takes Opus sound; a portrait size is shown as width × height; without a
        // size the estimate comes from the bit rate and the duration.
        val webm = ProDownloader.availableQualities(
            info(
                "Vimeo",
                format("v", "webm", "vp9", "none", "height" to 1280, "width" to 720, "tbr" to 800),
                format("a", "webm", "none", "opus", "tbr" to 160),
                format("m", "m4a", "none", "mp4a.40.2", "tbr" to 256),
            ),
            10.0,
        ).single()
        // The webm picture pairs with the Opus format a rather than the m4a one, and a picture 720
        // wide by 1280 high is shown as width × height.
        assertEquals("v+a" to "720 × 1280 · WEBM · vp9 · sound joined on-device", webm.selector to webm.label)
        // With no filesize the exact count is 0, and the estimate is total kbps × 125 bytes ×
        // seconds: (800 + 160) × 125 × 10 = 1,200,000.
        assertEquals(0L to (800 + 160) * 125 * 10L, webm.exactTransferBytes to webm.approximateBytes)
        // This format has no height. The short edge of 540 matches the 540p inside its id, and a
        // duration of 0.0 is accepted.
        val edge = ProDownloader.availableQualities(info("TikTok", format("h264_540p_1000", "mp4", "h264", "aac")), 0.0).single()
        assertEquals(540 to "540 px short edge · MP4 · h264", edge.expectedShortEdge to edge.label)
    }

    @Test fun audioSourcesGiveSoundQualitiesAndOthersNeedSound() {
        val sound = ProDownloader.availableQualities(
            info(
                "Soundcloud",
                format("http_mp3_128", "mp3", "none", "mp3", "abr" to 128, "filesize" to 4000),
                format("hls_opus_64", "opus", "none", "opus", "abr" to 64),
                format("preview_mp3", "mp3", "none", "mp3"),
                format("ape", "ape", "none", "ape"),
            ),
            30.0,
        )
        // Only formats with a bit rate remain, highest first; the preview without abr and the ape
        // format are left out.
        assertEquals(listOf("Audio · MP3 · 128 kbps", "Audio · OPUS · 64 kbps"), sound.map { it.label })
        // Opus sound gets the Ogg MIME type.
        assertEquals(listOf("audio/mpeg", "audio/ogg"), sound.map { it.mime })
        assertTrue(sound.all { it.audioOnly })
        // The same sound from a video site, or a picture with no sound to join, offers nothing.
        listOf(
            info("Youtube", format("140", "m4a", "none", "mp4a.40.2")),
            info("Youtube", format("137", "mp4", "avc1", "none", "height" to 720)),
            info("Youtube", format("18", "mp4", "avc1", "mp4a", "height" to 360, "has_drm" to true)),
        ).forEach { source ->
            val error = assertThrows(IllegalArgumentException::class.java) { ProDownloader.availableQualities(source, 0.0) }
            // Sound alone from a video site, a picture with no sound format to join, and a format
            // marked has_drm all fail with this one message.
            assertEquals("This source did not provide a supported format with sound.", error.message)
        }
    }

    /**
     * Every argument but the id is fixed, so two selections with the same id differ only where
     * copy changes them.
     */
    private fun selection(id: String) = QueueSelection("https://v.example/$id", "site:$id", "Clip $id", "18", 360, 0, "mp4", "video/mp4", "360p", false)

    @Test fun queueStoreMovesEntriesThroughTheirStates() {
        val store = ProQueueStore(File(folder.root, "queue.json"))
        // Three selections give two entries. The retitled copy of a, equal to a in everything but
        // the title, is dropped, so second is b.
        val (first, second) = store.enqueue(listOf(selection("a"), selection("a").copy(title = "Other"), selection("b")))
        // A link already queued is not added again, and enqueue returns only the entries it added.
        assertTrue(store.enqueue(listOf(selection("a"))).isEmpty())
        // claimNext takes the oldest waiting entry and puts it in flight. While that entry is in
        // flight, the next call returns null.
        assertEquals(first.id, store.claimNext()?.id)
        assertNull("one entry at a time", store.claimNext())
        assertFalse("an entry in flight stays", store.remove(first.id))
        // Failing an entry that was never claimed leaves it waiting, and the reason is dropped.
        store.fail(second.id, "ignored")
        assertEquals(QueueState.WAITING, store.entries()[1].state)
        // stage records where the file was published, and finish then marks the entry saved with
        // that receipt.
        store.stage(first.id, QueueReceipt("content://media/1", "video/mp4", "a.mp4", 10))
        store.finish(first.id)
        assertEquals(QueueState.SAVED to "a.mp4", store.entries()[0].let { it.state to it.receipt?.name })
        assertEquals(second.id, store.claimNext()?.id)
        store.fail(second.id, "Broken.", interrupted = true)
        assertEquals(QueueState.INTERRUPTED to "Broken.", store.entries()[1].let { it.state to it.message })
        // An interrupted entry cannot take a receipt. retry turns it back to waiting, and returns
        // false when it is already waiting.
        assertThrows(IllegalStateException::class.java) { store.stage(second.id, QueueReceipt("content://media/2", "video/mp4", "b.mp4", 1)) }
        assertTrue(store.retry(second.id))
        assertFalse("already waiting", store.retry(second.id))
        assertEquals(second.id to QueueState.WAITING, store.entries().last().let { it.id to it.state })
        assertTrue(store.remove(second.id))
        // After a restart, an entry left publishing is saved when its file verifies, an active one
        // is interrupted.
        val (c, d) = store.enqueue(listOf(selection("c"), selection("d")))
        // c is claimed and staged, so it is left publishing, while d still waits.
        store.claimNext()
        store.stage(c.id, QueueReceipt("content://media/3", "video/mp4", "c.mp4", 5))
        // A second store on the same file reads the saved states. recover hands each staged
        // receipt to the lambda, and a non-null result (here with a new name) marks the entry
        // saved.
        val restarted = ProQueueStore(File(folder.root, "queue.json"))
        restarted.recover { it.copy(name = "c (1).mp4") }
        assertEquals(listOf(QueueState.SAVED, QueueState.SAVED, QueueState.WAITING), restarted.entries().map { it.state })
        restarted.claimNext()
        // d is claimed, and a store opened after that recovers with null, so the entry in flight
        // becomes interrupted. The message is read through the earlier instance, which sees the
        // change.
        ProQueueStore(File(folder.root, "queue.json")).recover { null }
        assertEquals("Download interrupted. Retry starts over with the same quality.", restarted.entries().first { it.id == d.id }.message)
    }

    @Test fun queueStoreHoldsAtMost64UnsavedEntries() {
        val store = ProQueueStore(File(folder.root, "queue.json"))
        store.enqueue((1..63).map { selection("$it") })
        store.claimNext()
        store.fail(store.entries()[0].id, "Broken.")
        // There are 63 entries, one of them failed. Two more would make 65, over the limit of 64,
        // so enqueue throws and adds neither.
        val full = assertThrows(IllegalStateException::class.java) { store.enqueue(listOf(selection("x"), selection("y"))) }
        assertEquals("The queue is full. Remove some items to add more.", full.message)
        assertEquals(63, store.entries().size)
        // A failed entry queued again is replaced, so it does not count twice.
        assertEquals(2, store.enqueue(listOf(selection("1"), selection("x"))).size)
        assertEquals(64, store.entries().size)
    }

    @Test fun queueServiceRunsAnEntryQueuedWhileItsLastPassEnds() {
        val queue = ProQueueController.get(ApplicationProvider.getApplicationContext<Application>())
        val main = shadowOf(Looper.getMainLooper())
        // Waits up to 10 seconds, in 5 ms steps, until a background step has posted a task to the
        // main looper.
        fun untilPosted() { val end = System.currentTimeMillis() + 10_000; while (main.isIdle && System.currentTimeMillis() < end) Thread.sleep(5) }
        // The store's lock, held while the main thread runs, keeps each background step of the pass
        // (refresh, then claimNext) from ending before the pass has suspended for it.
        val lock = ProQueueStore::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null)!!
        // Started as Android does, without the test idling the main thread in between.
        val service = Robolectric.buildService(ProQueueService::class.java).create().get()
        // The start is made under the lock, so its background refresh cannot end until the call
        // has returned and the pass has suspended.
        synchronized(lock) { service.onStartCommand(null, 0, 1) }
        // The pass has found nothing to claim, and its end waits for the main thread.
        untilPosted(); synchronized(lock) { main.runOneTask() }; untilPosted()
        // This entry is queued while the first pass's end is pending. Its http link fails the link
        // rule, so the entry ends failed with that rule's message.
        queue.store.enqueue(listOf(selection("late").copy(url = "http://v.example/late")))
        // The second start, id 2, arrives before the first pass has ended.
        service.onStartCommand(null, 0, 2)
        val end = System.currentTimeMillis() + 30_000
        // Runs the main looper until the service stops itself, for at most 30 seconds.
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) { main.idle(); Thread.sleep(5) }
        // The single entry is the late one. Its failed state shows that a pass ran it, rather than
        // the service stopping while it still waited.
        assertEquals(QueueState.FAILED to "Paste a public HTTPS video or audio link.", queue.store.entries().single().let { it.state to it.message })
    }

    @Test fun linksMustBePublicHttpsAndTitlesBecomeFileNames() {
        // Surrounding spaces are trimmed, and the rest of the link is kept as typed.
        assertEquals("https://v.example/a?b=1", ProDownloader.parsePublicLink("  https://v.example/a?b=1 "))
        // Each of these is rejected: plain HTTP, a user name, no host, no URL at all and another
        // scheme.
        listOf("http://v.example/a", "https://user@v.example/a", "https:///a", "not a link", "ftp://v.example/a").forEach {
            val error = assertThrows(IllegalArgumentException::class.java) { ProDownloader.parsePublicLink(it) }
            assertEquals("Paste a public HTTPS video or audio link.", error.message)
        }
        // Each of / : * ? tab | and newline becomes an underscore. The leading space is dropped,
        // while the final newline still becomes an underscore.
        assertEquals("A_B_ c__ d_e__", ProDownloader.cleanTitle(" A/B: c*? d\te|\n"))
        // A blank title falls back to a fixed name.
        assertEquals("ZendaZa video", ProDownloader.cleanTitle("  "))
        // Clipped to 235 bytes of UTF-8 without splitting a character.
        val long = ProDownloader.cleanTitle("é".repeat(200))
        // é takes two bytes in UTF-8, so 200 of them make 400 bytes. 117 fit in 234 bytes, and a
        // 118th would reach 236.
        assertEquals(117, long.length)
        assertTrue(long.toByteArray().size <= 235)
    }

    /** A context whose assets are those of a package holding these files, as the APK would. */
    private fun bundle(vararg files: Pair<String, ByteArray>): ContextWrapper {
        // The name uses the argument array's identity hash, so each call in a test writes its own
        // package.
        val apk = File(folder.root, "assets-${files.hashCode()}.apk")
        // Entries go under assets/, where an AssetManager looks for assets inside a package.
        ZipOutputStream(apk.outputStream()).use { zip ->
            files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry("assets/$name")); zip.write(bytes) }
        }
        // AssetManager has no public constructor or addAssetPath, so both are reached by
        // reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val libraries = folder.newFolder()
        // Writes executable scripts under these names into nativeLibraryDir; the empty library
        // folder of the runtime test has none of them.
        listOf("libklipsnap_python.so", "libklipsnap_qjs.so").forEach { File(libraries, it).apply { writeText("#!/bin/sh\n") }.setExecutable(true) }
        app.applicationInfo.nativeLibraryDir = libraries.path
        return object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = assets
        }
    }

    /**
     * Folder names ending in / get no data, and every other entry holds the single byte 1.
     */
    private fun zip(vararg entries: String) = java.io.ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) zip.write(1) } }
    }.toByteArray()

    /**
     * SHA-256 as lower-case hex text, the form that a python-runtime.sha256 or extractor.sha256
     * asset holds.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }.toByteArray()

    @Test fun runtimeRunsOnlyVerifiedCompleteArchives() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With an empty library folder and no bundled archives, the runtime reports itself
        // unavailable.
        app.applicationInfo.nativeLibraryDir = folder.newFolder().path
        fun failure(context: android.content.Context) =
            assertThrows(IllegalStateException::class.java) { ProRuntime(context).execute(ProRequest(emptyList())) }.message
        assertEquals("The download engine is unavailable.", failure(app))
        // The names in the staging folder before any attempt, compared with those left at the end.
        val staged = File(app.noBackupFilesDir, "pro-runtime")
        val before = staged.list().orEmpty().toSet()
        val extractor = zip("__main__.py")
        val good = zip("lib/python314.zip")
        fun engine(runtime: ByteArray, runtimeSha: ByteArray = sha(runtime)) = bundle(
            "python-runtime.zip" to runtime, "python-runtime.sha256" to runtimeSha,
            "extractor.zip" to extractor, "extractor.sha256" to sha(extractor),
        )
        // Text that is not a hash is invalid. The extractor's hash given for the runtime is well
        // formed but does not match.
        assertEquals("The download engine checksum is invalid.", failure(engine(good, "ABC".toByteArray())))
        assertEquals("The bundled download engine could not be verified.", failure(engine(good, sha(extractor))))
        // A path leaving lib/ through .., a folder entry, and a runtime without lib/python314.zip
        // each fail with their own message.
        assertEquals("Invalid file in the bundled download engine.", failure(engine(zip("lib/../escape.py", "lib/python314.zip"))))
        assertEquals("Invalid bundled runtime entry.", failure(engine(zip("lib/folder/", "lib/python314.zip"))))
        assertEquals("The download engine is incomplete.", failure(engine(zip("lib/other.zip"))))
        // Failed staging leaves nothing behind for a later run to take as ready.
        assertEquals(before, staged.list().orEmpty().toSet())
    }
}
