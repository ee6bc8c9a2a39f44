/*
 * Maps a settings page id to the screen that renders it, and builds the connection, WeChat,
 * updates, privacy and archives pages inline. SettingsDetail tests the id in written order: prefix
 * and exact matches go to dedicated screens, and anything unmatched gets an empty state. The
 * connection, archives and usage pages read a JSON result from remote and build rows from its
 * fields, with opt* defaults covering missing keys. Navigation, restore and delete actions go
 * through LunesViewModel, and the privacy page reads a bundled markdown asset instead.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

// Picks the screen for a settings page id; some pages build their list content inline.
@Composable fun SettingsDetail(model: LunesViewModel, page: String) {
    // Branch order matters: the "models" prefix catches any id starting with it, and "friends" is
    // matched exactly before the "friends/" prefix, so "friends/abc" opens FriendScreen with "abc"
    // (text after the first slash, so "friends/a/b" passes "a/b").
    when {
        page.startsWith("models") -> ModelsScreen(model, page)
        page == "profile" -> ProfileScreen(model)
        page == "security" -> SecurityScreen(model)
        page == "instances" -> InstancesScreen(model)
        page == "intelligence" -> IntelligenceScreen(model)
        page == "persona" -> PersonaScreen(model)
        page == "friends" -> FriendsScreen(model)
        page.startsWith("friends/") -> FriendScreen(model, page.substringAfter('/'))
        // These four ids share one screen, which receives the id to choose what to show.
        page == "appearance" || page == "timezone" || page == "feedback" || page == "notifications" -> PreferencesScreen(model, page)
        page == "announcements" -> AnnouncementsScreen(model)
        page == "usage" -> UsageScreen(model)
        page == "connection" -> {
            // Until a result arrives, data is null, so mode, name and workspaces below all fall
            // back to empty values.
            val status = remote(model, "console/api/status")
            PageList {
                val data = status.data
                val mode = data?.optString("mode").orEmpty()
                val workspaces = data?.let { objects(it, "workspaces") } ?: emptyList()
                val serverName = data?.optString("serverName").orEmpty()
                // True if at least one workspace reports ok; an empty list gives false.
                val healthy = workspaces.any { it.optBoolean("ok") }
                item { Card {
                    // Title falls back from server name to mode to the not-connected label.
                    Text(serverName.ifBlank { mode.ifBlank { "未连接" } }, color = LocalColors.current.ink, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp))
                    if (workspaces.isNotEmpty()) workspaces.forEach { ws ->
                        Separator()
                        // Label falls back from title to instanceId to a generic instance label.
                        val name = ws.optString("title").ifBlank { ws.optString("instanceId").ifBlank { "实例" } }
                        val instance = ws.optString("instanceId").trim()
                        // A workspace is current only when its trimmed instanceId is non-empty and
                        // equals the top-level instanceId; it then gets the desktop icon instead
                        // of the display icon.
                        val isCurrent = instance.isNotEmpty() && instance == data?.optString("instanceId").orEmpty()
                        val state = if (ws.optBoolean("ok")) "可用" else "不可用"
                        // An error text becomes the row detail only when non-blank; otherwise the
                        // detail is null.
                        val detail = ws.optString("error").takeIf { it.isNotBlank() }
                        SettingsRow(name, if (isCurrent) "desktopcomputer" else "display", detail) { Text(state, color = if (ws.optBoolean("ok")) LocalColors.current.accent else LocalColors.current.muted) }
                    }
                    // The relay note appears in relay mode only if some workspace is ok or a
                    // server name is present.
                    if (mode == "relay" && (healthy || serverName.isNotBlank())) {
                        Separator()
                        Text("中继连接", color = LocalColors.current.muted, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp))
                    }
                    if (mode == "local") {
                        data?.optString("localEndpoint")?.trim()?.takeIf { it.isNotEmpty() }?.let { endpoint ->
                            Separator()
                            val httpsReachable = endpoint.trimEnd('/').endsWith("/lunes-relay") ||
                                endpoint.trimEnd('/').endsWith("/relay") ||
                                endpoint.trimEnd('/').endsWith(":4812")
                            Text(copy(if (httpsReachable) "经 HTTPS 用约 15 秒延迟变化快照；无法实时推送" else "本机地址不含 HTTPS 中继，右上角刷新为一次性拉取"), color = LocalColors.current.muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp))
                        }
                    }
                } }
                // This warning sits outside the card and shows in local mode whenever relayUrl is
                // missing or blank; with no data the mode is empty, so it stays hidden.
                if (mode == "local" && data?.optString("relayUrl").isNullOrBlank()) item {
                    Text(copy("实时同步需中继：此地址未解析到 HTTPS。请确认 Mac 上 Bridge/中继 在线（默认 https://…/lunes-relay）。"), color = LocalColors.current.danger, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                }
            }
        }
        page == "wechat" -> PageList {
            item { WechatSleepHelpCard() }
            item { WechatContent(model) }
        }
        page == "updates" -> PageList {
            item { Text(copy("当前版本"), color = LocalColors.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            item { Card {
                SettingsRow("Lunes Android", "arrow.triangle.2.circlepath", "0.4.3 (1)")
                Separator()
                // Pushing "announcements" sends the user back through this same when, to
                // AnnouncementsScreen.
                SettingsRow(copy("公告板"), "megaphone", onClick = { model.push("announcements") })
            } }
        }
        page == "privacy" -> {
            val context = LocalContext.current
            val language = LocalLanguage.current
            // Keyed on language, so the asset is read again only when the language changes; "en"
            // picks the English file and any other value the Chinese one.
            val markdown = remember(language) {
                context.assets.open(if (language == "en") "privacy-en.md" else "privacy-zh.md").bufferedReader().use { it.readText() }
            }
            PageList {
                item { Text(copy("隐私政策"), color = LocalColors.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                item { MarkdownContent(markdown) }
            }
        }
        page == "archives" -> {
            val status = remote(model, "api/sessions?archived=1")
            PageList {
                item { Text(copy("已归档的会话可恢复或永久删除"), color = LocalColors.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                val sessions = status.data?.let { objects(it, "sessions") } ?: emptyList()
                // Each archived session shows its restore row followed by a full-width delete
                // button.
                items(sessions) { session ->
                    val id = session.optString("id").trim()
                    ArchivedSessionRow(session, model)
                    OutlinedButton(
                        onClick = { model.confirmDeleteSession(id, session.optString("title").sessionTitle().ifBlank { "会话" }) },
                        enabled = id.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = LocalColors.current.danger, disabledContentColor = LocalColors.current.muted)
                    ) {
                        Icon(Icons.Outlined.DeleteForever, contentDescription = null, tint = LocalColors.current.danger, modifier = Modifier.size(16.dp))
                        Text(copy("永久删除"), color = LocalColors.current.danger, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // The loading placeholder is appended after any rows already received, so they
                // stay visible during a reload.
                if (status.loading) item { Placeholder("chat", 1) }
            }
        }
        else -> PageList { item { EmptyState("设置子页", "这个设置页的信息架构已经恢复。") } }
    }
}

// The account's usage figures: credits, tokens and turns.
@Composable
private fun UsageScreen(model: LunesViewModel) {
    // Requests usage with a json object carrying offset 0.
    val usage = remote(model, "api/client/usage", json("offset" to 0))
    val total = usage.data?.optJSONObject("total")
    PageList {
        item(content = ComposableSingletonsSettingsScreens.usageHeading)
        // The placeholder shows only while nothing has loaded yet; on a reload with data present,
        // the previous figures stay on screen.
        if (usage.loading && usage.data == null) item(content = ComposableSingletonsSettingsScreens.usagePlaceholder)
        if (total != null) item {
            Card {
                // Three decimals, e.g. 1.23456 gives "1.235" and a missing value "0.000";
                // String.format uses the default locale, so the separator may be a comma.
                SettingsRow(copy("额度", "Credits"), "chart.bar.xaxis", "%.3f".format(total.optDouble("credits", 0.0)))
                Separator()
                // A missing token count shows as 0, since optLong defaults to zero.
                SettingsRow(copy("输入", "Input tokens"), "arrow.up", total.optLong("input_tokens").toString())
                Separator()
                SettingsRow(copy("输出", "Output tokens"), "arrow.down", total.optLong("output_tokens").toString())
                Separator()
                SettingsRow(copy("轮次", "Turns"), "bubble.left", total.optLong("turns").toString())
            }
        }
        // An error line is added after the totals, so stale figures and the error can appear
        // together.
        usage.error?.let { item { Text(it, color = LocalColors.current.danger, fontSize = 13.sp) } }
    }
}

// One archived session: its title and when it was last updated, with a restore button.
@Composable
private fun ArchivedSessionRow(session: JSONObject, model: LunesViewModel) {
    // The id is trimmed so whitespace-only ids count as empty and disable the restore button.
    val id = session.optString("id").trim()
    SettingsRow(session.optString("title").sessionTitle().ifBlank { copy("会话") }, "bubble.left", session.optString("updated")) {
        // Restoring goes through changeSession with the "restore" action and the session id.
        TextButton(onClick = { model.changeSession(id, "restore") }, enabled = id.isNotEmpty()) { Text(copy("恢复", "Restore")) }
    }
}

// A session title as a row shows it: trimmed.
private fun String.sessionTitle(): String = trim()

// The help card of the WeChat page; it shows nothing.
@Composable
private fun WechatSleepHelpCard() {}
