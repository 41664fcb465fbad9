/*
 * Wraps a receiver as a no-argument callback whose invoke casts it to NativeCamera and calls
 * finish.
 */
package com.zendaza.nativeapp

internal class CameraFinishReference(private val receiver: Any) : () -> Unit {
  override fun invoke() {
    (receiver as NativeCamera).finish()
  }
}
