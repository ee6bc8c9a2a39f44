/*
 * Renders a page for editing the signed-in account's profile. The name and avatar fields keep
 * their own Compose state, filled once from the model, and edits stay local until the save button
 * sends them. Tapping the avatar opens the system content picker, and a chosen image goes straight
 * to savePhoto without waiting for save.
 */
package com.valrifen.jim.lunes.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel

@Composable
internal fun ProfileScreen(model: LunesViewModel) {
    // remember fills this only on first composition, so later changes to model.account don't
    // refresh the field; a null account or name starts it empty.
    var name by remember { mutableStateOf(model.account?.displayName.orEmpty()) }
    // Like name, this keeps the typed text even if model.avatar changes afterwards.
    var avatar by remember { mutableStateOf(model.avatar) }
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            model.perform {
                model.savePhoto(uri)
            }
        }
    }
    PageList {
        item { Heading(copy("个人资料")) }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // The MIME filter limits the picker to images of any subtype.
                PressButton({ picker.launch("image/*") }) { Avatar(model, 102.dp) }
            }
        }
        item {
            Card {
                LTextField(value = name, onValueChange = { value: String -> name = value }, label = copy("显示名称"))
                Separator()
                LTextField(value = avatar, onValueChange = { value: String -> avatar = value }, label = copy("大头贴"))
            }
        }
        // The name and the avatar text are sent as typed. The button is disabled while
        // model.loading is true.
        item { MainButton(label = copy("保存"), enabled = !model.loading) { model.perform { model.saveProfile(name, avatar) } } }
    }
}
