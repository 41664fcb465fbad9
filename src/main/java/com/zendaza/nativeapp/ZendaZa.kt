/*
 * The main screen. A first launch shows a short introduction until "Get started" or "Skip" closes
 * it; closeOnboarding remembers that in the "zendaza-settings" preferences, so later launches open
 * straight on the sections. A row of chips switches between the Destination sections (Download
 * only when the build has the downloader), and back from any other section returns to the first.
 * A shared text switches to Download, whose screen hands it to its model. Reaction Studio replaces
 * the sections while it is open. Your files lists the saved files of EditorModel with a name
 * search, a favourites filter, Open, Share and Delete; Settings can show the introduction again
 * and opens the third-party notices.
 */
package com.zendaza.nativeapp

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun ZendaZa(model: EditorModel, sharedText: String?, onShareHandled: () -> Unit) {
    val context = LocalContext.current
    val settings = remember(context) { context.getSharedPreferences("zendaza-settings", Context.MODE_PRIVATE) }
    // A missing key counts as true, so only a closed introduction is written.
    val onboarding = remember(settings) { mutableStateOf(settings.getBoolean("onboarding", true)) }
    val sections = remember { Destination.entries.filter { it != Destination.DOWNLOAD || BuildConfig.HAS_DOWNLOADER } }
    var section by rememberSaveable { mutableStateOf(sections.first()) }
    var reactionStudio by rememberSaveable { mutableStateOf(false) }
    // DownloadScreen clears the text once it has handed it on; a build without it drops the text.
    LaunchedEffect(sharedText) {
        if (sharedText != null) {
            if (BuildConfig.HAS_DOWNLOADER) { section = Destination.DOWNLOAD; reactionStudio = false } else onShareHandled()
        }
    }
    // Composed before the sections, so a back handler inside the Tools editor takes precedence.
    BackHandler(enabled = !onboarding.value && !reactionStudio && section != sections.first()) { section = sections.first() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            when {
                onboarding.value -> Introduction(settings, onboarding)
                reactionStudio -> ReactionStudio(onBack = { reactionStudio = false })
                else -> {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (destination in sections) {
                            FilterChip(section == destination, { section = destination }, { Text(destination.label) })
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        when (section) {
                            Destination.DOWNLOAD -> DownloadScreen(sharedText, onShareHandled)
                            Destination.TOOLS -> ToolsSection(model, onReactionStudio = { reactionStudio = true })
                            Destination.FILES -> FilesSection(model)
                            Destination.SETTINGS -> SettingsSection(onShowIntroduction = { onboarding.value = true })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hides the introduction and writes false under "onboarding", so the next launch skips it.
 */
internal fun closeOnboarding(settings: SharedPreferences, onboarding: MutableState<Boolean>) {
    settings.edit().putBoolean("onboarding", false).apply()
    onboarding.value = false
}

@Composable
private fun Introduction(settings: SharedPreferences, onboarding: MutableState<Boolean>) {
    val start = remember(settings, onboarding) { OnboardingCloseAction(settings, onboarding) }
    val skip = remember(settings, onboarding) { OnboardingSkipAction(settings, onboarding) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("Welcome to ZendaZa", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Download saves public videos and sounds, Tools edits your media, Your files keeps what you saved, and Settings holds the rest.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Button(start, Modifier.fillMaxWidth(), content = MainActivitySingletons.getStartedButton)
        TextButton(skip, Modifier.fillMaxWidth(), content = MainActivitySingletons.skipButton)
    }
}

@Composable
private fun FilesSection(model: EditorModel) {
    val context = LocalContext.current
    var query by rememberSaveable { mutableStateOf("") }
    var favorites by rememberSaveable { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<LibraryFile?>(null) }
    // Set when no app on the phone takes an intent.
    var notice by remember { mutableStateOf<String?>(null) }
    val launch = { intent: Intent ->
        notice = null
        try { context.startActivity(intent) } catch (_: ActivityNotFoundException) { notice = "No app on this phone can open this." }
    }
    // Files deleted or saved elsewhere show up each time the section opens.
    LaunchedEffect(model) { model.refreshFiles() }
    // saves is already newest first.
    val files = model.saves.filter { (!favorites || it.favorite) && it.saved.name.contains(query.trim(), ignoreCase = true) }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = MainActivitySingletons.searchFilenamesLabel, singleLine = true)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(favorites, { favorites = !favorites }, MainActivitySingletons.favoritesLabel)
                OutlinedButton({ launch(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)) }, content = MainActivitySingletons.openDownloadsButton)
            }
        }
        (notice ?: model.message)?.let { text -> item { Text(text) } }
        if (files.isEmpty()) {
            item { Text(if (model.saves.isEmpty()) "Files you save to Downloads appear here." else "No files match.") }
        }
        items(files, key = { it.saved.uri.toString() }) { file ->
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(file.saved.name, style = MaterialTheme.typography.titleMedium)
                        Text(Formatter.formatShortFileSize(context, file.bytes), style = MaterialTheme.typography.bodySmall)
                    }
                    IconToggleButton(file.favorite, { model.favorite(file) }) {
                        Icon(if (file.favorite) Icons.Filled.Star else Icons.Outlined.Star, contentDescription = "Favorite", tint = if (file.favorite) ThemeColor.ink else ThemeColor.line)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ launch(openIntent(file.saved)) }, content = MainActivitySingletons.openButton)
                    TextButton({ launch(shareIntent(file.saved)) }, content = MainActivitySingletons.shareButton)
                    TextButton({ deleting = file }, content = MainActivitySingletons.deleteButton)
                }
            }
        }
    }
    deleting?.let { file ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = MainActivitySingletons.deleteFileQuestion,
            text = { Text(file.saved.name) },
            confirmButton = { TextButton({ deleting = null; model.delete(file) }, content = MainActivitySingletons.deleteFileButton) },
            dismissButton = { TextButton({ deleting = null }, content = MainActivitySingletons.keepFileButton) },
        )
    }
}

@Composable
private fun SettingsSection(onShowIntroduction: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("ZendaZa ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onShowIntroduction, content = MainActivitySingletons.showIntroductionButton)
        ProLicenseNotice()
    }
}
