/*
 * Hosts the Compose UI and feeds it plain text shared from other apps. Share intents, at launch or
 * later, are written into an observable field. The composition passes that field to ZendaZa with
 * a callback that clears it, so each share is handled once. The theme maps ThemeColor values onto
 * a Material light scheme.
 */
package com.zendaza.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new share recomposes the screen; null means no share is pending.
     */
    private var sharedText by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first composition already sees a share that launched the
        // app.
        receiveShare(intent)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = ThemeColor.accent,
                    onPrimary = ThemeColor.surface,
                    secondaryContainer = ThemeColor.tint,
                    onSecondaryContainer = ThemeColor.ink,
                    background = ThemeColor.paper,
                    onBackground = ThemeColor.ink,
                    surface = ThemeColor.surface,
                    onSurface = ThemeColor.ink,
                    surfaceVariant = ThemeColor.tint,
                    onSurfaceVariant = ThemeColor.muted,
                    outline = ThemeColor.line,
                ),
            ) {
                // viewModel() keeps the same EditorModel across configuration changes.
                val model: EditorModel = viewModel()
                ZendaZa(model, sharedText) { sharedText = null }
            }
        }
    }

    /**
     * Handles shares sent to an instance that already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveShare(intent)
    }

    // Accepts plain text shared from other apps, capped at 4000 characters.
    private fun receiveShare(intent: Intent) {
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            // A missing extra sets null, and 5000 characters are cut to the first 4000.
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.take(4000)
        }
    }
}
