/*
 * NativeCamera's state rules against Robolectric's camera2 and MediaRecorder shadows: a missing
 * camera, the preview and recording sessions, a take kept or dropped by finish, and late events
 * after close.
 */
package com.zendaza.nativeapp

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.TextureView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.StreamConfigurationMapBuilder

// Robolectric's own recorder shadow gives the recording surface the session needs.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaRecorder::class])
class NativeCameraTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val file = File(context.cacheDir, "take.mp4")
    /**
     * Records every state callback in order, with its message or null.
     */
    private val states = mutableListOf<Pair<NativeCamera.State, String?>>()
    private val takes = mutableListOf<File>()
    /**
     * Takes handed over by the camera are collected in takes.
     */
    private val camera = NativeCamera(context, file, { state, text -> states += state to text }) { takes += it }

    /**
     * Adds a front camera with sensor orientation 270. Without sizes it has no stream
     * configuration map, which leads to the preview error.
     */
    private fun addCamera(sizes: Boolean) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        if (sizes) shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, Size(320, 240))
                .build()
        )
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }

    private fun open() {
        camera.attachPreview(TextureView(context))
        // Reports a 1080 × 1920 texture. Idling the main looper lets the camera open and build the
        // preview session.
        camera.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aPhoneWithoutACameraOrPreviewSizesClosesWithAMessage() {
        // An old file at the take's path is deleted when no camera is found.
        file.writeText("old")
        open()
        assertEquals(listOf(NativeCamera.State.CLOSED to "No camera is available."), states)
        assertFalse(file.exists())
        // A closed camera ignores a texture that arrives later and every other request.
        addCamera(sizes = true)
        open()
        camera.start(5_000)
        camera.finish()
        // After CLOSED, a new texture, a start and a finish add no state, even though a camera is
        // now present.
        assertEquals(1, states.size)

        val second = NativeCamera(context, file, { state, text -> states += state to text }) {}
        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera("1")
        addCamera(sizes = false)
        // This instance never calls attachPreview; the texture alone starts it.
        second.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        assertEquals(NativeCamera.State.CLOSED to "The camera cannot open a preview.", states.last())
    }

    @Test fun recordsATakeAndHandsOnlyAFileWithDataToTheOwner() {
        addCamera(sizes = true)
        // Nothing records before the preview session is ready.
        camera.start(5_000)
        assertEquals(emptyList<Pair<NativeCamera.State, String?>>(), states)
        open()
        assertEquals(listOf(NativeCamera.State.READY to null), states)
        camera.start(5_000)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the looper has run, starting goes through STARTING to RECORDING.
        assertEquals(
            listOf(NativeCamera.State.STARTING to null, NativeCamera.State.RECORDING to null),
            states.drop(1)
        )
        // The recorder stand-in writes nothing, so stopping now drops the take.
        camera.finish()
        assertEquals(NativeCamera.State.CLOSED to "The take was too short to save. Record again.", states.last())
        // No take is handed to the owner.
        assertEquals(emptyList<File>(), takes)

        states.clear()
        val kept = NativeCamera(context, file, { state, text -> states += state to text }) { takes += it }
        // Opened from a texture alone, with no TextureView attached.
        kept.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        shadowOf(Looper.getMainLooper()).idle()
        kept.start(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Data written before finish means the take is kept: the file is handed over, and no
        // further state follows RECORDING.
        file.writeText("frames")
        kept.finish()
        assertEquals(listOf(file), takes)
        assertEquals(NativeCamera.State.RECORDING, states.last().first)
    }
}
