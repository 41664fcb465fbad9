/*
 * Drives a camera2 pipeline that shows a preview on a TextureView and records one take into the
 * given file, reporting state changes through onState and handing a finished file to onTake. After
 * attachPreview registers the listener, the texture becoming available picks a camera and preview
 * size, opens the device and builds a preview-only session, which moves the state to READY. start
 * then prepares a MediaRecorder and rebuilds the session with the recorder surface added, reaching
 * RECORDING once that session is configured. finish keeps the take, while fail and close tear
 * everything down; CLOSED is terminal and callbacks check it so late camera events are discarded.
 */
package com.zendaza.nativeapp

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import java.io.File
import kotlin.math.abs

class NativeCamera(
    private val context: Context,
    private val file: File,
    private val onState: (State, String?) -> Unit,
    private val onTake: (File) -> Unit,
) : AutoCloseable, TextureView.SurfaceTextureListener {
    /**
     * States advance OPENING, READY, STARTING, RECORDING; CLOSED can be entered from any of them
     * and nothing sets another state afterwards.
     */
    enum class State { OPENING, READY, STARTING, RECORDING, CLOSED }

    private var previewView: TextureView? = null
    private var previewSize: Size? = null
    /**
     * Kept after opening because start and fitPreview later read sizes, sensor orientation and
     * lens facing from it.
     */
    private var camera: CameraCharacteristics? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var preview: Surface? = null
    private var state = State.OPENING

    /**
     * Nothing opens until the view reports its surface through this listener.
     */
    fun attachPreview(view: TextureView) {
        previewView = view
        view.surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // A texture that arrives after close must not reopen the camera.
        if (state == State.CLOSED) return
        val manager = context.getSystemService(CameraManager::class.java)
        try {
            // Prefer the front-facing camera, otherwise take the first one listed.
            val identifier = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING)
                    ?.let { it == CameraCharacteristics.LENS_FACING_FRONT } == true
            } ?: manager.cameraIdList.firstOrNull() ?: error("No camera is available.")
            camera = manager.getCameraCharacteristics(identifier)
            // Sizes are scored by width difference plus height difference, so 1920x1080 scores
            // 640+360=1000 and 1280x720 scores 0; minByOrNull keeps the first of equal scores.
            val map = camera?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // Pick the preview size closest to 1280x720.
            previewSize = (map?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray())
                .minByOrNull { abs(it.width - 1280) + abs(it.height - 720) }
                ?: error("The camera cannot open a preview.")
            // The buffer gets the camera size rather than the view size, and fitPreview then
            // scales the view to match it.
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            fitPreview(width, height)
            // This Surface is the preview target of every session; close releases it.
            preview = Surface(texture)
            manager.openCamera(identifier, context.mainExecutor, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    // If closing happened while the device was opening, the device is closed at
                    // once instead of being stored.
                    if (state == State.CLOSED) return opened.close()
                    device = opened
                    try {
                        configure(record = false)
                    } catch (_: Exception) {
                        fail("The camera preview could not start.")
                    }
                }

                override fun onDisconnected(gone: CameraDevice) {
                    // The callback's device is closed here even if onOpened never stored it.
                    gone.close()
                    fail("The camera disconnected. Try opening it again.")
                }

                override fun onError(failed: CameraDevice, code: Int) {
                    failed.close()
                    fail(
                        when (code) {
                            // In-use and too-many-cameras codes get a message pointing at other
                            // apps; every other code gets the generic one.
                            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE,
                            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ->
                                "Another app is using the camera. Close it and try again."

                            else -> "The camera could not open. Try again or choose a reaction video."
                        },
                    )
                }
            })
        } catch (_: CameraAccessException) {
            // The error() calls above throw IllegalStateException, so their messages reach the
            // user through the next branch.
            fail("The camera is busy. Close other camera apps and try again.")
        } catch (error: Exception) {
            fail(error.message ?: "The camera could not open.")
        }
    }

    /**
     * Ignored unless the preview session is READY, so repeated calls during STARTING or RECORDING
     * do nothing.
     */
    fun start(maxDurationMs: Long) {
        if (state != State.READY) return
        state = State.STARTING
        onState(state, null)
        try {
            // Recording sizes are limited to widths 480 to 1920 and scored like the preview;
            // 640x480 scores 640+240=880, so 1280x720 still wins.
            val size = camera?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(MediaRecorder::class.java)
                ?.filter { it.width in 480..1920 }
                ?.minByOrNull { abs(it.width - 1280) + abs(it.height - 720) }
                ?: error("The camera cannot record a supported size.")
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else {
                // The Context constructor exists from API 31; older releases use the no-argument
                // one.
                @Suppress("DEPRECATION") MediaRecorder()
            }).also { recorder = it }.apply {
                // MediaRecorder needs sources before the output format and encoders after it, so
                // this order must be kept.
                setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(file.path)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoSize(size.width, size.height)
                setVideoFrameRate(30)
                setVideoEncodingBitRate(3_000_000)
                setAudioEncodingBitRate(96_000)
                setAudioSamplingRate(48_000)
                setMaxFileSize(256L * 1024L * 1024L)
                // The Int parameter forces clamping before narrowing; 500 becomes 1000, and values
                // beyond Int.MAX_VALUE are cut to it.
                setMaxDuration(maxDurationMs.coerceIn(1_000L, Int.MAX_VALUE.toLong()).toInt())
                val sensor = camera?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                // Display rotation constants run 0 to 3, so multiplying by 90 gives degrees.
                val rotation = context.getSystemService(WindowManager::class.java)
                    .defaultDisplay.rotation * 90
                // Front cameras add the display rotation, all others subtract it.
                val relative = sensor + if (
                    camera?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                ) rotation else -rotation
                // Brings negative sums back into 0..359: sensor 90 on a back camera with rotation
                // 270 gives -180, then -180 % 360 = -180, plus 360 = 180.
                setOrientationHint(((relative % 360) + 360) % 360)
                // Reaching the duration or the 256 MiB size limit ends the take through finish,
                // keeping the file.
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                        what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                    ) finish()
                }
                setOnErrorListener { _, _, _ -> fail("Recording stopped. Try again or choose a reaction video.") }
                // The recorder surface that configure adds as a session target is taken only after
                // prepare succeeds.
                prepare()
            }
            // The recorder itself is started later, in onConfigured of the new session.
            configure(record = true)
        } catch (_: Exception) {
            fail("Recording could not start. Check camera and microphone access and try again.")
        }
    }

    /**
     * A take is kept only when stop succeeds and the file is non-empty.
     */
    fun finish() {
        if (state != State.RECORDING) return
        val saved = try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, which
            // counts as an unsaved take.
            recorder?.stop()
            file.length() > 0L
        } catch (_: RuntimeException) {
            false
        }
        // close runs before onTake, so the recorder is released and the state is CLOSED when the
        // owner receives the file.
        close()
        if (saved) onTake(file)
        else {
            file.delete()
            // CLOSED is reported directly because close already set the state and fail would
            // return early.
            onState(State.CLOSED, "The take was too short to save. Record again.")
        }
    }

    /**
     * Returns silently until both device and preview surface exist; a recording session sends one
     * request to preview and recorder surfaces, so the preview keeps running while recording.
     */
    private fun configure(record: Boolean) {
        val opened = device ?: return
        val surface = preview ?: return
        // A device holds one active session, so the preview session is closed before the recording
        // one replaces it.
        session?.close()
        val targets = if (record) {
            // requireNotNull throws if no recorder was created; the callers catch it and report
            // through fail.
            listOf(surface, requireNotNull(recorder).surface)
        } else {
            listOf(surface)
        }
        val request = opened.createCaptureRequest(
            if (record) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW,
        ).apply { targets.forEach(::addTarget) }.build()
        val configurations = targets.map(::OutputConfiguration)
        opened.createCaptureSession(
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                configurations,
                context.mainExecutor,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(next: CameraCaptureSession) {
                        // A session configured after close is closed rather than stored.
                        if (state == State.CLOSED) return next.close()
                        session = next
                        try {
                            next.setRepeatingRequest(request, null, null)
                            // Frames are requested before the recorder starts, and the state
                            // changes after both, so RECORDING is reported only once recording is
                            // live.
                            if (record) recorder?.start()
                            state = if (record) State.RECORDING else State.READY
                            onState(state, null)
                        } catch (_: Exception) {
                            fail("The camera stream stopped. Try again.")
                        }
                    }

                    override fun onConfigureFailed(invalid: CameraCaptureSession) {
                        invalid.close()
                        fail("This camera configuration could not start.")
                    }
                },
            ),
        )
    }

    /**
     * The CLOSED guard reports only the first of several errors and leaves alone a file already
     * handed to onTake.
     */
    private fun fail(message: String) {
        if (state == State.CLOSED) return
        close()
        file.delete()
        onState(State.CLOSED, message)
    }

    /**
     * Each handle is closed and then cleared, so a second call only sets CLOSED again.
     */
    override fun close() {
        state = State.CLOSED
        session?.close()
        session = null
        device?.close()
        device = null
        recorder?.release()
        recorder = null
        preview?.release()
        preview = null
    }

    /**
     * Scales the view so the upright frame fits inside width by height with its aspect kept:
     * sensor 90, size 1280x720 and a 1080x1920 view give 720x1280, scale min(1.5, 1.5) and factors
     * 1 and 1.
     */
    private fun fitPreview(width: Int, height: Int) {
        val view = previewView ?: return
        val size = previewSize ?: return
        // A zero-sized view would divide by zero below.
        if (width <= 0 || height <= 0) return
        val sensor = camera?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val rotation = view.display?.rotation?.times(90) ?: 0
        // A sensor mounted at 90 or 270 degrees swaps the frame's width and height.
        val videoWidth = if (sensor % 180 == 0) size.width else size.height
        val videoHeight = if (sensor % 180 == 0) size.height else size.width
        val rotated = rotation % 180 != 0
        val scale = minOf(
            width / if (rotated) videoHeight.toFloat() else videoWidth.toFloat(),
            height / if (rotated) videoWidth.toFloat() else videoHeight.toFloat(),
        )
        val centerX = width / 2f
        val centerY = height / 2f
        val matrix = Matrix().apply {
            setScale(
                videoWidth * scale / width,
                videoHeight * scale / height,
                centerX,
                centerY,
            )
            postRotate(-rotation.toFloat(), centerX, centerY)
        }
        view.setTransform(matrix)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        // The texture keeps the camera size on every resize, regardless of the new view size.
        previewSize?.let { texture.setDefaultBufferSize(it.width, it.height) }
        fitPreview(width, height)
    }

    /**
     * Returning true lets the view release the SurfaceTexture once the camera is closed.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The owner is told, and a partial take is dropped, unless the camera was already closed.
        fail("The camera stream stopped. Try again.")
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
