/*
 * Builds a search page that sends the typed text and the chosen scope to a remote search endpoint,
 * then lists the returned hits. The text is trimmed and debounced before it is sent. The result
 * drives one lazy list of a heading, the search field, a scope strip, the hits and status rows.
 * Tapping a hit opens a chat, task or document screen, chosen by the hit's kind.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.data.text
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun SearchScreen(model: LunesViewModel) {
    // The field shows query, but only debounced is sent, so each keystroke does not start a
    // request.
    var query by remember { mutableStateOf("") }
    var scope by remember { mutableStateOf("all") }
    var debounced by remember { mutableStateOf("") }
    // Debounce typing before the query is sent to the server.
    LaunchedEffect(query) {
        // A change to query restarts this effect and cancels the pending delay, so debounced
        // changes only after 220 ms with no typing; typing "a" then "ab" within that time sends
        // only "ab".
        delay(220L)
        debounced = query.trim()
    }
    // Scope is not debounced, so picking a segment searches at once; offset stays 0, so only the
    // first page is asked for.
    val state = remote(model, "api/client/search", json("query" to debounced, "scope" to scope, "offset" to 0))
    val content: LazyListScope.() -> Unit = remember(state, model) {
        {
            item(content = searchHeadingItem)
            item {
                SearchField(
                    value = query,
                    onValue = { query = it },
                    hint = copy("搜索所有内容", "Search everything"),
                    autofocus = true,
                )
            }
            item {
                SegmentStrip(
                    options = listOf(
                        "all" to copy("全部"),
                        "chat" to copy("对话"),
                        "tasks" to copy("任务"),
                        "memories" to copy("记忆"),
                    ),
                    selected = scope,
                    onSelect = { scope = it },
                )
            }
            // The placeholder shows only before any data arrives; while a later search loads, the
            // previous hits stay on screen.
            if (state.loading && state.data == null) {
                item(content = searchPlaceholderItem)
            }
            // Missing data, or a response without "items", gives an empty list.
            val items = state.data?.objects("items").orEmpty()
            // A hit whose kind is not chat, task or memory does nothing when tapped.
            items(items) { item ->
                SearchItemCard(
                    value = item,
                    onClick = {
                        when (item.text("kind")) {
                            "chat" -> model.openChat(item.text("id"))
                            "task" -> model.push("task/${item.text("id")}")
                            "memory" -> model.push("document/${item.text("id")}")
                        }
                    },
                )
            }
            // A finished search for a query that matched nothing says so.
            if (!state.loading && items.isEmpty() && debounced.isNotEmpty() && state.error == null) {
                item(content = noContentItem)
            }
            state.error?.let { message ->
                item {
                    Text(
                        text = message,
                        color = LocalColors.current.danger,
                    )
                }
            }
        }
    }
    PageList(content)
}

// One search hit as a card: its title with an icon for its kind, then its preview cut to three
// lines.
@Composable
private fun SearchItemCard(value: JSONObject, onClick: () -> Unit) {
    Card {
        val kind = value.optString("kind")
        // Any kind other than chat or task, including memory or no kind at all, gets the document
        // icon.
        SettingsRow(
            title = value.optString("title"),
            icon = if (kind == "chat") "bubble.left" else if (kind == "task") "checklist" else "doc.text",
            onClick = onClick,
        )
        val preview = value.optString("preview")
        // With a blank preview the card shows only the title row.
        if (preview.isNotBlank()) {
            Text(
                preview,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                color = LocalColors.current.muted,
                fontSize = 13.sp,
                maxLines = 3,
            )
        }
    }
}
