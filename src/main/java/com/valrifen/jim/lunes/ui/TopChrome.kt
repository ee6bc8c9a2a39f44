/*
 * Draws the top bar from view-model state. When model.paths holds entries, only a back icon shows.
 * Otherwise the route picks the controls: on "chat", a profile button and a new-chat icon; on
 * "tasks", a plus icon that starts a new chat and prefills its draft.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel

// Top bar: back, profile, new-chat and new-task controls.

@Composable
internal fun TopChrome(model: LunesViewModel) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A non-empty paths list outranks route, so the back icon shows on any route.
        if (model.paths.isNotEmpty()) {
            GlassIcon("chevron.left", copy("返回"), model::back)
        } else if (model.route == "chat") {
            PressButton(onClick = { model.push("profile") }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(model, 48.dp)
                    // A null account gives an empty name, and long names are cut to one line of at
                    // most 160dp with an ellipsis.
                    Text(
                        model.account?.displayName.orEmpty(),
                        modifier = Modifier.widthIn(max = 160.dp),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // The weighted spacer pushes the trailing icons to the right edge even when nothing sits
        // on the left.
        Spacer(Modifier.weight(1f))
        if (model.paths.isEmpty() && model.route == "chat") GlassIcon("square.and.pencil", copy("新对话"), model::newChat)
        if (model.paths.isEmpty() && model.route == "tasks") {
            GlassIcon("plus", copy("新建事项"), {
                model.newChat()
                // draft reads currentChat after newChat runs, and the !! throws if it is still
                // null.
                model.draft(model.currentChat!!, "帮我创建一个计划事项：")
            })
        }
    }
}
