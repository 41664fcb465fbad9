/*
 * Function object that hides onboarding by passing the held preferences and visibility state to
 * closeOnboarding.
 */
package com.zendaza.nativeapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnboardingCloseAction(
    private val settings: SharedPreferences,
    private val onboarding: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeOnboarding(settings, onboarding)
    }
}
