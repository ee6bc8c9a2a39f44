package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

// Loads one library document, shows its entries or content,
// and offers editing of an entry with a confirm dialog.
@Composable fun DocumentScreen(model: LunesViewModel, id: String) {
    // Bumping this counter makes remote() fetch the document again, both on retry and after a
    // save.
    var revision by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var text by remember { mutableStateOf("") }
    val state = remote(model, "api/client/library_read", json("id" to id, "offset" to 0), revision = revision)
    // The list content is rebuilt only when the fetch state changes.
    PageList(remember(state) { {
        item { ScreenHeader(copy("词库", "Library"), copy("书架与文档", "Library"), {}) }
        when {
            // Placeholders show only before the first result, so a reload keeps the previous
            // entries on screen.
            state.loading && state.data == null -> item { LoadingList(2) }
            // Entry ids serve as lazy list keys and must be unique. Without entries, the
            // document's own content is shown instead.
            state.data?.let { objects(it, "entries") }?.isNotEmpty() == true -> items(objects(state.data, "entries"), key = { it.optString("id") }) { item ->
                ResourceRow(item.optString("title"), item.optString("excerpt"), item.optString("tag"), elapsed(item.optLong("date")), false, { editing = item; text = item.optString("content") }) {}
            }
            else -> item { MarkdownContent(state.data?.optString("content").orEmpty()) }
        }
        if (state.error != null) item { ErrorCard(state.error) { revision += 1 } }
    } })
    // The dialog closes and the document reloads only after the update request returns.
    if (editing != null) AlertDialog(onDismissRequest = { editing = null }, title = { Text(copy("编辑文档", "Edit")) }, text = { Card { LTextField(text, { text = it }, copy("内容"), multiline = true) } }, confirmButton = { TextButton(onClick = { val item = editing!!; model.perform { model.request("api/client/library_update", json("id" to item.optString("id"), "content" to text)); revision += 1; editing = null } }) { Text(copy("保存", "Save")) } }, dismissButton = { TextButton(onClick = { editing = null }) { Text(copy("取消", "Cancel")) } })
}
