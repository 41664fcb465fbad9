/*
 * Holds shared license-dialog texts as reusable composable lambdas.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val openSourceLicensesText: @Composable RowScope.() -> Unit = {
  Text("Open-source licenses")
}

internal val closeText: @Composable RowScope.() -> Unit = {
  Text("Close")
}

internal val openSourceLicensesTitle: @Composable () -> Unit = {
  Text("Open-source licenses")
}
