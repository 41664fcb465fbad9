/*
 * Adapts ReactionModel.cancel into a () -> Unit callback bound to one model receiver.
 */
package com.zendaza.nativeapp

internal class ReactionModelCancelReference(private val receiver: Any) : () -> Unit {
  override fun invoke() {
    (receiver as ReactionModel).cancel()
  }
}
