package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.R
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

@Composable fun PluginScreen(model: LunesViewModel, id: String) {
    var revision by remember { mutableIntStateOf(0) }
    var credential by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Adding a credential is gated on an explicit acknowledgement.
    var ack by remember { mutableStateOf(false) }
    val cryptoContext = LocalContext.current
    // Summing the two counters means a local bump or a change to the model's detailRevision gives
    // a new key, so the connector list is fetched again.
    val connectors = remote(model, "api/me/connectors", central = true, revision = revision + model.detailRevision)
    // This is null when the list has not loaded yet or has no item with this id, and every read
    // below copes with that.
    val connector = connectors.data?.let { objects(it, "items") }?.firstOrNull { it.optString("id") == id }
    // A connector that is missing or has no "connected" flag counts as not connected, which hides
    // the actions sheet and the service panel.
    val connected = connector?.optBoolean("connected") ?: false
    PageList(remember(model, id, connected, connector, cryptoContext, connectors) { {
        val info = connector?.optJSONObject("info")
        // The native credential panel is shown only for plugins that declare no view.
        // The detail impression leads, like artwork.
        item { DetailArt(info, (info?.optString("service") ?.ifEmpty { id } ) ?: id) }
        // The plugin's own surface renders only once a memory is open.
        if (model.memoryUnlocked) {
            // The actions sheet sits between the artwork and the surface; only when connected.
            if (connected) item { ucAddByManifest(model, connector) }
            if (connected) {
                // A missing manifest, capabilities or "provides" list counts as declaring no view.
                // Any "provides" entry that starts with "view" counts as declaring one.
                val declaresView = (connector?.optJSONObject("manifest")
                    ?.optJSONObject("capabilities")
                    ?.optJSONArray("provides"))
                    ?.let { provides -> (0 until provides.length()).any { provides.optString(it).startsWith("view") } } ?: false
                if (!declaresView) {
                    item { SectionHeader(stringResource(R.string.plugin_service)) }
                    item { Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(value = credential, onValueChange = { credential = it }, modifier = Modifier.weight(1f), singleLine = true, visualTransformation = PasswordVisualTransformation(),
                            placeholder = { Text(stringResource(R.string.plugin_credential_placeholder)) }, textStyle = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(8.dp))
                        // This only records the acknowledgement. It can be pressed once the
                        // credential is non-blank.
                        Button(onClick = { ack = true }, enabled = credential.isNotBlank()) { Text(stringResource(R.string.i_understand), style = MaterialTheme.typography.labelMedium) }
                        Spacer(Modifier.width(6.dp))
                        // The service falls back to the id when "service" is empty. The credential
                        // and the acknowledgement are cleared as soon as addConnector is called,
                        // while the revision is bumped only from its callback.
                        Button(onClick = { model.addConnector(JSONObject().put("service", info?.optString("service") ?.ifEmpty { id }).put("payload", credential)) { revision++ }.also { credential = ""; ack = false } }, enabled = credential.isNotBlank() && ack) { Text(stringResource(R.string.plugin_add)) }
                    } }
                    // The acknowledgement is shared with this panel: its last argument sets it,
                    // and onDone resets it.
                    if (info?.optString("service") == "outlook") item { GoogleConnector(email = email, onEmail = { email = it }, onRevision = { revision++ }, onDone = { email = ""; ack = false }) { ack = true } }
                    if (info?.optString("service") == "icloud") item { Text(stringResource(R.string.icloud_note), style = MaterialTheme.typography.bodySmall, color = ucAccent) }
                    // Only the calendar/tasks credential+server granularity is specific to a calendar connector.
                    if (info?.optString("service") in setOf("dav","nextcloud","proton","icloud","ovh")) items(model.dataCredentialLinks()) { link ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(link.optString("label"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            // The revision is bumped straight after linking, so the list is
                            // fetched again.
                            TextButton(onClick = { model.linkCalResources(link.optString("server"), link.optString("credential")); revision++ }) { Text(stringResource(R.string.calendar_select_resources), style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                    if (info?.optString("service") in setOf("youtube","spotify","mastodon","bluesky")) item {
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
    } })
}
