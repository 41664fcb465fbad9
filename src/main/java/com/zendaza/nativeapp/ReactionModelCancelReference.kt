/*
 * Adapts ReactionModel.cancel into a () -> Unit callback bound to one model receiver.
 */
package com.zendaza.nativeapp

internal class ReactionModelCancelReference(private val receiver: ReactionModel) : () -> Unit {
  override fun invoke() {
    receiver.cancel()
  }
}
