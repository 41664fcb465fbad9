/*
 * Behaves the same as OnboardingCloseAction: invoking it calls closeOnboarding with the held
 * preferences and state.
 */
package com.zendaza.nativeapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnboardingSkipAction(
    private val settings: SharedPreferences,
    private val onboarding: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeOnboarding(settings, onboarding)
    }
}
