package com.valrifen.jim.lunes.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.Message

@Composable
private fun MessageBubble(
    model: LunesViewModel,
    session: String,
    message: Message,
    streaming: Boolean,
    mode: String,
) {
    val colors = LocalColors.current
    val reducedMotion = LocalReducedMotion.current
    val clipboard = LocalClipboardManager.current
    // Only a freshly sent message starts hidden and animates in; reduced motion shows it at once.
    val visible = remember {
        // remember has no keys, so later changes to justSent or reducedMotion never replay the
        // entrance.
        MutableTransitionState(initialState = !message.justSent || reducedMotion).apply { targetState = true }
    }
    // The entrance fades over 220 ms and, on springs, slides up from 100 px below and grows from
    // 96% scale.
    AnimatedVisibility(
        visibleState = visible,
        enter = fadeIn(tween(durationMillis = 220)) +
            slideInVertically(
                animationSpec = spring(dampingRatio = 0.78f, stiffness = 146f),
                initialOffsetY = { 100 },
            ) +
            scaleIn(
                animationSpec = spring(dampingRatio = 0.78f, stiffness = 146f),
                initialScale = 0.96f,
            ),
        exit = fadeOut(),
    ) {
        // Only "user" messages are right-aligned bubbles. Every other role takes the else branch.
        if (message.role == "user") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "You: ${message.content.ifBlank { "message" }}" },
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(colors.card)
                        .pointerInput(message.id) {
                            // Keyed on message.id, so the gesture detector restarts when this slot
                            // shows a different message. Tap selects the message and long press
                            // copies its full text.
                            detectTapGestures(
                                onTap = { model.setSelectedMessageId(message.id) },
                                onLongPress = { clipboard.setText(AnnotatedString(message.content)) },
                            )
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    SelectionContainer {
                        Text(
                            text = message.content,
                            color = colors.fg,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .semantics {
                        // While streaming, the description is capped at 120 characters and reads
                        // "thinking" until text arrives. A finished reply is read in full.
                        contentDescription = if (streaming) {
                            "Lunes (streaming): " +
                                message.content.ifBlank { "thinking" }.take(120)
                        } else {
                            "Lunes: ${message.content}"
                        }
                    },
            ) {
                // Only mode "aj" gets the AJ label in the accent colour. Every other mode reads
                // Quiet. A null ttftMs prints a dash, for example "AJ · Local  TTFT 340ms".
                Text(
                    text = "${if (mode == "aj") "AJ" else "Quiet"} · Local  TTFT ${message.ttftMs ?: "—"}ms",
                    color = if (mode == "aj") colors.accent else colors.fgDim,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                // A blank reply that is still streaming shows an ellipsis. Other non-user roles
                // show their raw content. The polite live region is set only while streaming, so
                // screen readers announce new text without interrupting.
                Text(
                    text = if (message.role == "assistant" && streaming) message.content.ifBlank { "…" } else message.content,
                    color = colors.fg,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.semantics { if (streaming) liveRegion = LiveRegionMode.Polite },
                )
                Row(modifier = Modifier.padding(top = 6.dp)) {
                    // While streaming, only Stop is offered. Regenerate and Pin appear once the
                    // reply is done. Regenerate acts on the session, not on this message.
                    if (!streaming) {
                        SmallActionButton("Regenerate", { model.regenerate(session) })
                        Spacer(Modifier.width(8.dp))
                        SmallActionButton(
                            if (message.pinned) "Unpin" else "Pin",
                            { model.togglePinMessage(message.id) },
                        )
                    } else {
                        SmallActionButton("Stop", { model.stopGeneration() }, active = true)
                    }
                }
            }
        }
    }
}
