package com.valrifen.jim.lunes.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun PluginScreen(id: String, connected: Boolean, entry: JSONObject?, catalog: RemoteState<JSONArray>, model: LunesViewModel, onBack: () -> Unit) {
    val context: Context = LocalContext.current
    var revision by remember { mutableIntStateOf(0) }
    var credential by remember { mutableStateOf("") }
    // The Gmail address is prefilled from the address saved under this plugin's id.
    var email by remember { mutableStateOf(PrefsStore(context).prefs.getString("plugin_oauth_email_$id", "").orEmpty()) }
    // Write access starts on for websearch, telegram, x and gmail; every other plugin starts
    // read-only.
    var write by remember { mutableStateOf(id == "websearch" || id == "telegram" || id == "x" || id == "gmail") }
    PluginShell(id, entry, onBack) {
        PageList {
            item { Heading(if (id == "wechat") copy("微信") else id.replaceFirstChar { it.uppercase() }) }
            item { AsyncImage("file:///android_asset/plugins/$id.png", id, Modifier.size(56.dp).clip(RoundedCornerShape(13.dp))) }
            if (id == "wechat") {
                item { WechatContent(model) }
            } else if (connected) {
                item {
                    Card {
                        SettingsRow(copy("已连接"), "checkmark.circle")
                        Separator()
                        SettingsRow(copy("断开连接"), "link", onClick = {
                            model.perform { model.api.pluginsDisconnect(id); model.api.installedProviders(); revision++ }
                        })
                    }
                }
            } else if (id == "openai-docs") {
                item {
                    // This plugin needs no credentials, so it installs and connects with an empty
                    // JSON object.
                    MainButton(copy("安装")) { model.perform { model.api.pluginsInstall("openai-docs"); model.api.pluginsConnect("openai-docs", "{}"); model.api.installedProviders(); revision++ } }
                }
            } else if (id == "github" && entry?.optBoolean("oauth_configured") == true) {
                item {
                    Card {
                        SettingsRow(copy("允许写入"), "shield") { Switch(write, { write = it }) }
                    }
                }
                item { MainButton(copy("使用 GitHub 连接", "Connect with GitHub"), !model.loading) { model.perform { model.connectGithubOauth(context, write) } } }
            } else {
                item {
                    Card {
                        if (id == "gmail") {
                            LTextField(email, { email = it }, copy("Gmail 邮箱"))
                            Separator()
                        }
                        LTextField(credential, { credential = it }, copy(if (id == "gmail") "应用专用密码" else "API Token"), true)
                        Separator()
                        SettingsRow(copy("允许写入"), "shield") { Switch(write, { write = it }) }
                    }
                }
                item {
                    // Saving needs a non-blank credential, and for Gmail a non-blank address too.
                    MainButton(if (id == "telegram") copy("绑定 Bot") else copy("保存"), !model.loading && credential.isNotBlank() && (id != "gmail" || email.isNotBlank())) {
                        model.perform {
                            // Gmail sends the app password and the trimmed address; other plugins
                            // send the token as bot_token with a read or write mode. Telegram and
                            // websearch also repeat the mode under options. install_first is set
                            // so one call both installs and connects.
                            model.api.pluginsConnect(id, JSONObject(mapOf("install_first" to true, "credentials" to (if (id == "gmail") mapOf("app_password" to credential, "gmail_user_email" to email.trim()) else mapOf("mode" to if (write) "write" else "read", "tokens" to mapOf("bot_token" to credential)))) + if (id == "telegram" || id == "websearch") mapOf("options" to mapOf("mode" to if (write) "write" else "read")) else emptyMap()).toString())
                            model.api.installedProviders()
                            // For Telegram the token field is overwritten with the binding code,
                            // so the entered token no longer stays in state after saving.
                            if (id == "telegram") credential = model.api.telegramBindingCode()["binding_code"].orEmpty()
                            revision++
                        }
                    }
                }
            }
            if (id == "telegram" && connected) {
                item {
                    Card {
                        SettingsRow(copy("生成绑定码"), "key", onClick = { model.perform { credential = model.api.telegramBindingCode()["binding_code"].orEmpty(); revision++ } })
                        // A missing binding_code becomes an empty string, which hides the code.
                        if (credential.isNotBlank()) Text(credential, Modifier.padding(16.dp), fontSize = 24.sp)
                    }
                }
            }
            if (catalog.error != null) {
                item { ErrorCard(catalog.error) { revision++ } }
            }
        }
    }
}
