/*
 * Adapts ReactionModel.prepare into a () -> Unit callback, casting the bound receiver to
 * ReactionModel on each invoke.
 */
package com.zendaza.nativeapp

internal class ReactionModelPrepareReference(private val receiver: Any) : () -> Unit {
  override fun invoke() {
    (receiver as ReactionModel).prepare()
  }
}
