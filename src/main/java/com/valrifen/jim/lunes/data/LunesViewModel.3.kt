package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class LunesViewModel(
    application: Application,
    private val prefs: SharedPreferences,
    private val secrets: SecureStore,
    private val accountApi: LunesApi,
) : AndroidViewModel(application) {

    /**
     * Serializes connects so their state updates never interleave.
     */
    private val connectionMutex = Mutex()

    private val chats = SnapshotStateMap<String, ChatState>()

    // Connection ----------------------------------------------------------

    suspend fun connect(instance: Instance, lan: Boolean) = connectionMutex.withLock {
        if (fixture) {
            setSelectedInstance(instance.id); setConnection(WorkState.Complete); return@withLock
        }
        // Switching to another instance is refused while any chat is Working or Waiting;
        // reconnecting the already selected instance is allowed.
        require(instance.id == selectedInstance || chats.values.none { it.state in listOf(WorkState.Working, WorkState.Waiting) }) { "请先停止正在运行的对话" }
        setConnection(WorkState.Connecting)
        // Hosted instances ask for neither LAN nor relay.
        val open: JSONObject = accountApi.request(
            "api/instances/${instance.id}/open",
            json("lan" to (lan && !instance.hosted), "relay" to (!lan && !instance.hosted)),
        )
        val url = Uri.parse(open.getString("url"))
        // The one-time ticket travels in the URL fragment as "connect=<ticket>"
        val ticket = url.fragment?.takeIf { it.startsWith("connect=") }?.removePrefix("connect=")
            ?: throw IOException("实例连接凭据无效")
        // Plain http is accepted only for LAN connections.
        require(url.scheme == "https" || (lan && url.scheme == "http")) { "实例地址不安全" }
        // The fragment is dropped so the ticket is never stored in instance_url or sent with later
        // requests.
        val instanceBase = url.buildUpon().fragment(null).build().toString()
        val auth = LunesApi(instanceBase, { "" }).request(
            "console/auth",
            json("central_ticket" to ticket, "native" to true),
        )
        require(auth.getString("token").length >= 32) { "实例凭据无效" }
        // Expiry is in epoch seconds; a missing "expires" gives NaN, which never compares greater,
        // so it fails.
        require(auth.optDouble("expires") > System.currentTimeMillis() / 1000.0) { "实例凭据已过期" }
        setSelectedInstance(instance.id); setInstanceBase(instanceBase)
        secrets.put("instance", auth.getString("token"))
        prefs.edit().putString("instance_id", instance.id).putString("instance_url", instanceBase)
            .putLong("instance_expires", auth.optDouble("expires").toLong()).apply()
        val health = instanceApi().request("api/health")
        require(health.optBoolean("ok")) { health.optString("error", "实例尚未就绪") }
        refreshNavigation(); setConnection(WorkState.Complete); setError(null)
    }

}
