/*
 * Draws a card that lets the user answer a guardian question or decide on an operation, taken from
 * a segment's event. ChoiceCard reads the event's "question" or, failing that, its "action" object
 * and shows a prompt, context and option buttons. A press sends the chosen answer through the view
 * model and disables every button until the call returns. Once the event records an answer or
 * decision, the card shows only a handled label. A centered empty-conversation notice and a text
 * fallback helper complete the file.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.Segment
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ChoiceCard(model: LunesViewModel, session: String, segment: Segment, mode: String) {
    // A segment without an event draws nothing.
    val event = segment.event ?: return
    val question = event.optJSONObject("question")
    val action = event.optJSONObject("action")
    // Starts from the answer or decision already recorded on the event, if any.
    var resolved by remember(segment.id) {
        mutableStateOf(
            question?.optString("answer")?.takeIf { it.isNotBlank() }
                ?: action?.optString("decision")?.takeIf { it.isNotBlank() }
        )
    }
    // deciding disables every option button while a request is in flight, and failure holds the
    // error text shown above the options.
    var deciding by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var failure by remember { mutableStateOf<String?>(null) }
    // Read here, since the text is set from a coroutine where composable reads cannot happen.
    val failedText = copy("真实处理失败，请稍后重试")
    // Options come from the question's own "options" list. Otherwise three defaults are used: the
    // first two send "allow" and "remember", and the third has no "decision" key, so pressing it
    // sends "deny".
    val options = question?.objects("options") ?: listOf(
        json("label" to copy("允许一次"), "decision" to "allow"),
        json("label" to copy("允许，并在此对话记住"), "decision" to "remember"),
        json("label" to copy("拒绝"))
    )
    // Re-runs whenever the stored answer or decision changes, so an event updated after a
    // successful call flips the card to resolved. It only ever sets the value and never clears it.
    LaunchedEffect(question?.optString("answer"), action?.optString("decision")) {
        (question?.optString("answer")?.takeIf { it.isNotBlank() }
            ?: action?.optString("decision")?.takeIf { it.isNotBlank() })?.let { resolved = it }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A help icon marks a question and a security icon marks an operation decision.
                Icon(if (question != null) Icons.AutoMirrored.Outlined.Help else Icons.Outlined.Security, null)
                Column(Modifier.weight(1f)) {
                    Text(question?.optString("prompt")?.ifBlank { null } ?: copy("需要你的决定"), fontWeight = FontWeight.Medium)
                    // Shows the question's context when present, otherwise the event's
                    // "safe_summary".
                    Text(safeText(question?.optString("context"), event, "safe_summary"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                }
            }
            if (resolved != null) {
                Text(copy("已处理"), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
                // Once resolved, neither the options nor the error text are drawn.
                return@Column
            }
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            // An option's "answer" takes precedence over its "decision". optString returns "deny"
            // only when the "decision" key is absent, not when it is present but blank. A question
            // routes to answerGuardian and otherwise the action routes to decideOperation.
            options.forEach { option ->
                OutlinedButton(enabled = !deciding, onClick = {
                    deciding = true
                    val answer = option.optString("answer").ifBlank { option.optString("decision", "deny") }
                    scope.launch {
                        (if (question != null) model.answerGuardian(session, question.optString("guardianDecisionId"), answer)
                        else model.decideOperation(session, action!!.optString("operationId"), answer))
                            .onFailure { failure = failedText }
                        // Reset after both success and failure. Success does not set resolved
                        // here; that waits for the event itself to change and for the effect above
                        // to run.
                        deciding = false
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    // A blank label falls back to the option's "id".
                    Text(safeText(option.optString("label"), option, "id"))
                }
            }
        }
    }
}

@Composable
private fun EmptyConversation(mode: String) {
    // Draws a centered notice inside a tinted, outlined card, and both texts pass mode on to copy.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 34.dp, horizontal = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        androidx.compose.material3.Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant), border = CardDefaults.outlinedCardBorder()) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(copy("没有找到这条真实对话", mode), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                Text(
                    copy("列表、通知和剪贴板都不会伪造文本。当前会话缺少可展示事件，乔伊不会猜测回复内容。", mode),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

// The given text when it is not blank, otherwise the source's own field: never an invented text.
private fun safeText(text: String?, source: JSONObject, key: String): String =
    text?.takeIf { it.isNotBlank() } ?: source.optString(key)
