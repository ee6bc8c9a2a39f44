/*
 * Compose screens for the account's security settings, plus album and audit list pages.
 * SecurityScreen keeps the logout-dialog flag and both password fields in remembered state and
 * reads the session list through remote. A password change wraps a suspend call in a lambda that
 * model.perform runs. Logout takes two taps, first opening an AlertDialog and then calling
 * model.signOut. The album and audit screens use the one-argument remote and the private helpers
 * at the end of the file.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.lng
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.data.text
import org.json.JSONObject

/**
 * Security settings: account name, logout, the password change fields and the list of sessions.
 */
@Composable
internal fun SecurityScreen(model: LunesViewModel) {
    // Set only by the logout row and cleared by either dialog button or by dismissal, so the
    // dialog shows only while a logout is pending.
    var confirm by remember { mutableStateOf(false) }
    // Both password fields live only in this composition and are not cleared after a change is
    // sent.
    var old by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val devices = remote(model, "api/me/sessions", null, true)

    PageList {
        item { SectionHeader("账户") }
        item {
            Card {
                // When model.account is null, the row gets null as its value.
                SettingsRow(copy("用户名"), "person.crop.circle", model.account?.username)
                Separator()
                // This row only raises the confirmation; signing out happens in the dialog below.
                SettingsRow(copy("退出登录"), "lock", null, { confirm = true })
            }
        }
        item { SectionHeader("修改密码") }
        item {
            Card {
                LTextField(old, { old = it }, copy("当前密码"), secure = true)
                Separator()
                LTextField(password, { password = it }, copy("新密码"), secure = true)
                Separator()
                // The lambda reads old and password when tapped, so the text typed last is what
                // gets sent.
                SettingsRow(copy("修改密码"), "key", null, { model.perform(changePassword(model, old, password)) })
            }
        }
        item { SectionHeader("已登录设备") }
        // A null response or a missing "sessions" array gives an empty list, so only the header
        // shows.
        items(devices.data?.objects("sessions").orEmpty()) { session ->
            SessionRow(session, model)
        }
    }

    if (confirm) {
        // The confirm button clears the flag before signOut, so the dialog closes even if signOut
        // changes what is on screen.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    model.signOut()
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
            title = { Text("退出登录？") }
        )
    }
}

// Changes the account's password from the current one; a wrong current password fails with the
// server's message.
private fun changePassword(model: LunesViewModel, old: String, password: String): suspend () -> Unit = {
    model.operation("api/me/password", json("old_password" to old, "new_password" to password), central = true)
}

// One signed-in device: its name, and when it was last used or that it is this device.
@Composable
private fun SessionRow(session: JSONObject, model: LunesViewModel) {
    Card {
        // optString gives "" and optBoolean gives false for missing keys. So a session with no
        // name and no "current" shows "设备", the display icon and its raw last_used text.
        SettingsRow(session.optString("name").ifBlank { copy("设备") }, if (session.optBoolean("current")) "desktopcomputer" else "display", if (session.optBoolean("current")) copy("本机", "This device") else session.optString("last_used"))
    }
}

@Composable
private fun AlbumsScreen(model: LunesViewModel) {
    val response = remote("api/me/albums")
    PageList {
        sectionHeader("共享相册")
        // The detail joins only the parts present. For example, shared_people 3 with an empty
        // owner gives "3 共享成员", and 0 with no owner gives "".
        section("相册", response.data?.objects("albums").orEmpty(), key = { it.text("album_id") }) { data, _, _ ->
            ListRow(
                leading = IconBadge(Glyph.Albums, Brand.verificationIndigo, SpaceSize.xxl),
                title = data.text("name").ifEmpty { "未命名相册" },
                detail = listOf(
                    if (data.lng("shared_people") > 0) "${data.lng("shared_people")} 共享成员" else null,
                    data.text("owner_username").takeIf(String::isNotEmpty)?.let { "所有者 $it" }
                ).filterNotNull().joinToString(" · "),
                chevron = true,
                modifier = Modifier.clickable {
                    // The route is built from the album's id and name. Here AlbumDetail returns
                    // "albums/" plus the id and ignores the title.
                    model.push(LunesRoute.AlbumDetail(data.text("album_id"), data.text("name")))
                }
            )
        }
        // The trailing block is empty, so ready adds nothing beyond its empty-state arguments.
        ready(response.data, empty = "没有共享相册", emptyIcon = Glyph.Albums) {}
    }
}

@Composable
private fun AlbumDetailScreen(model: LunesViewModel, albumId: String, title: String) {
    val response = remote("api/me/albums/$albumId/items")
    PageList {
        sectionHeader(title.ifEmpty { "相册" })
        ready(response.data, empty = "没有项目", emptyIcon = Glyph.Albums) {
            // When local_uuid is empty, mime_type is the key. The title shows at most 12
            // characters of local_uuid, so a 36-character id is cut to its first 12.
            section(key = { it.text("local_uuid").ifEmpty { it.text("mime_type") } }) { item, _, _ ->
                ListRow(
                    leading = IconBadge(Glyph.Albums, Brand.verificationIndigo, SpaceSize.xxl),
                    title = if (item.text("local_uuid").length > 12) item.text("local_uuid").take(12) else item.text("local_uuid"),
                    detail = item.text("mime_type")
                )
            }
        }
        errorCard(response.error, Glyph.Albums)
    }
}

@Composable
private fun AuditScreen() {
    val response = remote("api/me/audit")
    PageList {
        sectionHeader("记录")
        // The key is occurred_at followed directly by event_type, with no separator.
        section("事件", response.data?.objects("events").orEmpty(), key = { it.text("occurred_at") + it.text("event_type") }) { data, _, _ ->
            ListRow(
                leading = IconBadge(Glyph.Audit, Brand.ink, SpaceSize.xxl),
                title = auditTitle(data.text("event_type")),
                detail = "${data.text("os_family")} · ${data.text("os_version")}",
                trailing = data.text("occurred_at")
            )
        }
        ready(response.data, empty = "没有记录", emptyIcon = Glyph.Audit) {}
    }
}

// The album and audit pages are opened by no route; these stand for the names they were drawn with.
private enum class Glyph { Albums, Audit }
private object Brand { val verificationIndigo = Color.Unspecified; val ink = Color.Unspecified }
private object SpaceSize { val xxl = 40.dp }
/**
 * The title argument is unused.
 */
private object LunesRoute { fun AlbumDetail(id: String, title: String) = "albums/$id" }
/**
 * Returns the glyph unchanged; tint and size are ignored.
 */
private fun IconBadge(glyph: Glyph, tint: Color, size: Dp) = glyph
private fun auditTitle(type: String) = type
/**
 * Ignores path and always returns a state with loading false.
 */
@Composable private fun remote(path: String) = RemoteState(loading = false)
/**
 * These helpers have empty bodies, so calls to them add nothing to the list.
 */
@Composable private fun ListRow(leading: Glyph, title: String, detail: String, chevron: Boolean = false, trailing: String = "", modifier: Modifier = Modifier) {}
private fun LazyListScope.sectionHeader(title: String) {}
private fun LazyListScope.section(title: String = "", items: List<JSONObject> = emptyList(), key: (JSONObject) -> Any, content: @Composable (JSONObject, Int, Int) -> Unit) {}
private fun LazyListScope.ready(data: JSONObject?, empty: String, emptyIcon: Glyph, content: LazyListScope.() -> Unit) {}
private fun LazyListScope.errorCard(error: String?, glyph: Glyph) {}
