/*
 * Lists library entries loaded by one remote request, built from the chosen kind ("memories",
 * "files" or "rules"), the search text and a retry counter. The segment strip and search field
 * write into that state, which the request reads. The result's "entries" array drives the body:
 * memories go to MemoryCards, while files and rules become ItemRow cards whose icon, title and tap
 * action are read from each entry's JSON. Loading, empty and error states each add their own item
 * below the controls.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.WebAsset
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

@Composable
fun LibraryScreen(model: LunesViewModel, initial: String) {
    val context = LocalContext.current
    // remember has no key, so initial only seeds the first value; a later, different initial is
    // ignored while this composable stays.
    var kind by remember { mutableStateOf(initial) }
    var query by remember { mutableStateOf("") }
    // Bumped by the error card's retry to force a reload.
    var revision by remember { mutableIntStateOf(0) }
    // offset is always 0, so only the first page the server returns is shown.
    val page = remote(
        model,
        "api/client/library_list",
        json("kind" to kind, "offset" to 0, "query" to query),
        revision = revision,
    )
    val entries = page.data?.let { objects(it, "entries") }.orEmpty()
    PageList {
        item(content = resourcesHeadingItem)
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
                onValue = { query = it },
                hint = copy("搜索名称或路径"),
            )
        }
        // The placeholder shows only before any data arrives; during a reload the earlier entries
        // stay on screen.
        if (page.loading && page.data == null) item(content = settingsPlaceholderItem)
        // Non-empty memories render as one item; empty memories fall through to the branch below
        // with nothing to list.
        if (kind == "memories" && entries.isNotEmpty()) {
            item { MemoryCards(model, entries) }
        } else {
            // Lazy list keys must be unique; an entry without an id is keyed by its position.
            items(
                entries,
                key = { it.optString("id").ifBlank { "#${entries.indexOf(it)}" } },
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
                        // With id "a1" this pushes "document/a1"; an entry without an id reports
                        // its path, or the fallback text, as an error.
                        id.isNotBlank() -> ({ model.push("document/$id") })
                        else -> ({ model.showError(item.optString("path", "该文件"), false) })
                    },
                )
            }
        }
        // All three conditions must hold, so a failed request shows only the error card.
        if (!page.loading && entries.isEmpty() && page.error == null) item(content = noContentItem)
        page.error?.let { error ->
            item {
                // Incrementing revision changes an input passed to remote while kind and query
                // stay the same.
                ErrorCard(error) { revision += 1 }
            }
        }
    }
}

// One file or rule of the library: its icon, title and an optional line under it. Without onClick
// the row is not clickable.
@Composable
private fun ItemRow(icon: ImageVector, title: String, subtitle: String?, onClick: (() -> Unit)?) {
    val colors = LocalColors.current
    Card {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, null, Modifier.size(20.dp), tint = colors.accent)
            // weight(1f) gives the text the width left after the icon, so a long title ends in an
            // ellipsis on one line.
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.ink, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle != null) Text(subtitle, color = colors.muted, fontSize = 13.sp)
            }
        }
    }
}

// The entry's title, else its name or the last part of its path, else the fallback.
private fun JSONObject.userTitle(fallback: String): String =
    optString("title").ifBlank { optString("name").ifBlank { optString("path").substringAfterLast('/').ifBlank { fallback } } }
