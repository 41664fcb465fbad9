/*
 * Shows a text button that opens a scrollable dialog with the third-party notices read from the
 * app's bundled assets. A remembered flag drives the dialog, and the notice text is read only
 * while the dialog is showing.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Text button that opens a dialog showing the bundled third-party notices. */
@Composable
fun ProLicenseNotice() {
    val context = LocalContext.current
    // This uses plain remember, not rememberSaveable, so the dialog closes if the activity is
    // recreated.
    var showDialog by remember { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) {
        openSourceLicensesText()
    }
    if (showDialog) {
        // The remember caches the text across recompositions. It leaves composition when the
        // dialog closes, so each reopening reads the asset again.
        val notice = remember(context) {
            // If the asset is missing, open throws, and the exception propagates out of
            // composition.
            context.assets.open("THIRD-PARTY-NOTICES.txt")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }
        // Tapping outside and the confirm button both clear the flag. The text area is capped at
        // 360 dp and scrolls for longer notices.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { openSourceLicensesTitle() },
            text = {
                Text(
                    text = notice.trim(),
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) {
                    closeText()
                }
            },
        )
    }
}
