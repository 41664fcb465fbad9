/*
 * Adapts ReactionModel.cancel into a () -> Unit callback bound to one model receiver.
 */
package com.zendaza.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReactionModelCancelReference(receiver: Any) :
  FunctionReferenceImpl(0, receiver, ReactionModel::class.java, "cancel", "cancel()V", 0), () -> Unit {
  override fun invoke() {
    (receiver as ReactionModel).cancel()
  }
}
