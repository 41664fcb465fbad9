/*
 * VoiceRecorderModel over the host's microphone stand-in (HostMediaRecorder, which writes the
 * recorded time as PCM WAV) and the Downloads stand-in: a take is recorded, stopped, checked and
 * saved; a take with no recorded time and one that does not decode are refused.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zendaza.host.Phone
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderTest {
    @get:Rule val folders = TemporaryFolder()
    // The model's checks wait on this dispatcher, so a test can change a take before it is checked.
    private val main = StandardTestDispatcher()

    @Before fun setMain() = Dispatchers.setMain(main)
    @After fun resetMain() = Dispatchers.resetMain()

    private fun VoiceRecorderModel.record(ms: Long) = apply { start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); stop() }
    private fun VoiceRecorderModel.done() = apply {
        repeat(500) { if (busy) { main.scheduler.advanceUntilIdle(); Thread.sleep(10) } }
        check(!busy)
    }

    @Test fun recordsSavesAndRefusesShortOrUndecodableTakes() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val downloads = folders.newFolder("Downloads")
        Phone.install(app, folders.newFolder("picked"), downloads)
        val model = VoiceRecorderModel(app)
        val take = model.record(1_500).done().take!!
        assertEquals("Recording ready" to 1_500L, model.message to take.durationMs)
        var saved: Saved? = null
        model.save { saved = it }
        assertEquals("Saved to Downloads", model.done().message)
        assertEquals("RIFF", File(downloads, saved!!.name).readBytes().copyOf(4).decodeToString())
        model.record(0)
        assertEquals("The take was too short to save. Record again.", model.message)
        model.record(500)
        val broken = take.file.parentFile!!.listFiles()!!.single { it != take.file }
        broken.writeText("not sound")
        assertEquals("The recorded audio could not be opened.", model.done().message)
        assertEquals(take, model.take)
        assertFalse(broken.exists())
    }
}
