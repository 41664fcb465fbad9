/*
 * The Reaction Studio screen (placeholder until the Reaction work lands).
 */
package com.zendaza.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ReactionStudio(onBack: () -> Unit) {
    Text("Reaction Studio")
}
