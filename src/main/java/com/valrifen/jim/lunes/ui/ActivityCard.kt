/*
 * Renders one conversation segment as an activity row whose title, icons and detail body all come
 * from the segment's kind and its JSON event. Permission and question segments are handed to
 * ChoiceCard right away. Other segments share one details block: a pressable header that flips a
 * local expanded flag, over an animated column that shows the text, arguments and result. While
 * the event's review state is reviewing, an animated sweep-gradient border is added, though only
 * the Card layout uses it.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.Segment
import org.json.JSONObject

/*
 * Draws one activity row for a segment, with an expandable detail section,
 * and hands permission or question segments to ChoiceCard.
 */
@Composable
internal fun ActivityCard(model: LunesViewModel, session: String, segment: Segment, mode: String) {
    // A missing event becomes an empty object, so every opt lookup below falls back to its default
    // instead of needing null checks.
    val event = segment.event ?: JSONObject()
    val colors = LocalColors.current
    val id = segment.id
    // Keyed by id, so a composable slot reused for another segment resets its state. Error
    // segments start expanded so their details show without a tap.
    var expanded by remember(id) { mutableStateOf(segment.kind == "error") }
    // The remember above runs before this early return, so handed-off segments still hold that
    // state slot.
    if (listOf("permission_request", "user_question").contains(segment.kind)) {
        ChoiceCard(model = model, session = session, segment = segment, mode = mode)
        return
    }
    val isTool = segment.kind.startsWith("tool_")
    val title =
        when {
            isTool -> event.optString("name")
            segment.kind == "reasoning_summary" -> copy("思考")
            segment.kind == "error" -> copy("请求未完成")
            else -> event.optString("title", copy("正在排队"))
        }
    // This block is built once and used by both layouts chosen at the end.
    val details: @Composable ColumnScope.() -> Unit = {
        PressButton({ expanded = !expanded }, Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().padding(if (isTool) 16.dp else 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LIcon(
                    if (isTool) "wrench.and.screwdriver" else if (segment.kind == "error") "exclamationmark.circle" else "brain",
                    size = if (isTool) 18.dp else 14.dp,
                    tint = if (segment.kind == "error") colors.danger else colors.accent,
                )
                Text(
                    title,
                    Modifier.weight(1f),
                    fontSize = (if (isTool) 16 else 13).sp,
                    fontWeight = FontWeight.Medium,
                )
                // Only tool_start shows a spinner and only tool_result shows a status icon; other
                // tool kinds show neither.
                if (isTool && segment.kind == "tool_start") {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                }
                // If ok is missing it defaults to true, so the result counts as a success.
                if (isTool && segment.kind == "tool_result") {
                    LIcon(
                        if (event.optBoolean("ok", true)) "checkmark.circle" else "exclamationmark.circle",
                        size = 16.dp,
                        tint = if (event.optBoolean("ok", true)) colors.accent else colors.danger,
                    )
                }
                LIcon(if (expanded) "arrow.down" else "chevron.right", size = 12.dp, tint = colors.muted)
            }
        }
        AnimatedVisibility(visible = expanded) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (segment.text.isNotBlank()) MarkdownContent(segment.text)
                if (event.has("arguments")) {
                    Text(copy("调用参数"), color = colors.muted, fontSize = 12.sp)
                    // Object arguments are pretty-printed with an indent of 2. Any other value,
                    // such as a string or an array, is put into the code fence as it is, without
                    // indentation.
                    val arguments = event.optJSONObject("arguments")?.toString(2) ?: event.opt("arguments")
                    MarkdownContent("```json\n$arguments\n```")
                }
                if (event.has("result")) {
                    Text(copy("调用结果"), color = colors.muted, fontSize = 12.sp)
                    val result = event.optJSONObject("result")?.toString(2) ?: event.opt("result")
                    MarkdownContent("```json\n$result\n```")
                }
            }
        }
    }
    // The angle runs linearly from 0 to 3 every 4000 ms and then repeats. With reduced motion it
    // stays at 0, so the border is drawn but does not move.
    val reviewing = event.optString("review_state") == "reviewing"
    val review =
        if (reviewing && !LocalReducedMotion.current) {
            rememberInfiniteTransition("review").animateFloat(
                0f,
                3f,
                infiniteRepeatable(tween(4000, easing = LinearEasing)),
                label = "reviewAngle",
            ).value
        } else {
            0f
        }
    val stops = listOf(Color(0xFF709BFF), Color(0xFFB886E9), Color(0xFFE095BA))
    // The integer part picks the stop pair and the fraction blends between them. For example,
    // review 1.5 gives start 1 and a fraction of 0.5, so color 0 is halfway between stops 1 and 2.
    // Colors 0 and 3 always blend the same pair, which closes the sweep. At 3, (it + 3) % 3 equals
    // it and the fraction is 0, which is the same as at 0, so the loop restarts without a jump.
    val start = review.toInt()
    val gradient = List(4) { lerp(stops[(it + start) % 3], stops[(it + start + 1) % 3], review - start) }
    val reviewModifier =
        if (reviewing) {
            Modifier.border(1.5.dp, Brush.sweepGradient(gradient), RoundedCornerShape(Token.card))
        } else {
            Modifier
        }
    // Tool and error segments are boxed in a Card that carries the review border. All other kinds
    // render the details bare, without any border.
    if (isTool || segment.kind == "error") {
        Card(Modifier.fillMaxWidth().then(reviewModifier), details)
    } else {
        Column {
            details()
        }
    }
}
