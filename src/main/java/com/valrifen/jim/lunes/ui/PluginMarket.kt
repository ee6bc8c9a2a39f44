/*
 * Renders the plugin screen as an adaptive grid with three tabs: installed plugins, the market,
 * and tools. The screen loads the plugin list and the tool groups through remote, filters plugin
 * items by tab and search text, and lays them out as cards, while the tools tab flattens every
 * group's items instead. Each plugin card reads id, installed, enabled and canRun from its JSON
 * object and sends card clicks, switch changes and the button press to the LunesViewModel. A
 * fixture model hides the switch and passes false to the button.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import coil.compose.AsyncImage
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

@Composable
fun PluginMarket(model: LunesViewModel) {
    // Holds the tab key: "market" lists every plugin, "installed" lists only installed ones, and
    // "tools" swaps the plugin cards for tool rows.
    var selected by remember { mutableStateOf("installed") }
    var query by remember { mutableStateOf("") }
    // Only the error card's retry increments this, and it is passed to the plugins request.
    var revision by remember { mutableIntStateOf(0) }

    // Both remote calls sit outside any tab branch, so they run on every composition whatever tab
    // is selected.
    val plugins = remote(model, "console/api/plugins", json("action" to "refresh"), revision = revision)
    val tools = remote(model, "api/tools")

    // For example, in the installed tab an item with installed false is dropped, while in the
    // market tab it stays. A query of "cal" keeps a plugin named "Calendar" because the match
    // ignores case. Null data gives an empty list.
    val items = plugins.data?.objects("items")?.filter {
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
        // This item is empty, but with spacedBy(12.dp) it still adds one gap above the tab strip.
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
        // Only the plugins request is checked, so this empty row also appears on the tools tab
        // while the first plugin load has no data yet.
        if (plugins.loading && plugins.data == null) {
            item(span = { GridItemSpan(maxLineSpan) }) {}
        }
        if (selected != "tools") {
            // Cards are keyed by plugin id, so Compose keeps each card with its plugin when the
            // filter changes which plugins are shown.
            items(items, key = { it.optString("id") }) { PluginItem(it, model) }
        } else {
            // For example, groups [{items:[a,b]},{items:[c]}] become [a,b,c]. These rows have no
            // key and are tracked by position.
            val toolItems = tools.data?.objects("groups")?.flatMap { it.objects("items") }.orEmpty()
            items(toolItems) { ToolItem(it) }
        }
        // Only a plugins error shows a card here, after all other items and on any tab.
        plugins.error?.let { item(span = { GridItemSpan(maxLineSpan) }) { ErrorCard(it) { revision++ } } }
    }
}

@Composable
private fun PluginItem(item: JSONObject, model: LunesViewModel) {
    val id = item.optString("id")
    val installed = item.optBoolean("installed")
    val fixture = model.fixture

    // If enabled is missing, the switch shows as on. If canRun is missing, the plugin counts as
    // able to run, so no warning appears.
    val pluginOn = runCatching { item.optBoolean("enabled", true) }.getOrDefault(true)
    val deviceOk = runCatching { item.optBoolean("canRun", true) }.getOrDefault(true)

    val colors = LocalColors.current
    Column(
        Modifier
            .background(colors.card, RoundedCornerShape(Token.card))
            .border(1.dp, colors.line, RoundedCornerShape(Token.card))
            .clickable { if (id.isNotBlank()) model.push("plugin/$id") }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon takes all leftover width through weight, which keeps the switch at the
            // row's end.
            AsyncImage("file:///android_asset/plugins/$id.png", id, Modifier.weight(1f).height(32.dp), alignment = Alignment.CenterStart)
            if (installed && !fixture) {
                Switch(
                    checked = pluginOn,
                    onCheckedChange = { model.setPluginEnabled(id, it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.card,
                        checkedTrackColor = colors.accent,
                        uncheckedTrackColor = colors.bubble,
                        uncheckedBorderColor = colors.line,
                    )
                )
            }
        }
        // The label falls back from name to id and then to the placeholder. For example,
        // {"id":"notes"} with no name shows "notes".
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
            color = colors.muted,
            style = MaterialTheme.typography.labelSmall
        )
        // Warn when an installed plugin is marked as unable to run.
        if (installed && !deviceOk) {
            Text(
                copy("无法运行插件"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = colors.danger,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The label and the action both follow installed. An installed plugin navigates just like
        // a card click, while any other plugin runs the install inside model.perform.
        MainButton(
            if (installed) copy("使用") else copy("安装"),
            !fixture,
            {
                // Installing runs the plugin operation and then reloads the plugin list; a failed
                // install shows as the model's error and reloads nothing.
                if (installed) model.push("plugin/$id")
                else model.perform {
                    pluginOperation(model, json("action" to "install", "plugin" to id))
                    model.detailRevision += 1
                }
            }
        )
    }
}

// One tool of the tools tab: its title (or name) and what it does.
@Composable
private fun ToolItem(item: JSONObject) {
    Card {
        // optString returns an empty string for absent keys, so a tool with neither title nor name
        // gets a blank title rather than null.
        SettingsRow(item.optString("title").ifBlank { item.optString("name") }, "wrench", item.optString("description"))
    }
}
