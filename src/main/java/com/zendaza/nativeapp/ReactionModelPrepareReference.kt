/*
 * Adapts ReactionModel.prepare into a () -> Unit callback, casting the bound receiver to
 * ReactionModel on each invoke.
 */
package com.zendaza.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReactionModelPrepareReference(receiver: Any) :
  FunctionReferenceImpl(0, receiver, ReactionModel::class.java, "prepare", "prepare()V", 0), () -> Unit {
  override fun invoke() {
    (receiver as ReactionModel).prepare()
  }
}
