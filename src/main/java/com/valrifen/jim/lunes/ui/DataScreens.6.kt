package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.WebAsset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects

@Composable
fun LibraryScreen(model: LunesViewModel, initial: String) {
    val context = LocalContext.current
    // Initial is read only on first composition; a later different initial does not reset the
    // selected kind.
    var kind by remember { mutableStateOf(initial) }
    var query by remember { mutableStateOf("") }
    // Bumped by the error card's retry to force a reload.
    var revision by remember { mutableIntStateOf(0) }
    // Kind, query and revision all feed this request; offset is fixed at 0, so only the first page
    // is asked for.
    val page = remote(
        model,
        "api/client/library_list",
        json("kind" to kind, "offset" to 0, "query" to query),
        revision = revision,
    )
    // No data yet, or no entries field, gives an empty list rather than null.
    val entries = page.data?.let { objects(it, "entries") }.orEmpty()
    PageList {
        item { LibraryHeader() }
        item {
            SegmentStrip(
                options = listOf("memories" to copy("记忆"), "files" to copy("文件"), "rules" to copy("规则")),
                selected = kind,
                onSelect = { kind = it },
            )
        }
        item {
            SearchField(
                value = query,
                onValueChange = { query = it },
                label = copy("搜索名称或路径"),
            )
        }
        // The spinner shows only before any data arrives, so a reload keeps the previous rows
        // visible.
        if (page.loading && page.data == null) item { LoadingIndicator() }
        if (kind == "memories" && entries.isNotEmpty()) {
            item { MemoryCards(model, entries) }
        } else {
            // Lazy list keys must be unique, so every entry needs a distinct id.
            items(
                entries,
                key = { it.optString("id") },
            ) { item ->
                val id = item.optString("id")
                ItemRow(
                    icon = when {
                        kind == "rules" -> Icons.Filled.Rule
                        item.optString("kind") == "pdf" -> Icons.Filled.PictureAsPdf
                        item.optString("kind") == "adapter" -> Icons.Filled.WebAsset
                        else -> Icons.Filled.Description
                    },
                    title = item.userTitle("该资料"),
                    subtitle = if (item.optBoolean("indexedLocally")) copy("已索引到本机") else null,
                    onClick = when {
                        kind == "memories" -> null
                        // Entries without an id cannot open a detail and show an error naming
                        // their path instead.
                        id.isNotBlank() -> ({ model.openDetail("file", id) })
                        else -> ({ model.showError(item.optString("path", "该文件"), false) })
                    },
                )
            }
        }
        // Empty and error states are exclusive, so the card never sits under an empty message.
        if (!page.loading && entries.isEmpty() && page.error == null) item { EmptyMessage() }
        page.error?.let { error ->
            item {
                ErrorCard(error) { revision += 1 }
            }
        }
    }
}
