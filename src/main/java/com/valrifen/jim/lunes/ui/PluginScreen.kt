/*
 * Renders the settings page for one plugin, chosen by id, as a lazy page list. It loads the
 * account's connectors and the instance's plugin catalog, takes the entry matching the id from the
 * first and falls back to the second. From that entry's connected flag and the id it picks one
 * panel: the WeChat content, a disconnect card, a one-step install, a GitHub sign-in, or a
 * credential form. The counter, credential, address and write-access values are passed as state
 * objects into operations run through model.perform, and bumping the counter gives both remote
 * loads a new revision. Extra service panels appear only for a connected entry once
 * model.memoryUnlocked is set.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valrifen.jim.lunes.R
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

/**
 * The id is matched against each loaded item's id field and also picks the panel below by
 * comparison with fixed literal values.
 */
@Composable fun PluginScreen(model: LunesViewModel, id: String) {
    // The counter, credential, address and write access are held as state objects, so the
    // connector helpers can update them.
    val revisionState = remember { mutableIntStateOf(0) }
    // The delegates read and write through the state objects, so the UI and the helpers that
    // receive those objects share one value.
    var revision by revisionState
    val credentialState = remember { mutableStateOf("") }
    var credential by credentialState
    // The address starts from the preference stored under plugin_oauth_email_ followed by the id,
    // or an empty string when none is stored.
    val emailState = remember { mutableStateOf(model.prefs.getString("plugin_oauth_email_$id", "").orEmpty()) }
    var email by emailState
    // Adding a credential is gated on an explicit acknowledgement.
    var ack by remember { mutableStateOf(false) }
    // Write access starts on for websearch, telegram, x and gmail, and off for every other id,
    // such as github.
    val writeState = remember { mutableStateOf(id == "websearch" || id == "telegram" || id == "x" || id == "gmail") }
    var write by writeState
    val context = LocalContext.current
    // The revision passed is the sum of the local counter and the model's detail revision, so
    // incrementing either gives a new value, for example 2 plus 3 becoming 3 plus 3.
    val connectors = remote(model, "api/me/connectors", central = true, revision = revision + model.detailRevision)
    // The instance's plugins, for a plugin the account's connectors do not list.
    val catalog = remote(model, "console/api/plugins", json("action" to "refresh"), revision = revision)
    // Null while the connectors have not loaded or when no item has this id; if ids repeat, the
    // first match wins.
    val connector = connectors.data?.let { objects(it, "items") }?.firstOrNull { it.optString("id") == id }
    // The account's connector of this id, else the instance's plugin of this id.
    val entry = connector ?: catalog.data?.objects("items")?.firstOrNull { it.optString("id") == id }
    // With no entry from either source, the plugin counts as not connected.
    val connected = entry?.optBoolean("connected") ?: false
    // The list builder is remembered under these keys and rebuilt only when one of them changes;
    // the credential, address and acknowledgement values are read inside item content, which
    // recomposes on its own.
    PageList(remember(model, id, connected, connector, context, connectors, entry, catalog, model.memoryUnlocked) { {
        val info = connector?.optJSONObject("info")
        // The native credential panel is shown only for plugins that declare no view.
        // The detail impression leads, like artwork.
        item { DetailArt(info, (info?.optString("service") ?.ifEmpty { id } ) ?: id) }
        // WeChat is checked first, so its content shows whether or not it is connected; the later
        // branches are tried in order and only the first match applies.
        if (id == "wechat") {
            item { WechatContent(model) }
        } else if (connected) {
            item {
                Card {
                    SettingsRow(copy("已连接"), "checkmark.circle")
                    Separator()
                    SettingsRow(copy("断开连接"), "link", onClick = {
                        // An account connector is disconnected there; an instance plugin through
                        // its plugin operation.
                        model.perform { if (connector != null) disconnectConnector(model, id, revisionState) else { pluginOperation(model, json("action" to "disconnect", "plugin" to id)); revision++ } }
                    })
                }
            }
        } else if (id == "openai-docs") {
            item {
                // This plugin needs no credentials, so one operation installs and connects it.
                MainButton(copy("安装")) { model.perform { installDocs(model, revisionState) } }
            }
        } else if (id == "github" && entry?.optBoolean("oauth_configured") == true) {
            item {
                Card {
                    SettingsRow(copy("允许写入"), "shield") { Switch(write, { write = it }) }
                }
            }
            // The write-access state object is passed, so the connect flow reads the switch's
            // current value; the button is disabled while the model is loading.
            item { MainButton(copy("使用 GitHub 连接", "Connect with GitHub"), !model.loading) { model.perform { startGithubConnect(model, context, writeState) } } }
        } else {
            item {
                Card {
                    if (id == "gmail") {
                        LTextField(email, { email = it }, copy("Gmail 邮箱"))
                        Separator()
                    }
                    // Gmail asks for an app password below the address; every other id asks for an
                    // API token.
                    LTextField(credential, { credential = it }, copy(if (id == "gmail") "应用专用密码" else "API Token"), true)
                    Separator()
                    SettingsRow(copy("允许写入"), "shield") { Switch(write, { write = it }) }
                }
            }
            // Acknowledging needs a non-blank credential, but clearing the credential afterwards
            // leaves the acknowledgement set.
            item { Button(onClick = { ack = true }, enabled = credential.isNotBlank()) { Text(stringResource(R.string.i_understand), style = MaterialTheme.typography.labelMedium) } }
            // With an account connector a save button is shown; without one, the instance plugin's
            // button appears only after the acknowledgement.
            if (connector != null) item {
                // Saving needs a non-blank credential, for Gmail a non-blank address too, and the
                // acknowledgement.
                MainButton(if (id == "telegram") copy("绑定 Bot") else copy("保存"), !model.loading && credential.isNotBlank() && (id != "gmail" || email.isNotBlank()) && ack) {
                    model.perform {
                        // Configuration runs first and the acknowledgement is reset only after it
                        // returns; for Telegram, pairing follows and receives the same credential
                        // state.
                        configureConnector(model, id, emailState, credentialState, writeState, revisionState)
                        ack = false
                        if (id == "telegram") pairTelegram(model, credentialState, revisionState)
                    }
                }
            } else item { if (ack) pluginScreenButton(model, id, credentialState, emailState, writeState, revisionState) }
        }
        // For a connected Telegram this card follows the disconnect card from the connected
        // branch.
        if (id == "telegram" && connected) {
            item {
                Card {
                    SettingsRow(copy("生成绑定码"), "key", onClick = { model.perform { pairTelegram(model, credentialState, revisionState) } })
                    // A missing code becomes an empty string, which hides the code.
                    if (credential.isNotBlank()) Text(credential, Modifier.padding(16.dp), fontSize = 24.sp)
                }
            }
        }
        // The plugin's own surface renders only once a memory is open.
        if (model.memoryUnlocked) {
            // The actions sheet sits between the artwork and the surface; only when connected.
            if (connected) item { ucAddByManifest(model, connector) }
            if (connected) {
                // True when any string in manifest.capabilities.provides starts with view, for
                // example view.panel; a missing object or array at any level gives false.
                val declaresView = (connector?.optJSONObject("manifest")
                    ?.optJSONObject("capabilities")
                    ?.optJSONArray("provides"))
                    ?.let { provides -> (0 until provides.length()).any { provides.optString(it).startsWith("view") } } ?: false
                if (!declaresView) {
                    item { SectionHeader(stringResource(R.string.plugin_service)) }
                    item { Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // This masked field shares its credential state with the form above.
                        OutlinedTextField(value = credential, onValueChange = { credential = it }, modifier = Modifier.weight(1f), singleLine = true, visualTransformation = PasswordVisualTransformation(),
                            placeholder = { Text(stringResource(R.string.plugin_credential_placeholder)) }, textStyle = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = { ack = true }, enabled = credential.isNotBlank()) { Text(stringResource(R.string.i_understand), style = MaterialTheme.typography.labelMedium) }
                        Spacer(Modifier.width(6.dp))
                        // The service is the info's service, or the id when that is empty; the
                        // counter is bumped in the completion callback, while credential and
                        // acknowledgement are cleared right after the call is made.
                        Button(onClick = { model.addConnector(JSONObject().put("service", info?.optString("service") ?.ifEmpty { id }).put("payload", credential)) { revision++ }.also { credential = ""; ack = false } }, enabled = credential.isNotBlank() && ack) { Text(stringResource(R.string.plugin_add)) }
                    } }
                    // For outlook, the address state and its setter are handed over; onDone clears
                    // both the address and the acknowledgement, and the trailing lambda sets the
                    // acknowledgement.
                    if (info?.optString("service") == "outlook") item { GoogleConnector(email = email, onEmail = { email = it }, onRevision = { revision++ }, onDone = { email = ""; ack = false }) { ack = true } }
                    if (info?.optString("service") == "icloud") item { Text(stringResource(R.string.icloud_note), style = MaterialTheme.typography.bodySmall, color = LocalColors.current.accent) }
                    // Only the calendar/tasks credential+server granularity is specific to a calendar connector.
                    if (info?.optString("service") in setOf("dav","nextcloud","proton","icloud","ovh")) items(model.dataCredentialLinks()) { link ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(link.optString("label"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            // Links the row's server and credential pair, then bumps the counter
                            // at once, without waiting on the link call.
                            TextButton(onClick = { model.linkCalResources(link.optString("server"), link.optString("credential")); revision++ }) { Text(stringResource(R.string.calendar_select_resources), style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                    if (info?.optString("service") in setOf("youtube","spotify","mastodon","bluesky")) item {
                        // Imports under the service name, or the id when it is empty, passes an
                        // empty completion and bumps the counter right away.
                        TextButton(onClick = { model.importServiceMemory(info?.optString("service") ?.ifEmpty { id } ?: id) {}; revision++ }) { Text(stringResource(R.string.social_import), style = MaterialTheme.typography.labelSmall) }
                    }
                    // metadata-peer: shows the peer grants.
                    if (info?.optString("service") == "metadata-peer") {
                        item { SectionHeader(stringResource(R.string.metadata_peer_grants)) }
                        item { GrantsPanel() }
                    }
                }
            }
        }
        // Only catalog load errors are shown; retrying increments the counter, which gives both
        // loads a new revision.
        if (catalog.error != null) {
            item { ErrorCard(catalog.error) { revision++ } }
        }
    } })
}

// The plugin's name and icon at the top of its page.
@Composable
private fun DetailArt(info: JSONObject?, id: String) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // WeChat gets a fixed label; any other name is shown with its first character uppercased,
        // so github becomes Github.
        Heading(if (id == "wechat") copy("微信") else id.replaceFirstChar { it.uppercase() })
        // The icon loads from the app assets under plugins, named by the same value, such as
        // plugins/github.png, at 56 dp with 13 dp rounded corners.
        AsyncImage("file:///android_asset/plugins/$id.png", id, Modifier.size(56.dp).clip(RoundedCornerShape(13.dp)))
    }
}

// The plugin's own surface below opens only once model.memoryUnlocked, which nothing sets yet;
// these stand for its pieces with the least that compiles.
@Composable
private fun ucAddByManifest(model: LunesViewModel, connector: JSONObject?) {}

@Composable
private fun GoogleConnector(email: String, onEmail: (String) -> Unit, onRevision: () -> Unit, onDone: () -> Unit, onAcknowledge: () -> Unit) {}

@Composable
private fun GrantsPanel() {}
