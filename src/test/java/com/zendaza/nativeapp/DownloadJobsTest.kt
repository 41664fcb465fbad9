/*
 * Jobs 2–6 through MainActivity against the host's local site and download engine (Engine) and its
 * Downloads collection (Phone): a shared text (also one shared during a check), one direct link and
 * one page checked and downloaded through the queue, a batch with a link that cannot be opened, and
 * the queue rows' actions.
 * Phone.runServices plays Android's part for ProQueueService while a test waits.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zendaza.host.Engine
import com.zendaza.host.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen composes the whole list, so waiting finds rows without scrolling to them.
@Config(qualifiers = "w400dp-h2400dp")
class DownloadJobsTest {
    private val folders = TemporaryFolder()
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var site: String
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val downloads get() = File(folders.root, "Downloads")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folders).around(object : ExternalResource() {
        override fun before() {
            app.getSharedPreferences("zendaza-settings", Context.MODE_PRIVATE).edit().putBoolean("onboarding", false).commit()
            Phone.install(app, folders.newFolder("picker"), downloads)
            site = Engine.install(app, File("stubs/host/site"))
        }
    }).around(compose)

    private fun until(text: String, timeout: Long = 30_000) = try {
        compose.waitUntil(timeout) {
            Phone.runServices(app)
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (error: Throwable) {
        throw AssertionError("No \"$text\" on " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }, error)
    }

    private fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    private fun tap(text: String) = tap(hasText(text))

    private fun tap(matcher: SemanticsMatcher) {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher)
        compose.onAllNodes(matcher and hasClickAction())[0].performClick()
    }

    // The start button, "Download" followed by the size when it is known (the section chip is
    // selectable).
    private val download = SemanticsMatcher("the start button") { node ->
        node.config.getOrNull(SemanticsProperties.Selected) == null &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Download" || it.text.startsWith("Download · ") }
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun check(link: String) {
        field("Video or audio link").performTextInput(link)
        tap("Check link")
        until("Available qualities")
    }

    private fun share(text: String) {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, share) }
    }

    @Test fun sharedTextOpensDownloadWithItsFirstHttpsLinkOnce() {
        share("Look at this http://plain.example/a and https://video.example/watch?v=1 now")
        field("https://video.example/watch?v=1").assertExists()
        // Handled once: the link typed over it stays.
        field("Video or audio link").performTextReplacement("https://other.example/v")
        compose.waitForIdle()
        field("https://other.example/v").assertExists()
        // A text shared while a link is checked is taken once the check has ended.
        field("Video or audio link").performTextReplacement(site + "movie.html")
        tap("Check link")
        share("Watch ${site}clip.mp4 today")
        compose.onNodeWithText("Checking link").assertExists()
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText(site + "clip.mp4")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Checking link").assertDoesNotExist()
    }

    @Test fun directLinkDownloadsThroughTheQueueAndOffersTheSavedCopy() {
        check(site + "clip.mp4")
        tap(download)
        until("Saved to Downloads.")
        assertEquals(listOf("clip.mp4"), downloads.walk().filter { it.isFile }.map { it.name }.toList())
        tap("Open")
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/mp4", opened.action to opened.type)
        // The same quality again: the dialog offers the saved copy, then downloads a second one.
        tap(download)
        until("Download this quality again?")
        compose.onNodeWithText("A copy with the same settings is still in Downloads.").assertExists()
        compose.onNodeWithText("Open existing").performClick()
        compose.waitForIdle()
        tap(download)
        until("Download this quality again?")
        compose.onNodeWithText("Download again").performClick()
        until("Saved to Downloads.")
        assertEquals(2, downloads.walk().count { it.isFile })
        until("Recently saved")
    }

    @Test fun pageWithSeparatePictureAndSoundIsJoinedOnTheDevice() {
        check(site + "clip.html")
        compose.onNodeWithText("sound joined on-device", substring = true).assertExists()
        tap(download)
        until("Saved to Downloads.")
        val joined = downloads.walk().single { it.isFile }
        assertEquals(listOf("h264", "aac"), ffprobe(joined, "-show_entries", "stream=codec_name"))
        // Each sample as the site's two files hold it: time from the first, size and data.
        for ((stream, source) in listOf("v" to "clip-picture.mp4", "a" to "clip-sound.m4a")) {
            fun packets(file: File) = ffprobe(file, "-select_streams", stream, "-show_data_hash", "MD5", "-show_entries", "packet=pts_time,size,data_hash")
                .let { lines -> lines.map { "%.3f".format(it.substringBefore(',').toDouble() - lines[0].substringBefore(',').toDouble()) + it.substringAfter(',') } }
            assertEquals(packets(File("stubs/host/site/$source")), packets(joined))
        }
        // The picture starts as long after the sound as in the site's two files.
        fun lead(picture: File, sound: File) = listOf(picture to "v", sound to "a")
            .map { (file, stream) -> ffprobe(file, "-select_streams", stream, "-show_entries", "packet=pts_time")[0].substringBefore(',').toDouble() }.let { it[0] - it[1] }
        assertEquals(lead(File("stubs/host/site/clip-picture.mp4"), File("stubs/host/site/clip-sound.m4a")), lead(joined, joined), 0.002)
    }

    // A packet with side data (the sound's priming) has its hash on a line of its own.
    private fun ffprobe(file: File, vararg options: String): List<String> =
        ProcessBuilder("ffprobe", "-v", "error", *options, "-of", "csv=p=0", file.path).start().inputStream.reader().readText().replace(",\n,", ",").lines().filter { it.isNotEmpty() }

    @Test fun stopEndsTheActiveDownload() {
        check(site + "clip.html")
        tap(download)
        until("Cancel download", 10_000)
        tap("Cancel download")
        until("Download interrupted.")
        tap("Retry")
        until("Waiting in queue")
    }

    @Test fun batchReviewsLinksAndQueuesTheSelectedOnes() {
        tap("Download several links")
        field("Video or audio links").performTextInput("${site}clip.mp4\n${site}missing.mp4\n")
        compose.onNodeWithText("Up to 20 links. Enter one per line.").assertExists()
        tap("Review links")
        until("1 ready · 1 could not be opened")
        tap("Add to queue for later")
        until("1 added to the queue")
        until("Waiting in queue")
        tap("Start queue")
        until("Recently saved")
        assertEquals(listOf("clip.mp4"), downloads.walk().filter { it.isFile }.map { it.name }.toList())
    }
}
