/*
 * Adapts ReactionModel.removeTake into a () -> Unit callback bound to one model, casting the
 * receiver on each invoke.
 */
package com.zendaza.nativeapp

internal class ReactionModelRemoveTakeReference(private val receiver: Any) : () -> Unit {
  override fun invoke() {
    (receiver as ReactionModel).removeTake()
  }
}
