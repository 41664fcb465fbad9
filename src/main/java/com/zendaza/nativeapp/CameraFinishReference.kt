/*
 * Wraps a NativeCamera as a no-argument callback whose invoke calls finish.
 */
package com.zendaza.nativeapp

internal class CameraFinishReference(private val receiver: NativeCamera) : () -> Unit {
  override fun invoke() {
    receiver.finish()
  }
}
