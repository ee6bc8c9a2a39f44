package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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

@Composable
fun PluginMarket(model: LunesViewModel) {
    var selected by remember { mutableStateOf("installed") }
    var query by remember { mutableStateOf("") }
    var revision by remember { mutableIntStateOf(0) }

    val plugins = remote(model, "console/api/plugins", json("action" to "refresh"), revision = revision)
    val tools = remote(model, "api/tools")

    val pluginFeed = plugins.data

    // "market" lists every plugin and "installed" only installed ones. A blank query matches all;
    // otherwise the name is matched ignoring case. Missing data gives an empty list.
    val items = pluginFeed?.objects("items")?.filter {
        // The apple plugin is never listed.
        (it.optString("id") != "apple") && (selected == "market" || it.optBoolean("installed")) &&
                (query.isBlank() || it.optString("name").contains(query, ignoreCase = true))
    }.orEmpty()

    LazyVerticalGrid(
        columns = GridCells.Adaptive(155.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 116.dp, end = 24.dp, bottom = 126.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // This empty full-width item still takes a row plus the 12 dp spacing.
        item(span = { GridItemSpan(maxLineSpan) }) {}
        item(span = { GridItemSpan(maxLineSpan) }) {
            SegmentStrip(
                listOf(
                    "installed" to copy("已安装"),
                    "market" to copy("市场"),
                    "tools" to copy("工具")
                ),
                selected,
                { selected = it }
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            SearchField(query, { query = it }, copy("搜索插件"))
        }
        // This placeholder shows only before the first data arrives, not during later refreshes.
        if (plugins.loading && plugins.data == null) {
            item(span = { GridItemSpan(maxLineSpan) }) {}
        }
        if (selected != "tools") {
            // Grid keys must be unique, so the listed plugins need distinct ids. A missing id keys
            // as an empty string.
            items(items, key = { it.optString("id") }) { PluginItem(it, model) }
        } else {
            // Tools from all groups are flattened into one list, keyed by position.
            val toolItems = tools.data?.objects("groups")?.flatMap { it.objects("items") }.orEmpty()
            items(toolItems) { ToolItem(it) }
        }
        // Only plugin-feed errors show, on every tab. Retry increments revision, which the plugin
        // request is given.
        plugins.error?.let { item(span = { GridItemSpan(maxLineSpan) }) { ErrorCard(it) { revision++ } } }
    }
}

@Composable
private fun PluginItem(item: JSONObject, model: LunesViewModel) {
    val id = item.optString("id")
    val installed = item.optBoolean("installed")
    // When FIXTURE is set, the switch is hidden and the action button is disabled.
    val fixture = FIXTURE != null

    // A missing or unreadable "enabled" counts as on.
    val pluginOn = runCatching { item.optBoolean("enabled", true) }.getOrDefault(true)
    // A missing "canRun" counts as runnable, so the warning shows only when it is explicitly
    // false.
    val deviceOk = runCatching { item.optBoolean("canRun", true) }.getOrDefault(true)

    Column(
        Modifier
            .background(LunesColor.Glass, LunesShape.card)
            .border(1.dp, LunesColor.GlassStroke, LunesShape.card)
            .clickable { if (id.isNotBlank()) model.openPlugin(id) }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LunesActions.emoji(id), modifier = Modifier.weight(1f), fontSize = 26.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (installed && !fixture) {
                // The checked state is read from the feed item, not held locally.
                Switch(
                    checked = pluginOn,
                    onCheckedChange = { model.setPluginEnabled(id, it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = LunesColor.Text,
                        checkedTrackColor = LunesColor.Glow,
                        uncheckedTrackColor = LunesColor.TabBackground,
                        uncheckedBorderColor = LunesColor.GlassStroke,
                    )
                )
            }
        }
        // Falls back to the id, then to a placeholder, when the name is blank.
        Text(
            item.optString("name").ifBlank { id.ifBlank { copy("未命名插件") } },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
        Text(
            if (installed) copy("已安装") else copy("可安装"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = LunesColor.TextSecondary,
            style = MaterialTheme.typography.labelSmall
        )
        // Warn when an installed plugin is marked as unable to run.
        if (installed && !deviceOk) {
            Text(
                copy("无法运行插件"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = LunesColor.Warning,
                style = MaterialTheme.typography.labelSmall
            )
        }
        PrimaryPillButton(
            if (installed) copy("使用") else copy("安装"),
            !fixture,
            {
                // Installing first sets "subpage" to "plugins" and sends the install action only
                // from onSuccess, so a failed update sends nothing. A null data object is left
                // unchanged.
                if (installed) model.openPlugin(id)
                else model.updateData(
                    mutation = { data ->
                        data?.put("subpage", "plugins")
                    },
                    onSuccess = {
                        model.runAction(BackendAction("install-plugin", mapOf("id" to id)))
                    }
                )
            }, full = true, modifier = Modifier

        )
    }
}
