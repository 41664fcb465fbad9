/*
 * Adapts ReactionModel.prepare into a () -> Unit callback bound to one model receiver.
 */
package com.zendaza.nativeapp

internal class ReactionModelPrepareReference(private val receiver: ReactionModel) : () -> Unit {
  override fun invoke() {
    receiver.prepare()
  }
}
