/*
 * Draws two shared Compose screen pieces: a blurred glow at the top of the screen that reflects
 * loading and connection state from the view model, and a centred lazy list for page content. The
 * glow combines the selected chat's state, the view model's connection state and its visible
 * loads. It shows only while something is busy or has failed. Failure sets its colour even when
 * other work is still running.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState

// Blurred, breathing glow under the status bar while work is busy or has failed.
@Composable
internal fun LoadingHalo(model: LunesViewModel) {
    // Null when no chat is selected or the selected id has no entry in chats, so that source then
    // counts as neither busy nor failed.
    val work = model.currentChat?.let { model.chats[it]?.state }
    // Busy when the loading flag is set, when the connection or any visible load is connecting, or
    // when the chat is connecting, working or waiting.
    val busy = model.loading || model.connection == WorkState.Connecting ||
        model.visibleLoads.values.any { it == WorkState.Connecting } ||
        work in listOf(WorkState.Connecting, WorkState.Working, WorkState.Waiting)
    val failed = model.connection == WorkState.Failed ||
        model.visibleLoads.values.any { it == WorkState.Failed } || work == WorkState.Failed
    // Created before the if, so the animation state survives while the glow is hidden; alpha moves
    // 0.25 to 0.85 over 1.4 s and back, a 2.8 s cycle.
    val pulse by rememberInfiniteTransition(label = "halo").animateFloat(
        0.25f,
        0.85f,
        infiniteRepeatable(tween(1_400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "haloBreath"
    )

    if (busy || failed) {
        Box(
            Modifier.fillMaxWidth().statusBarsPadding(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Failure wins the colour: a failed connection plus a working chat still shows danger.
            val tone = if (failed) LocalColors.current.danger else LocalColors.current.accent
            // The 94 by 22 dp pill is lifted 24 dp above the padded top; the 8 dp blur spreads its
            // edges. With reduced motion, alpha is fixed at 0.5.
            Box(
                Modifier.offset(y = (-24).dp)
                    .size(width = 94.dp, height = 22.dp)
                    .blur(8.dp)
                    .background(
                        tone.copy(if (LocalReducedMotion.current) 0.5f else pulse),
                        CircleShape
                    )
            )
        }
    }
}

@Composable
fun PageList(content: LazyListScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Width is capped at 1100 dp and centred by the outer Box; content padding lets items
        // scroll through the top and bottom margins.
        LazyColumn(
            modifier = Modifier.widthIn(max = 1_100.dp).fillMaxWidth().fillMaxHeight(),
            contentPadding = PaddingValues(
                start = 24.dp,
                top = 116.dp,
                end = 24.dp,
                bottom = 126.dp
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}
