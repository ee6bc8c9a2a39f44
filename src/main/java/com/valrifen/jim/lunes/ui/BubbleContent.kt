/*
 * Renders one chat message inside an animated-visibility scope, picking one of two layouts by
 * comparing the role string with "user" and then appending attachments in both cases. The
 * streaming flag is passed down to markdown rendering and also holds back the copy action until
 * the text is final. The view model and session are only forwarded to the activity card and
 * attachment composables, and mode goes only to the activity card.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.Message

// Content of one message bubble: user messages sit right-aligned in a tinted, selectable
// text block, while other messages list their body segments and activity cards and, once
// no longer streaming, a copy button. Attachments follow for every message.
@Composable
internal fun AnimatedVisibilityScope.bubbleContent(
    message: Message,
    streaming: Boolean,
    colors: LunesColors,
    model: LunesViewModel,
    session: String,
    mode: String,
    clipboard: ClipboardManager,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Only the exact string "user" selects this layout; any other role, including an empty
        // one, takes the segment path below.
        if (message.role == "user") {
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                SelectionContainer {
                    // The width cap applies before clipping, and the background is drawn before
                    // the padding, so the tint fills the rounded shape with the padding inside it.
                    Text(
                        text = message.text,
                        color = colors.ink,
                        fontSize = 17.sp,
                        lineHeight = 25.sp,
                        modifier = Modifier
                            .widthIn(max = 310.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(colors.bubble)
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                    )
                }
            }
        } else {
            // Segments render in list order, and keying by id lets Compose keep each segment's
            // state tied to its id as the list changes during streaming.
            message.segments.forEach { segment ->
                key(segment.id) {
                    // Any kind other than "body" becomes an activity card, so unrecognised kinds
                    // still render as cards.
                    if (segment.kind == "body") {
                        MarkdownContent(segment.text, streaming)
                    } else {
                        ActivityCard(model, session, segment, mode)
                    }
                }
            }
            // The copy row stays hidden while streaming and when the text is empty or whitespace
            // only.
            if (!streaming && message.text.isNotBlank()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lambda is rebuilt only when the clipboard or message changes, which
                    // keeps onClick stable across recompositions; it copies message.text, not the
                    // segments.
                    val copyMessage = remember(clipboard, message) {
                        { clipboard.setText(AnnotatedString(message.text)) }
                    }
                    PressButton(onClick = copyMessage, modifier = Modifier.size(32.dp)) {
                        LIcon("doc.on.doc", contentDescription = copy("复制"), size = 16.dp, tint = colors.muted)
                    }
                }
            }
        }
        // This runs after either branch, so messages of every role show their attachments below
        // their content.
        message.attachments.forEach { attachment ->
            AttachmentContent(model, session, attachment)
        }
    }
}
