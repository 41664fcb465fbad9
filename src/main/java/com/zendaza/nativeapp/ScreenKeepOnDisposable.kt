/*
 * Puts a view's keep-screen-on flag back to a stored value when a Compose effect is disposed.
 */
package com.zendaza.nativeapp

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class ScreenKeepOnDisposable(
  private val exporting: Boolean,
  private val view: View,
  private val previous: Boolean
) : DisposableEffectResult {
  override fun dispose() {
    // When exporting was false at creation, disposal leaves the flag untouched.
    if (exporting) view.keepScreenOn = previous
  }
}
