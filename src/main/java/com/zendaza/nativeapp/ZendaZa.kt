/*
 * The main screen (placeholder until the Main work lands).
 */
package com.zendaza.nativeapp

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ZendaZa(model: EditorModel, sharedText: String?, onShareHandled: () -> Unit) {
    Text("ZendaZa")
}

internal fun closeOnboarding(settings: SharedPreferences, onboarding: MutableState<Boolean>) {
    onboarding.value = false
}
