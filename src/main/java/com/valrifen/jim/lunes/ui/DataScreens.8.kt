package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.data.text
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(model: LunesViewModel) {
    var query by remember { mutableStateOf("") }
    var scope by remember { mutableStateOf("all") }
    var debounced by remember { mutableStateOf("") }
    // Debounce typing before the query is sent to the server.
    LaunchedEffect(query) {
        // Each keystroke restarts this effect and cancels the pending delay, so only a 220 ms
        // pause in typing updates the query that is sent.
        delay(220L)
        // Trimming means edits that only add or remove outer spaces send the same query.
        debounced = query.trim()
    }
    // A scope change is sent at once, without the typing delay.
    val state = remote(model, "api/client/search", json("query" to debounced, "scope" to scope, "offset" to 0))
    val content: LazyListScope.() -> Unit = remember(state, model) {
        {
            item { SpaceTop() }
            item {
                SearchField(
                    value = query,
                    onValue = { query = it },
                    hint = copy("搜索所有内容", "Search everything"),
                    autoFocus = true,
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
            // The placeholder shows only before the first result, so a reload keeps the previous
            // results on screen.
            if (state.loading && state.data == null) {
                item { PageEmpty() }
            }
            // No data or no "items" gives an empty list.
            val items = state.data?.objects("items").orEmpty()
            items(items) { item ->
                SearchItemCard(
                    value = item,
                    onClick = {
                        when (item.text("kind")) {
                            "chat" -> model.openChat()
                            "task" -> model.openTask(item.text("id"))
                            "memory" -> model.openMemory(item.text("id"))
                        }
                    },
                )
            }
            // The error shows below any results that are still listed.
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
