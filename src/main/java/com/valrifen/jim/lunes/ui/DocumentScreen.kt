/*
 * Shows one library document: DocumentScreen requests it by id through remote and renders its
 * entries or, when there are none, its content as Markdown. Tapping an entry stores it in editing
 * and its content in text, which opens the edit dialog. Saving sends library_update through
 * model.perform and then bumps revision, the same counter the error card's retry bumps, which
 * changes the value passed to remote. ResourceRow draws each entry, and elapsed turns its date
 * into a localized age label.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

// Loads one library document, shows its entries or content,
// and offers editing of an entry with a confirm dialog.
@Composable fun DocumentScreen(model: LunesViewModel, id: String) {
    var revision by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var text by remember { mutableStateOf("") }
    // The offset is fixed at 0, so only the first page is asked for, and revision is the only
    // argument the screen ever changes.
    val state = remote(model, "api/client/library_read", json("id" to id, "offset" to 0), revision = revision)
    // Keyed on state, the list builder is rebuilt only when the load result changes, not while the
    // dialog text is typed.
    PageList(remember(state) { {
        item { Heading(copy("词库", "Library"), copy("书架与文档", "Library")) }
        when {
            // The placeholder shows only before any data arrives; during a reload with earlier
            // data, the old entries or content stay on screen.
            state.loading && state.data == null -> item { Placeholder("article", rows = 2) }
            // Lazy list keys must be unique, so entry ids must not repeat; a click seeds the
            // dialog with that entry's content.
            state.data?.let { objects(it, "entries") }?.isNotEmpty() == true -> items(objects(state.data, "entries"), key = { it.optString("id") }) { item ->
                ResourceRow(item.optString("title"), item.optString("excerpt"), item.optString("tag"), elapsed(item.optLong("date")), false, { editing = item; text = item.optString("content") }) {}
            }
            else -> item { MarkdownContent(state.data?.optString("content").orEmpty()) }
        }
        // Errors are listed after whatever data is present, and retry only increments revision.
        if (state.error != null) item { ErrorCard(state.error) { revision += 1 } }
    } })
    // Save sends the stored entry's id with the edited text; revision and editing change only
    // inside perform, after the update call.
    if (editing != null) AlertDialog(onDismissRequest = { editing = null }, title = { Text(copy("编辑文档", "Edit")) }, text = { Card { LTextField(text, { text = it }, copy("内容"), multiline = true) } }, confirmButton = { TextButton(onClick = { val item = editing!!; model.perform { model.operation("api/client/library_update", json("id" to item.optString("id"), "content" to text)); revision += 1; editing = null } }) { Text(copy("保存", "Save")) } }, dismissButton = { TextButton(onClick = { editing = null }) { Text(copy("取消", "Cancel")) } })
}

// One entry of a document: title, excerpt, tag and age; a click opens it for editing.
@Composable
private fun ResourceRow(title: String, excerpt: String, tag: String, age: String, selected: Boolean, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    val colors = LocalColors.current
    Card(Modifier.clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // selected only changes the weight, and DocumentScreen always passes false.
                if (title.isNotBlank()) Text(title, color = colors.ink, fontSize = 17.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (excerpt.isNotBlank()) Text(excerpt, color = colors.muted, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped, so an entry with both reads like "tag · 3 h ago", and
                // one with neither shows an empty line.
                Text(listOf(tag, age).filter(String::isNotBlank).joinToString(" · "), color = colors.muted, fontSize = 12.sp)
            }
            trailing()
        }
    }
}

// How long ago a time in epoch seconds was: minutes, hours or days; blank for no time.
@Composable
private fun elapsed(seconds: Long): String {
    if (seconds <= 0) return ""
    // Whole minutes since the given time, clamped at zero so future times read as just now; 7,500
    // seconds ago gives 125.
    val minutes = ((System.currentTimeMillis() / 1000 - seconds) / 60).coerceAtLeast(0)
    return when {
        minutes < 1 -> copy("刚刚", "just now")
        minutes < 60 -> copy("$minutes 分钟前", "$minutes min ago")
        // Integer division floors the hours, so 125 minutes gives 2 h ago.
        minutes < 60 * 24 -> copy("${minutes / 60} 小时前", "${minutes / 60} h ago")
        else -> copy("${minutes / 60 / 24} 天前", "${minutes / 60 / 24} d ago")
    }
}
