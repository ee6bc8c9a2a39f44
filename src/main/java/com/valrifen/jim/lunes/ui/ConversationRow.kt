/*
 * Renders one tappable conversation entry for a list: a leading icon, a title with an optional
 * update line, and a trailing status marker. The marker comes from the live chat state that the
 * view model holds under the same conversation id. Tapping the row asks the view model to open
 * that conversation. Pinned rows use a pin icon and a fixed localized title instead of the
 * conversation's own title.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.Conversation
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState

@Composable
fun ConversationRow(item: Conversation, model: LunesViewModel, pinned: Boolean = false) {
    val colors = LocalColors.current
    // This is null when the view model has no chat under this id. Every status branch below then
    // fails, so the plain chevron shows.
    val chat = model.chats[item.id]
    PressButton(onClick = { model.openChat(item.id) }, modifier = Modifier.fillMaxWidth()) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LIcon(if (pinned) "pin" else "bubble.left", size = 20.dp, tint = colors.accent)
                // The weight lets the text column take all the width left over, which keeps the
                // trailing marker at the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        if (pinned) copy("\u9ed8\u8ba4\u5bf9\u8bdd") else item.title,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // A blank update string is skipped, so no empty line adds spacing under the
                    // title.
                    if (item.updated.isNotBlank()) {
                        Text(item.updated, color = colors.muted, fontSize = 12.sp, maxLines = 1)
                    }
                }
                // Trailing status: busy spinner, waiting icon, unseen dot, or a plain chevron
                when {
                    // Branch order sets priority: a Connecting or Working chat shows the spinner
                    // even when it is also unseen. For a null chat the state is null, which is not
                    // in the list.
                    chat?.state in listOf(WorkState.Connecting, WorkState.Working) ->
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    chat?.state == WorkState.Waiting ->
                        LIcon("person.2", size = 16.dp, tint = colors.accent)
                    // The dot only appears for unseen chats that are neither busy nor waiting. A
                    // Failed unseen chat gets the danger color, while a Failed chat already seen
                    // falls through to the chevron.
                    chat != null && chat.unseen ->
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .background(
                                    if (chat.state == WorkState.Failed) colors.danger else Color(0xFF3584ED),
                                    CircleShape,
                                ),
                        )
                    else -> LIcon("chevron.right", size = 14.dp, tint = colors.muted)
                }
            }
        }
    }
}
