/*
 * Adapts ReactionModel.set into a (ReactionSettings) -> Unit callback that forwards every settings
 * object it receives to the bound model.
 */
package com.zendaza.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReactionModelSetReference(receiver: Any) :
  FunctionReferenceImpl(1, receiver, ReactionModel::class.java, "set", "set(Lcom/zendaza/nativeapp/ReactionSettings;)V", 0), (ReactionSettings) -> Unit {
  override fun invoke(p1: ReactionSettings) {
    (receiver as ReactionModel).set(p1)
  }
}
