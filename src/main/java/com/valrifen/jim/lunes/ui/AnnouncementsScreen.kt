/*
 * Fetches an announcement history document once, when the screen first composes, and shows it as a
 * scrolling list of cards. A single remembered RemoteState holds the loading, data and error
 * values. The LaunchedEffect replaces that state once, with either the response or the exception
 * message, and recomposition then redraws the list from it. Each card reads its fields through the
 * str, objects and boolean helpers.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.BuildConfig
import com.valrifen.jim.lunes.data.LunesApi
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.boolean
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.data.str

@Composable
internal fun AnnouncementsScreen(model: LunesViewModel) {
    var state by remember { mutableStateOf(RemoteState()) }
    val lang = LocalLanguage.current
    // Loads the announcement history once, without an auth token.
    LaunchedEffect(Unit) {
        // Any exception from the request ends loading and keeps only its message. If that message
        // is null, the error line below is skipped.
        state = try {
            RemoteState(data = LunesApi(BuildConfig.ACCOUNT_URL, { "" }).request("control-assets/announcement-history.json"), loading = false)
        } catch (e: Exception) {
            RemoteState(loading = false, error = e.message)
        }
    }
    PageList {
        item {
            // This shadows the outer lang with the same composition local, read inside the item
            // scope.
            val lang = LocalLanguage.current
            Heading(if (lang == "zh") copy("公告") else "Announcements", if (lang == "zh") copy("发布记录") else "Release history")
        }
        if (state.loading) item(content = ComposableSingletonsSettingsScreens.bulletinPlaceholder)
        // If the data is null or has no items list, orEmpty gives an empty list, so no cards
        // render.
        items(state.data?.objects("items").orEmpty()) { item ->
            val colors = LocalColors.current
            Card {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Pill(item.str("version") ?: "")
                        Pill(item.str("date") ?: "")
                        // The releaseMode pill appears only when that field is present, while
                        // version, date and status fall back to an empty pill.
                        item.str("releaseMode")?.let { Pill(it) }
                        // The weighted spacer takes the leftover width, which pushes the status
                        // pill to the row's end.
                        Spacer(Modifier.weight(1f)); Pill(item.str("status") ?: "")
                    }
                    Text(localize(item.str("title") ?: "", lang), style = MaterialTheme.typography.titleMedium)
                    Text(localize(item.str("summary") ?: "", lang), color = colors.muted)
                    // Each change entry becomes its own dash-prefixed muted line.
                    item.objects("changes").forEach { Text("- ${localize(it.str("text") ?: "", lang)}", color = colors.muted) }
                    // The two update flags are checked independently, so both notices can appear
                    // on one card.
                    if (item.boolean("requiresAppUpdate")) Text(if (lang == "zh") copy("WeChat 配套应用需要更新。") else "WeChat companion app update is required.", color = colors.accent)
                    if (item.boolean("requiresMirrorUpdate")) Text(if (lang == "zh") copy("移动互联网安全优化版可能仍停留在之前的版本。") else "MIMS mirror may still be on a previous version.", color = colors.muted)
                }
            }
        }
        // The error text is added after any cards, as the list's last item.
        if (state.error != null) item { Text(state.error ?: "", color = LocalColors.current.danger) }
    }
}

// Announcement texts come in one language; they show as written.
private fun localize(text: String, language: String) = text
