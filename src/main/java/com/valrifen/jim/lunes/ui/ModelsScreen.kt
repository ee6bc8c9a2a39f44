/*
 * Builds the models settings page and a few settings controls in Compose. Each switch helper
 * writes its new value into a shared MutableState and saves it with model.preference under its own
 * key. ModelsScreen works out a scope from the page route and fetches the model list for that
 * scope. It fetches again whenever its revision counter goes up. It passes its state holders to
 * modelsPageContent, opens ModelEditor while editorOpen is set, and shows a removal dialog while
 * removal holds a model.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import java.util.TimeZone
import org.json.JSONObject

@Composable
private fun hapticsSwitch(
    model: LunesViewModel,
    haptics: MutableState<Boolean>,
) {
    // The local state is set first so the switch redraws at once, then the value is saved under
    // "haptics".
    val onHaptics = { value: Boolean ->
        haptics.value = value
        model.preference("haptics", value)
    }
    Switch(checked = haptics.value, onCheckedChange = onHaptics)
}

@Composable
private fun streamHapticsSwitch(
    model: LunesViewModel,
    enabled: MutableState<Boolean>,
) {
    Switch(
        checked = enabled.value,
        onCheckedChange = { value ->
            enabled.value = value
            model.preference("stream_haptics", value)
        },
    )
}

@Composable
internal fun zoneField(
    model: LunesViewModel,
    zone: MutableState<String>,
    card: ColumnScope,
) {
    // Typing only changes the held string; nothing is sent to the instance from here.
    LTextField(zone.value, { zone.value = it }, copy("\u65f6\u533a"))
    Separator()
    SettingsRow(
        title = copy("\u8ddf\u968f\u8bbe\u5907\u65f6\u533a"),
        icon = "globe",
        onClick = {
            zone.value = TimeZone.getDefault().id
            model.perform(deviceZoneSync(model, zone))
        },
    )
}

@Composable
private fun completionSwitch(
    model: LunesViewModel,
    enabled: MutableState<Boolean>,
) {
    Switch(
        checked = enabled.value,
        onCheckedChange = { value ->
            enabled.value = value
            model.preference("completion_notifications", value)
        },
    )
}

// Applies the picked value to whichever picker is open, then closes it.
private fun choiceConfirm(
    model: LunesViewModel,
    value: String,
    choice: MutableState<String?>,
) {
    // Any choice other than "language" goes to updateAppearance; setting it to null afterwards
    // closes the picker.
    if (choice.value == "language") {
        model.updateLanguage(value)
    } else {
        model.updateAppearance(value)
    }
    choice.value = null
}

@Composable
internal fun ModelsScreen(
    model: LunesViewModel,
    page: String,
) {
    // revision is passed to remote, so raising it after a save or a removal makes the list load
    // again.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val editorState = remember { mutableStateOf(false) }
    var editorOpen by editorState
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    val editing by editingState
    val removalState = remember { mutableStateOf<JSONObject?>(null) }
    var removal by removalState
    // The model scope follows the page: a session, the wechat channel, or the default scope.
    val scope = if (page.contains("session/")) "session" else if (page.endsWith("wechat")) "wechat" else "default"
    val sessionId = page.substringAfter("session/", "")
    // For page "chats/session/abc" this gives "console/api/models?scope=session&session_id=abc";
    // for a page ending in "wechat" it gives "console/api/models?scope=wechat" with no session id.
    val endpoint = "console/api/models?scope=$scope" + if (scope == "session") "&session_id=$sessionId" else ""
    val response = remote(model, endpoint, revision = revision)
    val data = response.data
    // The state holders themselves are passed, not their values, so the list rows can open the
    // editor, pick a model to edit or mark one for removal.
    val listContent = { list: LazyListScope ->
        modelsPageContent(response, data, scope, model, sessionId, revisionState, editingState, editorState, removalState, list)
    }
    PageList(listContent)

    if (editorOpen) {
        // The model held in editing is passed as existing, and a save raises revision.
        ModelEditor(model = model, dismiss = { editorOpen = false }, saved =  {revision++ }, existing = editing)
    }
        // Dismissing or cancelling the dialog clears removal; confirming hands the removal and
        // revision states to confirmModelRemoval.
        removal?.let {
            AlertDialog(
                onDismissRequest = { removal = null },
                title = { Text(copy(0) )},
                confirmButton = { TextButton(onClick = {
                    confirmModelRemoval(model, removalState, revisionState)
                }) { Text(copy(7, 3)) } },
                dismissButton = { TextButton(onClick = {
                    removal =null
                }) { Text(copy(7, 2)) } },
            )
        }
    }

// Sends the zone in the field to the instance as the agent's time zone.
private fun deviceZoneSync(model: LunesViewModel, zone: MutableState<String>): suspend () -> Unit = {
    model.operation("api/client/timezone", json("timezone" to zone.value))
}

// The removal dialog reads its texts from a string table by index; this reads none of it.
private fun copy(vararg index: Int): String = ""
