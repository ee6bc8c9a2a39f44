package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun decideChoice(
    model: LunesViewModel,
    question: JSONObject?,
    session: String,
    action: JSONObject?,
    index: Int,
    deciding: MutableState<Boolean>,
    failure: MutableState<String?>,
    option: JSONObject,
    resolved: MutableState<String?>
) {
    // Clears any earlier error first so a stale message is not shown during a new attempt.
    deciding.value = true
    failure.value = null
    // Any other exception ends up in failure, including an index outside 0..2 for a decision.
    try {
        val path = if (question != null) "api/client/question_answer" else "api/client/decision"
        // A missing or blank owner_session falls back to the current session.
        val target = question?.optString("owner_session")?.ifBlank { null } ?: session
        val id = question?.optString("id") ?: action?.optString("id")
        // Questions are answered by option index, decisions by keyword.
        val choice: Any = if (question != null) index else listOf("allow", "remember", "deny")[index]
        val result = model.operation(path, json("session_id" to target, "device_id" to model.deviceID, "id" to id, "choice" to choice))
        // Uses the server's answer if present, otherwise the chosen option's label.
        resolved.value = result.optString("answer").ifBlank { option.optString("label") }
    } catch (error: Exception) {
        // Cancellation propagates instead of showing as a failure.
        if (error is CancellationException) throw error
        failure.value = error.message
    } finally {
        deciding.value = false
    }
}
