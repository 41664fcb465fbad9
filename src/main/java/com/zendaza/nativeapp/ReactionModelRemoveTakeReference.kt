/*
 * Adapts ReactionModel.removeTake into a () -> Unit callback bound to one model.
 */
package com.zendaza.nativeapp

internal class ReactionModelRemoveTakeReference(private val receiver: ReactionModel) : () -> Unit {
  override fun invoke() {
    receiver.removeTake()
  }
}
