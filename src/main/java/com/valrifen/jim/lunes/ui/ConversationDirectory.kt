/*
 * Builds the conversation directory as one scrolling page list from the view model's sessions,
 * account and connection state, read again on each recomposition. The default conversation is
 * pinned above all other sessions. A connecting row and a reconnect row appear only for particular
 * connection states.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.Conversation
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState

// Conversation directory screen: a greeting, the default conversation card, the
// list of other sessions and the reconnect row shown when the connection fails.
@Composable
fun ConversationDirectory(model: LunesViewModel) {
    // The default card is always rendered. If no session has the id "default", a placeholder with
    // that id and an empty updated value stands in, so the card is present even before any
    // sessions load.
    val defaultConversation = model.sessions.firstOrNull { it.id == "default" } ?: Conversation(
        id = "default",
        title = copy("默认对话"),
        updated = "",
    )
    PageList {
        item { Spacer(Modifier.height(8.dp)) }
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A null account gives an empty name, so the greeting still renders instead of
                // showing a null.
                val name = model.account?.displayName.orEmpty()
                Text(copy("你好，$name。", "Hi, $name."), fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Text(copy("想说的、要做的，都从这里开始。", "Everything you want to say or do starts here."), color = LocalColors.current.muted, fontSize = 15.sp)
            }
        }
        item { DefaultConversationCard(defaultConversation, model) }
        item { Card(modifier = Modifier.fillMaxWidth(), content = {}) }
        // Both conditions must hold. The spinner row disappears as soon as any session arrives,
        // even while the state is still Connecting.
        if (model.connection == WorkState.Connecting && model.sessions.isEmpty()) {
            item {
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                    Row(
                        modifier = Modifier.padding(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(copy("正在连接…", "Connecting…"), color = LocalColors.current.muted, fontSize = 15.sp)
                    }
                }
            }
        }
        // The default session is filtered out here because it already has its own card above.
        // Keying rows by id keeps each row's state across reorders, but ids must be unique, since
        // lazy lists throw on duplicate keys.
        items(model.sessions.filterNot { it.id == "default" }, key = { it.id }) { item ->
            ConversationRow(item, model)
        }
        // Only the Failed state adds this row, placed after the session list. Tapping it passes
        // restore as a block to the model's perform.
        if (model.connection == WorkState.Failed) {
            item {
                Card {
                    SettingsRow(
                        title = copy("重新连接"),
                        icon = "arrow.clockwise",
                        onClick = { model.perform { model.restore() } },
                    )
                }
            }
        }
    }
}
