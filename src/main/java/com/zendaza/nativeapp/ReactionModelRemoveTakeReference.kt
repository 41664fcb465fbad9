/*
 * Adapts ReactionModel.removeTake into a () -> Unit callback bound to one model, casting the
 * receiver on each invoke.
 */
package com.zendaza.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReactionModelRemoveTakeReference(receiver: Any) :
  FunctionReferenceImpl(0, receiver, ReactionModel::class.java, "removeTake", "removeTake()V", 0), () -> Unit {
  override fun invoke() {
    (receiver as ReactionModel).removeTake()
  }
}
