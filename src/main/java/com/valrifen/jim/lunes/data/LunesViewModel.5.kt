package com.valrifen.jim.lunes.data

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

class LunesViewModel(application: Application) : AndroidViewModel(application) {
    val chats: SnapshotStateMap<String, ChatState> = mutableStateMapOf()

    suspend fun refreshNavigation() {
        if (fixture) return
        val api = instanceApi()
        // Any failed request cancels the others and propagates out of this scope.
        coroutineScope {
            val sessions = async { api.operation("api/sessions?limit=200") }
            val work = async { api.operation("api/work") }
            val status = async { api.operation("api/status") }
            setSessions(sessions.await().objects("sessions").map { Conversation.from(it) })
            val items = work.await()
            setTasks(
                listOf("reminders", "scheduled", "todos", "subagents")
                    .flatMap { key -> items.objects(key) }.distinctBy { it.optString("id") }
            )
            status.await()?.optString("name")?.takeIf(String::isNotBlank)?.let(::setAgentName)
        }
    }

    fun openChat(id: String) {
        setCurrentChat(id)
        setPaths(emptyList())
        setRoute("chat")
        chats[id] = (chats[id] ?: ChatState()).copy(loadingOlder = false)
        if (!fixture) viewModelScope.launch {
            if (chats[id]?.loaded != true) loadHistory(id)
            recover(id)
        }
    }

    fun newChat() {
        val reusable = chats.entries.firstOrNull {
            it.key != "default" && it.value.messages.isEmpty() && it.value.draft.isBlank() &&
                it.value.attachments.isEmpty() && it.value.state == WorkState.Idle
        }?.key
        val id = reusable ?: UUID.randomUUID().toString()
        // A fresh chat is marked loaded so opening it fetches no history.
        if (reusable == null) chats[id] = ChatState(loaded = true)
        openChat(id)
    }

    suspend fun loadHistory(id: String, before: Int? = null) {
        val existing = chats[id] ?: ChatState()
        // Skips while a reply is in progress, so a history load never replaces messages still
        // being produced.
        if (existing.state in listOf(WorkState.Working, WorkState.Waiting)) return
        try {
            val query = before?.let { "?before=$it" }.orEmpty()
            val body = operation("api/sessions/$id$query")
            val older = body.objects("messages").map { Message.history(it) }
            val latest = chats[id] ?: existing
            // Checked again because the state can change while the request is suspended.
            if (latest.state in listOf(WorkState.Working, WorkState.Waiting)) return
            // An older page goes in front; current messages it already holds are dropped.
            val messages = if (before == null) older else {
                older + latest.messages.filter { message ->
                    older.none { it.seq == message.seq }
                }
            }
            chats[id] = latest.copy(messages = messages, error = null, loaded = true, hasMore = body.optBoolean("has_more"))
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled load is not shown as an error.
            if (e is CancellationException) throw e
            // Marked loaded even on failure, so reopening the chat does not refetch automatically.
            chats[id] = (chats[id] ?: existing).copy(error = e.message, loaded = true)
        }
    }

}
