/*
 * MessageBubble draws one chat message and animates it in when it first appears. A remembered
 * MutableTransitionState drives AnimatedVisibility: it starts hidden or shown and always targets
 * visible, so the enter animation plays at most once. The rendering itself is done by
 * bubbleContent, which receives the view model, session, mode, streaming flag, theme colors and
 * clipboard.
 */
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

/**
 * The model, session, mode and streaming arguments are not used here; they are only passed through
 * to bubbleContent.
 */
@Composable
internal fun MessageBubble(
    model: LunesViewModel,
    session: String,
    message: Message,
    streaming: Boolean,
    mode: String,
) {
    val colors = LocalColors.current
    val reducedMotion = LocalReducedMotion.current
    // The clipboard is read in this composable scope so bubbleContent can take it as a plain
    // argument.
    val clipboard = LocalClipboardManager.current
    // Only a freshly sent message starts hidden and animates in; reduced motion shows it at once.
    val visible = remember {
        // remember has no keys, so this state is built once per composition slot and later changes
        // to justSent or reduced motion do not replay the animation. For example, justSent true
        // with reduced motion off starts at false and then animates to true, while justSent false
        // starts at true and nothing moves.
        MutableTransitionState(initialState = !message.justSent || reducedMotion).apply { targetState = true }
    }
    // The enter effect fades in over 220 ms, slides up from 100 px below and scales up from 96
    // percent. The slide and scale share the same spring settings from Token.
    AnimatedVisibility(
        visibleState = visible,
        enter = fadeIn(tween(durationMillis = 220)) +
            slideInVertically(
                animationSpec = spring(dampingRatio = Token.sendDamping, stiffness = Token.sendStiffness),
                initialOffsetY = { 100 },
            ) +
            scaleIn(
                animationSpec = spring(dampingRatio = Token.sendDamping, stiffness = Token.sendStiffness),
                initialScale = 0.96f,
            ),
        exit = fadeOut(),
    ) {
        // The bubble's content: text, segments and activity cards, copy button and attachments.
        bubbleContent(message, streaming, colors, model, session, mode, clipboard)
    }
}
