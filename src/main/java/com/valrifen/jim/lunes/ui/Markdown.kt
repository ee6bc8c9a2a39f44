/*
 * Renders a markdown message in Compose by cutting fenced code blocks out of the text and showing
 * each one as a highlighted card, while the prose between fences is parsed by Markwon into a
 * TextView. MarkdownContent walks the fence matches in order and emits a MarkdownBody for any text
 * before each fence, then a CodeBlock for the fence body. MarkdownBody keeps the last rendered
 * source on its MarkdownView. When a streamed update only extends that source, the appended tail
 * fades in through a ValueAnimator kept on the view, which the next update or a detach cancels.
 */
package com.valrifen.jim.lunes.ui

import android.animation.ValueAnimator
import android.content.Context
import android.text.Spannable
import android.widget.TextView
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin

@Composable
fun MarkdownContent(text: String, streaming: Boolean = false, modifier: Modifier = Modifier) {
    val colors = LocalColors.current
    // Group 1 is the info string up to the first newline and group 2 is the lazily matched body,
    // which ends at a closing fence or at the end of the text, so an unclosed fence still renders
    // as code while streaming; "```kt\nx\n```" gives "kt" and "x\n".
    val fences = remember(text) { Regex("(?s)```([^\\n]*)\\n(.*?)(?:```|$)").findAll(text).toList() }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Marks the end of the last consumed fence; the check below skips empty bodies when fences
        // are adjacent.
        var cursor = 0
        fences.forEach { fence ->
            if (fence.range.first > cursor) MarkdownBody(text.substring(cursor, fence.range.first), streaming)
            CodeBlock(fence.groupValues[2].trimEnd(), fence.groupValues[1].trim())
            // range.last is inclusive, so +1 moves past the closing backticks.
            cursor = fence.range.last + 1
        }
        if (cursor < text.length) MarkdownBody(text.substring(cursor), streaming)
    }
}

@Composable
private fun MarkdownBody(text: String, streaming: Boolean) {
    val colors = LocalColors.current
    val context = LocalContext.current
    val reduceMotion = LocalReducedMotion.current
    // Keyed on nothing, so the Markwon instance is built once for this composable's position and
    // reused across updates.
    val markwon = remember {
        Markwon.builder(context)
            .usePlugin(TablePlugin.create(context))
            .usePlugin(StrikethroughPlugin.create())
            .build()
    }
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = {
            MarkdownView(it).apply {
                setTextIsSelectable(true)
                textSize = 17f
                setLineSpacing(5f, 1f)
                setPadding(0, 0, 0, 0)
                setIncludeFontPadding(false)
            }
        },
        update = { view ->
            view.setTextColor(colors.ink.toArgb())
            view.setLinkTextColor(colors.accent.toArgb())
            if (view.source != text) {
                // Read before source is overwritten below, so the prefix check compares against
                // what is currently shown.
                val previous = view.source
                // Stops an earlier fade from driving a span that the new setMarkdown call
                // replaces.
                view.fade?.cancel()
                markwon.setMarkdown(view, text)
                if (streaming && !reduceMotion) {
                    val spannable = view.text as? Spannable
                    // Fade in only the newly appended tail of a streamed message
                    if (text.startsWith(previous) && previous.isNotEmpty()) {
                        val span = FadeSpan(0.18f)
                        // The length is measured in source characters and clamped to the rendered
                        // length, so the span start never goes negative; with 7 added characters
                        // and 20 rendered, the span covers 13 to 20.
                        val addedLength = (text.length - previous.length).coerceAtMost(view.text.length)
                        spannable?.setSpan(span, view.text.length - addedLength, view.text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        val animator = ValueAnimator.ofFloat(0.18f, 1f)
                        animator.duration = Token.textReveal.toLong()
                        animator.addUpdateListener {
                            // Invalidate forces a redraw, since changing the span's field alone
                            // does not.
                            span.opacity = it.animatedValue as Float
                            view.invalidate()
                        }
                        animator.start()
                        view.fade = animator
                    }
                }
                view.source = text
            }
        },
    )
}

@Composable
private fun CodeBlock(code: String, language: String) {
    val colors = LocalColors.current
    val clipboard = LocalClipboardManager.current
    // Recomputed only when the code or the dark flag changes.
    val highlighted = remember(code, colors.dark) {
        buildAnnotatedString {
            append(code)
            // Alternatives are strings, keywords, integers or decimals, and # or // line comments;
            // findAll returns non-overlapping matches from the left, so a keyword inside an
            // earlier string is taken as part of that string.
            Regex("\"[^\"]*\"|'[^']*'|\\b(?:def|class|fun|func|val|var|let|if|else|return|for|while|import|from|const|async|await|True|False|None|null|true|false|public|private|suspend)\\b|\\b[0-9]+(?:\\.[0-9]+)?\\b|#[^\\n]*|//[^\\n]*").findAll(code).forEach {
                // The color is chosen from the match's first character; keywords fall through to
                // the last branch.
                addStyle(SpanStyle(color = when {
                    it.value.startsWith("\"") || it.value.startsWith("'") -> Color(0xFF679852)
                    it.value.startsWith("#") || it.value.startsWith("//") -> Color(0xFF8B9486)
                    it.value.first().isDigit() -> Color(0xFFC48B46)
                    else -> Color(0xFF9184C0)
                }), it.range.first, it.range.last + 1)
            }
        }
    }
    Card {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // A fence with no info string is labelled "Code".
            Text(language.ifBlank { "Code" }, color = colors.muted, fontSize = 12.sp)
            PressButton({ clipboard.setText(AnnotatedString(code)) }) { Text("Copy", fontSize = 12.sp) }
        }
        SelectionContainer {
            // Horizontal scrolling keeps long lines unwrapped in the monospace block.
            Text(highlighted, Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 16.dp), color = colors.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 20.sp)
        }
    }
}

/**
 * Holds per-view state across AndroidView updates: the last rendered markdown and the running
 * fade.
 */
private class MarkdownView(context: Context) : TextView(context) {
    /**
     * Starts empty so the first update always renders and never fades.
     */
    var source: String = ""
    var fade: ValueAnimator? = null
    /**
     * Stop the running fade so it does not keep animating a detached view.
     */
    override fun onDetachedFromWindow() {
        fade?.cancel()
        super.onDetachedFromWindow()
    }
}
