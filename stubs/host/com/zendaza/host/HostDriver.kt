/*
 * The start command's host driver (README: mvn -q -B test -Dtest=HostDriver …): launches MainActivity
 * under Robolectric with native graphics and does the phone's part and no more. It installs the
 * phone stand-ins (Phone, and the video sites' engine when -Dsite names a folder), then plays a plain
 * steps file, one step a line ("#" starts a comment):
 *   click <text>            click the node showing that text or content description
 *   type <label>=<text>     replace the text of the text field with that label ("\n" in the
 *                           text stands for a line break)
 *   pick <file> [<file>…]   answer the file picker the app opened with files of the picker folder
 *                           (no file: back out of the picker)
 *   back                    press the system back button
 *   share <text>            send an ACTION_SEND text/plain intent to the app, as another app would
 *   wait <ms>               let that much time pass while background work runs
 *   shot <name>             save the screen as <shots>/<name>.png
 * "{site}" in a step stands for the local site's base URL (with -Dsite=<folder>).
 * After each step it prints the texts on screen, the intents the app handed to the system and the
 * services it ran. A failed step is printed and the tour goes on; the run fails at the end if any
 * step failed.
 */
package com.zendaza.host

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zendaza.nativeapp.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-hdpi")
class HostDriver {
    private val setting = { name: String, fallback: String -> System.getProperty(name)?.takeIf(String::isNotBlank) ?: fallback }
    private val steps = File(setting("steps", "stubs/host/tour.steps"))
    private val pickerFolder = File(setting("picker", "stubs/host/files"))
    private val downloadsFolder = File(setting("downloads", "target/Downloads"))
    private val shots = File(setting("shots", "target/shots"))
    private val site = System.getProperty("site")?.takeIf { it.isNotBlank() && !it.startsWith("\${") }

    /** The local site's base URL, put in place of "{site}" in a step. */
    private var siteUrl = ""

    private val compose = createAndroidComposeRule<MainActivity>()

    /** The phone is set up before MainActivity starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            Phone.install(app, pickerFolder, downloadsFolder)
            println("phone: picker ${pickerFolder.absolutePath}, Downloads ${downloadsFolder.absolutePath}")
            if (site != null) siteUrl = Engine.install(app, File(site)).also { println("site: $it") }
        }
    }).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun play() {
        var failed = 0
        settle()
        report()
        steps.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("\n> $line")
            try {
                step(line.substringBefore(' '), line.substringAfter(' ', "").trim().replace("{site}", siteUrl))
            } catch (error: Throwable) {
                failed++
                println("! step failed: ${error.message?.lines()?.firstOrNull() ?: error}")
            }
            settle()
            report()
        }
        assertEquals("failed steps", 0, failed)
    }

    private fun step(command: String, argument: String) {
        when (command) {
            "click" -> node(argument).apply { runCatching { performScrollTo() } }.performClick()
            "type" -> {
                val label = argument.substringBefore('=')
                val field = compose.onAllNodes(hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label)))
                    .fetchSemanticsNodes().firstOrNull() ?: throw IllegalStateException("No text field labelled \"$label\".")
                compose.onAllNodes(hasSetTextAction() and SemanticsMatcher("id ${field.id}") { it.id == field.id })[0].apply {
                    runCatching { performScrollTo() }
                    performTextClearance()
                    performTextInput(argument.substringAfter('=').replace("\\n", "\n"))
                }
            }
            "pick" -> Phone.answerPicker(argument.split(' ').filter(String::isNotEmpty))
            "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            "share" -> compose.runOnUiThread {
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, argument)
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
            }
            "wait" -> pass(argument.toLong())
            "shot" -> shot(argument)
            else -> throw IllegalArgumentException("Unknown step \"$command\".")
        }
    }

    /** The node showing this text or description, scrolled into a list if it is not composed yet. */
    private fun node(text: String) = listOf(
        hasText(text) or hasContentDescription(text),
        hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true),
    ).firstNotNullOfOrNull { matcher ->
        compose.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
            ?: compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.firstNotNullOfOrNull { index ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }.getOrNull()
                    ?.let { compose.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0) }
            }
    } ?: throw IllegalStateException("Nothing on screen shows \"$text\".")

    /** Lets ms of time pass, on the clocks of the main looper and Compose too, running what the app started. */
    private fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            compose.mainClock.advanceTimeBy(now - last)
            last = now
            Phone.runServices(app).forEach { println("  service: $it") }
        }
    }

    /** Idles the main looper and Compose until what the last step started has settled. */
    private fun settle() {
        repeat(3) {
            runCatching { compose.waitForIdle() }.onFailure { println("  (still busy: ${it.message?.lines()?.firstOrNull()})") }
            shadowOf(Looper.getMainLooper()).idle()
            Phone.runServices(app).forEach { println("  service: $it") }
        }
    }

    private fun report() {
        if (compose.activity.isFinishing) println("  (the app closed)")
        Phone.systemRequests(compose.activity).forEach { println("  to the system: ${describe(it)}") }
        if (Phone.pickerOpen) println("  the file picker is open")
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        println("  screen: " + texts.joinToString(" | "))
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf(String::isNotBlank),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" }
                ?.takeIf { node.config.getOrNull(SemanticsProperties.Text) == null },
        )
        return own + node.children.flatMap(::texts)
    }

    private fun describe(intent: Intent): String = buildString {
        append(intent.action ?: intent.component?.className ?: "intent")
        intent.data?.let { append(" $it") }
        intent.type?.let { append(" ($it)") }
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { append(" text=\"$it\"") }
        intent.getStringExtra(Intent.EXTRA_TITLE)?.let { append(" title=\"$it\"") }
        intent.clipData?.let { clip -> append(" files=" + (0 until clip.itemCount).map { clip.getItemAt(it).uri }) }
        runCatching { intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java) }.getOrNull()?.let { append(" stream=$it") }
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { append(" [${describe(it)}]") }
        // A permission request is answered by Phone as the user allowing it.
        intent.getStringArrayExtra(Phone.PERMISSION_NAMES)?.let { append(" ${it.toList()} allowed") }
    }

    /** Draws the activity's window and any dialog windows over it into one PNG. */
    private fun shot(name: String) {
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        compose.runOnUiThread {
            windows().filter { it.isShown || it === decor }.forEach { view ->
                val at = IntArray(2).also(view::getLocationOnScreen)
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
        }
        shots.mkdirs()
        val file = File(shots, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  shot: ${file.path}")
    }

    /** The root views of all windows, oldest first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        views.toList()
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(compose.activity.window.decorView)
}
