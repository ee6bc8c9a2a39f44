package com.valrifen.jim.lunes.data

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds per-session chat state and the one tracked coroutine per session, whether a send or a
 * recovery stream.
 */
class LunesViewModel(application: Application) : AndroidViewModel(application) {
    val chats = mutableStateMapOf<String, ChatState>()

    private val jobs = mutableMapOf<String, Job>()

    // olderHistory fetches the next page back, at most one at a time, never while the
    // agent is working.
    fun olderHistory(id: String) {
        val chat = chats[id] ?: return
        if (!chat.hasMore || chat.loadingOlder) return
        if (chat.state in listOf(WorkState.Working, WorkState.Waiting, WorkState.Connecting)) return
        // Pages back from the oldest loaded sequence number, e.g. seqs 40..42 give before = 40;
        // messages without a seq are ignored.
        val before = chat.messages.mapNotNull { it.seq }.minOrNull() ?: return
        // Marked before launching so a second call returns at the loadingOlder check.
        chats[id] = chat.copy(loadingOlder = true)
        viewModelScope.launch {
            try {
                loadHistory(id, before)
            } finally {
                // Does not recreate a session removed while loading.
                chats[id]?.let { chats[id] = it.copy(loadingOlder = false) }
            }
        }
    }

    // === ACTIONS ===

    // draft records the composer's text for a session.
    fun draft(id: String, text: String) {
        // Creates the session entry if it does not exist yet.
        chats[id] = (chats[id] ?: ChatState()).copy(draft = text)
    }

    // send dispatches the composer's draft plus its attachments, cancelling any job still
    // running for the session.
    fun send(id: String) {
        val chat = chats[id] ?: return
        if (chat.draft.isBlank() && chat.attachments.isEmpty()) return
        val draftText = chat.draft.trim()
        val files = chat.attachments

        jobs[id]?.cancel()
        jobs[id] = viewModelScope.launch { sendTask(chat, id, draftText, files) }
    }

    // sendTask submits one message and folds in the result. It is launched on
    // viewModelScope and cancelled by the next send.
    private suspend fun sendTask(chat: ChatState, id: String, text: String, files: List<AttachmentTag>) {
        setState(id, WorkState.Working)

        if (fixture) {
            delay(200)
            setState(id, WorkState.Done)
            return
        }

        try {
            val receipt = operation(
                "api/sessions/$id/message",
                commandMessage(chats[id] ?: chat, text, files),
            ) as JSONObject
            // A queued receipt shows Waiting rather than Working.
            if (receipt.optString("status") == "queued" || receipt.optInt("queue_depth", 0) > 0) {
                chats[id] = (chats[id] ?: chat).copy(state = WorkState.Waiting)
            }
            receipt.optJSONObject("execution")?.let { applyExecution(id, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Re-read the session, since messages streamed in while suspended would be lost by
            // copying the captured snapshot.
            val latest = chats[id] ?: chat
            chats[id] = latest.copy(
                error = e.message ?: "send failed",
                state = WorkState.Failed,
            )
        }
    }

    private fun setState(id: String, state: WorkState) {
        chats[id]?.let { if (it.state != WorkState.Done || state == WorkState.Working) {
            // A finished session only leaves Done when new work starts.
            chats[id] = it.copy(state = state)
        } }
    }

    // === STREAM ===

    // consume folds one interaction event into its message.
    private fun consume(id: String, message: String, event: JSONObject) {
        val chat = chats[id] ?: return
        chats[id] = chat.copy(
            messages = chat.messages.map { if (it.id == message) it.consume(event) else it },
            state = if (event.optString("type") == "error") WorkState.Failed else WorkState.Working,
            error = if (event.optString("type") == "error") event.optString("text") else chat.error,
        )
    }

    private fun handle(id: String, event: JSONObject) {
        when (event.optString("type")) {
            "session_bound" -> {
                if (event.optString("id") == id) setState(id, WorkState.Working)
            }
            "execution", "execution_state" -> applyExecution(id, event)
            "turn_completed" -> setState(id, WorkState.Done)
            "interrupted" -> setState(id, WorkState.Waiting)
            "message", "message_delta", "run_error_warning" -> {
                val messageId = (event.optJSONObject("message") ?: event).optString("id")
                // Events for messages not yet in the list are dropped.
                chats[id]?.let { if (it.messages.any { m -> m.id == messageId }) consume(id, messageId, event) }
            }
            "serial_command", "communication_tool", "subagent_teammate",
            "subagent_progress", "subagent_task" -> {
                val messageId = event.optString("message")
                // Events without a message id are skipped.
                if (messageId.isNotEmpty()) consume(id, messageId, event)
            }
        }
    }

    // recover re-reads a session's execution state and, while the engine is still busy,
    // streams it again, re-reading the state after each dropped stream.
    suspend fun recover(id: String) {
        // Does nothing while a send or stream job is still running for the session.
        if (jobs[id]?.isActive == true || fixture) return
        try {
            val snapshot = operation(
                "api/sessions/$id/change",
                json("operation" to "execution_state"),
            ) as JSONObject
            applyExecution(id, snapshot)
            // A missing idle flag counts as idle, so no stream is opened.
            if (!snapshot.optBoolean("idle", true)) {
                jobs[id] = viewModelScope.launch {
                    var retries = 0
                    try {
                        while (coroutineContext.isActive) {
                            try {
                                instanceApi().events("api/sessions/$id/execution/stream")
                                    .collect { event -> handle(id, event) }
                                // A stream that ends normally finishes recovery without re-reading
                                // state.
                                break
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                chats[id] = (chats[id] ?: ChatState()).copy(error = e.message)
                                // Back off 1s, 2s, 4s, 8s, then at most 15s between attempts.
                                delay((1000L shl retries.coerceAtMost(4)).coerceAtMost(15000L))
                                retries++
                                val latest = operation(
                                    "api/sessions/$id/change",
                                    json("operation" to "execution_state"),
                                ) as JSONObject
                                applyExecution(id, latest)
                                // Stop retrying once the engine reports idle.
                                if (latest.optBoolean("idle", true)) break
                            }
                        }
                    } catch (e: Exception) {
                        if (e !is CancellationException) {
                            chats[id] = (chats[id] ?: ChatState()).copy(error = e.message)
                        }
                    } finally {
                        // Only clear the slot if this job still owns it; a later send may have
                        // stored its own job, which must stay cancellable.
                        if (jobs[id] == coroutineContext.job) jobs.remove(id)
                    }
                }
            }
        } catch (e: Exception) {
            // Recovery is best-effort; a failed state read leaves the session as it is.
        }
    }
}
