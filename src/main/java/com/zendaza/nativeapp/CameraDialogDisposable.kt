/*
 * Cleans up a camera dialog when its Compose effect is disposed. It closes the camera, stops any
 * original-clip player, and deletes the capture file unless the take was retained.
 */
package com.zendaza.nativeapp

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

class CameraDialogDisposable(
  private val controller: NativeCamera,
  private val captureFile: File,
  private val originalPlayer: MutableState<VideoView?>,
  private val retained: MutableState<Boolean>
) : DisposableEffectResult {
  /**
   * Both state holders are read here at dispose time, so the latest player and retained flag apply
   * rather than their values at creation.
   */
  override fun dispose() {
    controller.close()
    // The ?. call does nothing when no player was ever attached.
    originalPlayer.value?.stopPlayback()
    // The recorded file is kept only when the take was retained
    if (!retained.value) captureFile.delete()
  }
}
