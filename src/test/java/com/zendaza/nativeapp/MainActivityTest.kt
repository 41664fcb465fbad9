/*
 * The main screen as MainActivity starts it: the introduction on first launch and after
 * Settings › "Show introduction", and the Settings section's licence notices.
 */
package com.zendaza.nativeapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun introductionShowsOnFirstLaunchOnlyAndAgainFromSettings() {
        rule.onNodeWithText("Get started").assertExists()
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Settings").assertExists()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Skip").assertDoesNotExist()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Show introduction").performClick()
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("Show introduction").assertExists()
    }

    @Test fun settingsShowsTheOpenSourceLicenses() {
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Open-source licenses").performClick()
        rule.onNodeWithText("Apache License 2.0", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Apache License 2.0", substring = true).assertDoesNotExist()
    }
}
