/*
 * Builds the "me" page from a LunesViewModel as a list of items: a tappable profile card, three
 * equal-width shortcut tiles and a card of navigation rows. Every tap only calls model.push with a
 * route string, and the shortcut tiles go through openLibrary, which adds the "library/" prefix.
 * The profile text comes from model.account, which may be null.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel

// The Me screen: profile card, memory/file/rule shortcuts, and friends, plugins and settings rows.
@Composable
fun MeScreen(model: LunesViewModel) {
    PageList {
        item { PageTitle("", "我") }
        item {
            // Tapping anywhere on the card pushes the "profile" route.
            PressButton(onClick = { model.push("profile") }) {
                Card(Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        Avatar(model, size = 72.dp)
                        Column(modifier = Modifier.weight(1f)) {
                            // When account is null, the name shows as empty and the handle line
                            // below shows only "@".
                            Text(model.account?.displayName.orEmpty(), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                            Text("@${model.account?.username.orEmpty()}", color = LocalColors.current.muted, fontSize = 14.sp)
                        }
                        LIcon("chevron.right", size = 16.dp)
                    }
                }
            }
        }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { 
            // Each Triple destructures into a route id, a title passed through copy and an icon
            // name, so the "files" tile opens "library/files".
            for ((id, title, icon) in listOf(Triple("memories", copy("记忆"), "brain"), Triple("files", copy("文件"), "folder"), Triple("rules", copy("规则"), "text.badge.checkmark"))) {
                // weight(1f) splits the row width equally among the three tiles, and the 108dp
                // minimum height keeps short titles from shrinking a tile.
                PressButton(onClick = { model.openLibrary(id) }, modifier = Modifier.weight(1f)) { Card { Column(modifier = Modifier.fillMaxWidth().heightIn(min = 108.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) { LIcon(icon, size = 26.dp, tint = LocalColors.current.accent); Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium) } } }
            }
        } }
        // Each row pushes its own route, and Separator lines divide the three rows.
        item { Card { SettingsRow(copy("好友"), "person.2", onClick = { model.push("friends") }); Separator(); SettingsRow(copy("插件"), "puzzlepiece.extension", onClick = { model.push("plugins") }); Separator(); SettingsRow(copy("设置"), "gearshape", onClick = { model.push("settings") }) } }
    }
}

// Opens the library entry with the given id.
private fun LunesViewModel.openLibrary(id: String) {
    // For example, id "rules" gives the route "library/rules".
    push("library/$id")
}
