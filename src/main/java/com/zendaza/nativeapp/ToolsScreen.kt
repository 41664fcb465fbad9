/*
 * The Tools section and the tool editor (placeholder until the Tools work lands).
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ToolsSection(model: EditorModel, onReactionStudio: () -> Unit) {
    Text("Tools")
}

@Composable
internal fun EditorHeader(title: String, onBack: () -> Unit, enabled: Boolean, step: String) {
    Text(title)
}

@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(content = content)
}

@Composable
internal fun SourcePreview(tool: Tool, source: Source) {
    Text(source.name)
}

@Composable
internal fun ActionRow(saved: Saved) {
    Text(saved.name)
}

@Composable
internal fun <T> ChoiceMenu(label: String, selected: T, options: List<T>, name: (T) -> String, enabled: Boolean, onSelect: (T) -> Unit) {
    Text(label)
}

internal fun leaveEditor(model: EditorModel, confirmLeave: MutableState<Boolean>) {
    confirmLeave.value = model.prepared.isNotEmpty()
}
