/*
 * Renders a full-width tappable card that opens one conversation's chat through the view model. A
 * faint tilted logo sits in the top-right corner behind a padded column of label, title and
 * description, all colored from the local color set.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.Conversation
import com.valrifen.jim.lunes.data.LunesViewModel

// Builds the default conversation card: a pressable panel with a logo, a title row and a description row.
@Composable
internal fun DefaultConversationCard(item: Conversation, model: LunesViewModel) {
    val c = LocalColors.current
    // Pressing the card passes the conversation's id to model.openChat.
    PressButton({ model.openChat(item.id) }, Modifier.fillMaxWidth()) {
        // Clipping before the background keeps the mint fill inside the rounded Token.panel
        // corners.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(Token.panel)).background(c.mint), Alignment.TopStart) {
            // The logo is placed before the column, so the text draws over it; alpha 0.12 and a
            // -12 degree tilt keep it a faint watermark.
            Logo(70.dp, Modifier.align(Alignment.TopEnd).padding(18.dp).graphicsLayer { alpha = 0.12f; rotationZ = -12f }, c.accent, filled = true)
            Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LIcon("pin", size = 13.dp, tint = c.muted)
                    Text(copy("默认对话"), color = c.muted, fontSize = 12.sp)
                }
                // The title includes the agent name and is capped at two lines.
                Text(copy("日常，和 ${model.agentName}", "Every day, with ${model.agentName}"), fontSize = 28.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the description take the row's leftover width, which keeps
                    // the arrow icon at the right edge.
                    Text(copy("接住每个想法，也记得没说完的事。", "A place for every thought, including the unfinished ones."), Modifier.weight(1f), color = c.muted, fontSize = 15.sp)
                    LIcon("arrow.up.right", size = 17.dp, tint = c.accent)
                }
            }
        }
    }
}
