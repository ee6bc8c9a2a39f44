package com.valrifen.jim.lunes.data

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import org.json.JSONObject

class LunesViewModel(application: Application) : AndroidViewModel(application) {
    private val accountApi = LunesApi("https://api.lunes.example") { accessToken }
    private val jobs = mutableMapOf<String, Job>()
    val chats: SnapshotStateMap<String, ChatState> = mutableStateMapOf()

    private fun applyExecution(id: String, data: JSONObject) {
        val latest = data.optJSONObject("latest") ?: return
        val chat = chats[id] ?: ChatState()
        val status = latest.optString("status")
        val active = status in listOf("queued", "running", "waiting_approval", "waiting_child", "retrying")
        val state = when {
            active && status == "waiting_child" -> WorkState.Waiting
            active -> WorkState.Working
            status == "failed" -> WorkState.Failed
            else -> WorkState.Complete
        }
        val turnId = "turn-${latest.optString("id")}"
        val seq = latest.optInt("assistant_seq", -1).takeIf { it >= 0 }
        val projected = latest.objects("trace").fold(Message(turnId, "assistant", seq = seq)) { message, event -> message.consume(event) }
            .let { if (it.segments.isEmpty()) it.consume(json("type" to "final", "speak" to latest.optString("result"))) else it }
        // Any assistant message whose id starts with "turn-" also matches, so the newest projected
        // turn is replaced in place even when its id and seq differ.
        val currentIndex = chat.messages.indexOfLast { it.id == projected.id || (projected.seq != null && it.seq == projected.seq) || (it.role == "assistant" && it.id.startsWith("turn-")) }
        val messages = chat.messages.toMutableList()
        if (projected.segments.isNotEmpty()) {
            // A finished execution with no existing turn message is not appended.
            if (currentIndex >= 0) messages[currentIndex] = projected else if (active) messages += projected
        }
        chats[id] = chat.copy(
            messages = messages,
            state = state,
            error = if (!active && state != WorkState.Complete) chat.error else null,
            unseen = chat.unseen || (!active && chat.state in listOf(WorkState.Working, WorkState.Waiting) && currentChat != id),
        )
    }

    fun stop(id: String) = perform {
        instanceApi().request("api/agent/pause", json("session_id" to id))
        // The pause request goes first; if it throws, the job keeps running and the state stays
        // unchanged.
        jobs.remove(id)?.cancel()
        chats[id] = (chats[id] ?: ChatState()).copy(state = WorkState.Idle)
    }

    suspend fun operation(path: String, body: JSONObject? = null, central: Boolean = false, method: String = if (body == null) "GET" else "POST"): JSONObject {
        if (fixture) return json("ok" to true)
        // The instance is captured before the request so a retry targets the same one.
        val owner = selectedInstance
        return try {
            if (!central) ensureCredential()
            if (central) accountApi.request(path, body, method) else instanceApi().request(path, body, method)
        } catch (error: ApiFailure) {
            // A rejected instance credential triggers one reconnect and retry against the same instance.
            if (!central && error.status in listOf(401, 403)) {
                val target = instances.find { it.id == owner } ?: throw error
                connect(target)
                // If the selection moved during reconnect, this throws rather than retrying
                // against another instance.
                require(owner == selectedInstance) { "实例已改变，请重试" }
                instanceApi().request(path, body, method)
            } else throw error
        }
    }

    fun changeSession(id: String, action: String, values: JSONObject = JSONObject()) = perform {
        // put changes the caller's values object.
        operation("api/agent/$action", values.put("session_id", id))
    }
}
