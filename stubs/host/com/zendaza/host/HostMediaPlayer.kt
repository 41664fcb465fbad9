/*
 * Stands in for the phone's media player (android.media.MediaPlayer): a Robolectric shadow set for
 * every run in robolectric.properties, replacing Robolectric's own. Nothing is heard: it reads the
 * source's duration with MediaFile, and prepare, start, pause, seek and stop move a play position
 * along the (Robolectric) clock, calling the completion listener on the main looper when the end is
 * reached.
 */
package com.zendaza.host

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.FileDescriptor
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The play position is positionMs plus the clock time since startedAt while playing: start posts
 * complete for the time that remains, and pause, seekTo and stop add the elapsed time to
 * positionMs and cancel it.
 */
@Implements(MediaPlayer::class)
class HostMediaPlayer {
    @RealObject
    private lateinit var player: MediaPlayer
    private val handler = Handler(Looper.getMainLooper())
    private var durationMs = -1
    private var prepared = false
    private var playing = false
    /** Play position at the last start, pause or seek, and the clock time of that start. */
    private var positionMs = 0L
    private var startedAt = 0L
    private var onPrepared: MediaPlayer.OnPreparedListener? = null
    private var onCompletion: MediaPlayer.OnCompletionListener? = null
    private val complete = Runnable {
        playing = false
        positionMs = durationMs.toLong()
        onCompletion?.onCompletion(player)
    }

    @Implementation
    protected fun __constructor__(context: Context?, sessionId: Int) = Unit

    @Implementation
    protected fun setDataSource(path: String) = read { MediaFile.open(path) }

    @Implementation
    protected fun setDataSource(descriptor: FileDescriptor) = read { MediaFile.open(descriptor) }

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri) {
        if (uri.scheme == null || uri.scheme == "file") return setDataSource(checkNotNull(uri.path))
        val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("Cannot open $uri.")
        descriptor.use { read { MediaFile.open(it.fileDescriptor) } }
    }

    private fun read(open: () -> MediaFile) {
        val media = open()
        try {
            durationMs = (media.durationUs / 1000).toInt()
        } finally {
            media.close()
        }
    }

    @Implementation
    protected fun prepare() {
        if (durationMs < 0) throw IllegalStateException("No data source.")
        prepared = true
    }

    @Implementation
    protected fun prepareAsync() {
        prepare()
        // The platform prepares in the background, but here the player is already prepared when
        // this returns, and only the listener call is posted.
        handler.post { onPrepared?.onPrepared(player) }
    }

    @Implementation
    protected fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener?) {
        onPrepared = listener
    }

    @Implementation
    protected fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        onCompletion = listener
    }

    @Implementation
    protected fun start() {
        check(prepared) { "start called before prepare." }
        if (playing) return
        if (positionMs >= durationMs) positionMs = 0
        playing = true
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(complete, durationMs - positionMs)
    }

    @Implementation
    protected fun pause() {
        if (!playing) return
        positionMs = getCurrentPosition().toLong()
        playing = false
        handler.removeCallbacks(complete)
    }

    @Implementation
    protected fun seekTo(msec: Int) {
        val wasPlaying = playing
        pause()
        // The seek takes effect at once, where the platform seeks asynchronously.
        positionMs = msec.toLong().coerceIn(0, durationMs.toLong())
        if (wasPlaying) start()
    }

    @Implementation
    protected fun isPlaying() = playing

    @Implementation
    protected fun getDuration() = durationMs

    @Implementation
    protected fun getCurrentPosition(): Int =
        (if (playing) positionMs + SystemClock.uptimeMillis() - startedAt else positionMs).coerceAtMost(durationMs.toLong()).toInt()

    @Implementation
    protected fun stop() {
        pause()
        prepared = false
    }

    @Implementation
    protected fun reset() {
        stop()
        durationMs = -1
        positionMs = 0
    }

    @Implementation
    protected fun release() = reset()
}
