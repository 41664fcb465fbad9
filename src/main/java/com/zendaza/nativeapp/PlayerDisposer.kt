/*
 * Effect cleanup that releases the MediaPlayer held in the state when the effect leaves
 * composition or restarts.
 */
package com.zendaza.nativeapp

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PlayerDisposer(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing if no player was stored.
        playerState.value?.release()
    }
}
