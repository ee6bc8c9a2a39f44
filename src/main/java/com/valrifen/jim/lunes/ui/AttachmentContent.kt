/*
 * Renders two Compose pieces: the body of a choice card and an attachment view. The card answers a
 * question by its option values, or approves or declines an action. Tapping an option builds a
 * JSON request and sends it through the view model's instance API inside a coroutine. The outcome
 * lands in the caller-owned `resolved`, `deciding` and `failure` states, which decide what the
 * card shows on the next recomposition. Image attachments load through Coil with the authenticated
 * request's URL and headers; other kinds show a row that opens the attachment.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valrifen.jim.lunes.data.Attachment
import com.valrifen.jim.lunes.data.LunesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Content of the choice card: prompt, resolved state or the selectable options, progress and failure.
@Composable
private fun ColumnScope.choiceCardContent(
    question: JSONObject?,
    action: JSONObject?,
    event: JSONObject,
    mode: String,
    options: List<JSONObject>,
    resolved: MutableState<String?>,
    scope: CoroutineScope,
    model: LunesViewModel,
    session: String,
    deciding: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    // The title falls back from the question prompt to the action title to a default. A present
    // question whose prompt is missing yields an empty string, because `optString` returns ""
    // rather than null.
    Text(
        question?.optString("prompt") ?: action?.optString("title") ?: copy("允许这次操作？"),
        Modifier.padding(16.dp),
        fontWeight = FontWeight.Medium,
    )
    if (resolved.value != null) {
        // For a question, the stored answer value is shown as is. For an action, the keys allow,
        // deny and remember map to fixed wording, and any other value is shown raw.
        Text(
            question?.let { resolved.value!! } ?: when (resolved.value) {
                "allow" -> copy("已允许")
                "deny" -> copy("已拒绝")
                "remember" -> copy("已允许，并在此对话记住")
                else -> resolved.value!!
            },
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            color = LocalColors.current.accent,
        )
    } else if (action?.optString("state") == "reviewing" ||
        event.optString("review_state") == "reviewing" ||
        (question == null && mode == "decide")
    ) {
        // While the action or event is in review state, or an action card has mode "decide", only
        // a review row with an empty click handler appears and no options can be picked.
        SettingsRow(copy("AI 评审", "AI review"), "sparkles") {}
    } else options.forEachIndexed { index, option ->
        SettingsRow(
            option.optString("label") + if (index == 0 && question != null) " · ${copy("推荐")}" else "",
            if (question != null) "questionmark.bubble" else "shield",
            null,
            {
                // While a request is in flight, taps on options do nothing.
                if (!deciding.value) {
                    scope.launch {
                        deciding.value = true
                        failure.value = null
                        // `runCatching` catches both the missing-id error and any failure from
                        // `decide`, so either one ends up as failure text.
                        runCatching {
                            val request = JSONObject()
                            if (question != null) {
                                request.put("answer", option.optString("value"))
                            } else {
                                val actionId = action?.optString("id")
                                if (actionId.isNullOrBlank()) error("缺少操作请求")
                                request.put("approval_id", actionId)
                                // Only index 0 means accept. With options [Allow, Deny, Other],
                                // index 2 also sends decline.
                                request.put("decision", if (index == 0) "accept" else "decline")
                            }
                            model.instanceApi().decide(session, request)
                        }.onSuccess {
                            // A question stores the chosen value. An action stores only "allow" or
                            // "deny" here.
                            resolved.value = if (question != null) option.optString("value")
                            else if (index == 0) "allow" else "deny"
                        }.onFailure {
                            failure.value = it.message
                        }
                        // This runs after success or failure alike, which re-enables the options.
                        deciding.value = false
                    }
                }
            },
        )
    }
    if (deciding.value) CircularProgressIndicator(
        Modifier.padding(16.dp).size(18.dp),
        strokeWidth = 2.dp,
    )
    failure.value?.let {
        Text(
            it,
            Modifier.padding(16.dp),
            color = LocalColors.current.danger,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun AttachmentContent(
    model: LunesViewModel,
    session: String,
    attachment: Attachment,
) {
    val context = LocalContext.current
    // The request is rebuilt only when the attachment id or instance base changes. `session` is
    // not a key.
    val imageRequest = remember(attachment.id, model.instanceBase) {
        model.instanceApi().authenticatedImageRequest(
            "api/sessions/$session/attachments/${attachment.id}",
        )
    }
    if (attachment.kind == "image") {
        AsyncImage(
            ImageRequest.Builder(context)
                .data(imageRequest.url.toString())
                .headers(imageRequest.headers)
                .crossfade(240)
                .build(),
            contentDescription = attachment.name,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .heightIn(max = 220.dp)
                .clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Fit,
        )
    } else Card {
        SettingsRow(
            attachment.name,
            when (attachment.kind) {
                "audio" -> "waveform"
                "video" -> "film"
                else -> "doc"
            },
            "${attachment.size / 1024} KB",
            { model.perform { openAttachment(context, model, session, attachment) } },
        )
    }
}
