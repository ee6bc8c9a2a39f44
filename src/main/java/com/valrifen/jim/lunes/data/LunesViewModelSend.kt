/*
 * Sends a user message in a chat. It first pauses any running work, then appends the user message
 * and an empty assistant reply. The reply is then filled from canned text in fixture mode or from
 * the instance stream. The chats map holds per-session state, and jobs maps each session to the
 * coroutine that owns it. Failures become errors on the chat, while cancellation is rethrown.
 */
package com.valrifen.jim.lunes.data

import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

internal suspend fun LunesViewModel.runSend(current: ChatState, id: String, text: String, files: List<Attachment>) {
    // If the pause fails, the send aborts with the error recorded and the state unchanged.
    if (current.state in listOf(WorkState.Working, WorkState.Waiting)) {
        try {
            instanceApi().request("api/agent/pause", json("session_id" to id))
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            chats[id] = current.copy(error = failure.message)
            if (jobs[id] === coroutineContext.job) jobs.remove(id)
            return
        }
    }
    // The reply id is fixed up front so streamed deltas can target this message.
    val reply = Message(id = "turn-${UUID.randomUUID()}", role = "assistant")
    chats[id] = current.copy(
        messages = current.messages + Message(role = "user", text = text, attachments = files, justSent = true) + reply,
        draft = "", attachments = emptyList(), state = WorkState.Connecting, error = null,
    )
    try {
        if (fixture) {
            // Fixture mode streams a canned reply in small chunks instead of calling the model.
            delay(300)
            // chunked(6) yields six-character pieces, each sent as a delta after 80 ms.
            for (part in "**Android 原生界面预览**\n\n这段内容用于本机界面测试，不调用模型。".chunked(6)) {
                delay(80)
                consume(id, reply.id, json("type" to "delta", "text" to part))
            }
        } else {
            ensureCredential()
            instanceApi().stream(id, text, files.map { it.id }, deviceID)
                .collect(ReplyCollector(this, id, reply))
        }
        chats[id]?.let {
            chats[id] = it.copy(
                state = if (it.state == WorkState.Failed) WorkState.Failed else WorkState.Complete,
                unseen = currentChat != id || !foreground,
            )
            if (!fixture) {
                refreshNavigation()
                recover(id)
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        chats[id]?.let {
            chats[id] = it.copy(
                state = WorkState.Failed, error = failure.message,
                unseen = currentChat != id,
            )
            if (!fixture) recover(id)
        }
    } finally {
        finishSend(id)
    }
}

// Releases the job slot only if it still belongs to this coroutine.
private suspend fun LunesViewModel.finishSend(id: String) {
    // The identity check stops an older send from freeing a newer send's slot.
    if (jobs[id] === coroutineContext.job) {
        jobs.remove(id)
        // sendTail runs in its own coroutine, outside this finishing job.
        if (!fixture) viewModelScope.launch { sendTail(id) }
    }
}
