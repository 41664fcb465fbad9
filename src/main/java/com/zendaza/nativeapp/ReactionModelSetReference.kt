/*
 * Adapts ReactionModel.set into a (ReactionSettings) -> Unit callback that forwards every settings
 * object it receives to the bound model.
 */
package com.zendaza.nativeapp

internal class ReactionModelSetReference(private val receiver: ReactionModel) : (ReactionSettings) -> Unit {
  override fun invoke(settings: ReactionSettings) {
    receiver.set(settings)
  }
}
