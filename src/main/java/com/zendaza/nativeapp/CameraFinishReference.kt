/*
 * Wraps a receiver as a no-argument callback whose invoke casts it to NativeCamera and calls
 * finish.
 */
package com.zendaza.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class CameraFinishReference(receiver: Any) :
  FunctionReferenceImpl(0, receiver, NativeCamera::class.java, "finish", "finish()V", 0), () -> Unit {
  override fun invoke() {
    (receiver as NativeCamera).finish()
  }
}
