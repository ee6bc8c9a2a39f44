/*
 * Builds the dropdown entries for a chat session's permission mode and its session actions, plus
 * small helpers that read and write Compose state holders passed in by the caller. A menu click
 * first closes its menu, then either acts at once (opening details, copying text) or stores a
 * pending action name in confirmState. confirmSessionAction later takes that name, clears it, and
 * either applies the full policy or passes the name to model.changeSession. Mode changes run
 * inside model.perform, with the policy write before the shown mode is updated.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.valrifen.jim.lunes.data.Attachment
import com.valrifen.jim.lunes.data.ChatState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
private fun ModeMenu(
    model: LunesViewModel,
    id: String,
    modeState: MutableState<String>,
    colors: LunesColors,
    permissionsState: MutableState<Boolean>,
    confirmState: MutableState<String?>,
) {
    // Each pair maps the stored mode value to its menu label, and only "full" is drawn in its own
    // fixed color.
    for ((value, label) in listOf("ask" to copy("询问"), "decide" to copy("帮我决定"), "full" to copy("完全控制"))) {
        DropdownMenuItem(
            text = { Text(label, color = if (value == "full") Color(0xFFE98B2E) else colors.ink) },
            onClick = {
                setPermissionsShown(permissionsState, false)
                // Full control is only applied after the user confirms it
                if (value == "full") {
                    // This pending "full" action is applied later by confirmSessionAction through
                    // setFullPolicy.
                    setConfirmAction(confirmState, "full")
                } else {
                    model.perform {
                        // setMode runs only if setPolicyMode returns without throwing, so the
                        // shown mode never gets ahead of the stored default.
                        setPolicyMode(model, id, value, modeState)
                        setMode(modeState, value)
                    }
                }
            },
        )
    }
}

@Composable
internal fun SessionActionsMenu(
    model: LunesViewModel,
    id: String,
    clipboard: ClipboardManager,
    state: ChatState,
    menuState: MutableState<Boolean>,
    confirmState: MutableState<String?>,
    colors: LunesColors,
) {
    // Opening details and copying act at once with no confirmation, closing the menu first.
    DropdownMenuItem(text = { Text("关于本会话") }, onClick = { openSessionDetails(model, id, menuState) })
    DropdownMenuItem(text = { Text("复制对话") }, onClick = { copyConversation(clipboard, state, menuState) })
    // Rename, clear, archive and delete only record their action name here, and
    // confirmSessionAction later passes that same name to changeSession.
    DropdownMenuItem(text = { Text("重命名") }, onClick = { setMenuOpen(menuState, false); setConfirmAction(confirmState, "rename") })
    DropdownMenuItem(text = { Text("清空对话") }, onClick = { setMenuOpen(menuState, false); setConfirmAction(confirmState, "clear") })
    // The default session can be neither archived nor deleted
    if (id != "default") {
        DropdownMenuItem(text = { Text("归档") }, onClick = { setMenuOpen(menuState, false); setConfirmAction(confirmState, "archive") })
        DropdownMenuItem(text = { Text(copy("删除"), color = colors.danger) }, onClick = { setMenuOpen(menuState, false); setConfirmAction(confirmState, "delete") })
    }
}

/**
 * These accessors only read or write the holder's value, and a write makes Compose recompose
 * whatever reads that state.
 */
private fun isMenuOpen(menuState: MutableState<Boolean>): Boolean =
    menuState.value

private fun getRenameTitle(renameState: MutableState<String>): String =
    renameState.value

private fun setRenameTitle(
    renameState: MutableState<String>,
    title: String,
) {
    renameState.value = title
}

private fun setMenuOpen(
    menuState: MutableState<Boolean>,
    open: Boolean,
) {
    menuState.value = open
}

private fun isPermissionsShown(permissionsState: MutableState<Boolean>): Boolean =
    permissionsState.value

private fun setPermissionsShown(
    permissionsState: MutableState<Boolean>,
    shown: Boolean,
) {
    permissionsState.value = shown
}

private fun getConfirmAction(confirmState: MutableState<String?>): String? =
    confirmState.value

private fun setConfirmAction(
    confirmState: MutableState<String?>,
    action: String?,
) {
    confirmState.value = action
}

internal fun getMode(modeState: MutableState<String>): String =
    modeState.value

internal fun setMode(
    modeState: MutableState<String>,
    mode: String,
) {
    modeState.value = mode
}

private fun isFollowing(followingState: MutableState<Boolean>): Boolean =
    followingState.value

private fun setFollowing(
    followingState: MutableState<Boolean>,
    following: Boolean,
) {
    followingState.value = following
}

/**
 * intValue reads the MutableIntState as a primitive Int, without boxing.
 */
private fun getUsageRevision(usageRevisionState: MutableIntState): Int =
    usageRevisionState.intValue

private fun setUsageRevision(
    usageRevisionState: MutableIntState,
    revision: Int,
) {
    usageRevisionState.intValue = revision
}

private fun loadOlderHistory(
    model: LunesViewModel,
    id: String,
    followingState: MutableState<Boolean>,
) {
    // Following is set to false before older history loads; scrollToLatest is what sets it back to
    // true.
    setFollowing(followingState, false)
    model.olderHistory(id)
}

private fun openSessionDetails(
    model: LunesViewModel,
    id: String,
    menuState: MutableState<Boolean>,
) {
    setMenuOpen(menuState, false)
    // The route is built from the session id, so id "abc" gives "models/session/abc".
    model.push("models/session/$id")
}

private fun copyConversation(
    clipboard: ClipboardManager,
    state: ChatState,
    menuState: MutableState<Boolean>,
) {
    setMenuOpen(menuState, false)
    // Message texts are joined with a blank line between them, so "hi" and "yo" copy as
    // "hi\n\nyo", and an empty list copies an empty string.
    clipboard.setText(
        AnnotatedString(state.messages.joinToString("\n\n") { it.text })
    )
}

internal fun openTask(model: LunesViewModel, item: JSONObject) {
    model.push("task/${item.optString("id")}")
}

private fun scrollToLatest(
    scope: CoroutineScope,
    followingState: MutableState<Boolean>,
    list: LazyListState,
    latestIndex: Int,
) {
    setFollowing(followingState, true)
    // The flag is set at once, while the animated scroll runs later in the launched coroutine.
    scope.launch { list.animateScrollToItem(latestIndex) }
}

private fun removeAttachment(model: LunesViewModel, id: String, file: Attachment) {
    // The attachment is removed by its id, not by the whole object.
    model.removeAttachment(id, file.id)
}

private fun confirmSessionAction(
    model: LunesViewModel,
    id: String,
    confirmState: MutableState<String?>,
    modeState: MutableState<String>,
    renameState: MutableState<String>,
) {
    // The !! throws if nothing is pending, so this must only run while confirmState holds an
    // action.
    val action = getConfirmAction(confirmState)!!
    // The pending action is cleared before any work starts, so the confirmation is closed even if
    // the work then fails.
    setConfirmAction(confirmState, null)
    if (action == "full") {
        model.perform {
            setFullPolicy(model, id, modeState)
            setMode(modeState, "full")
        }
    } else model.changeSession(id, action, if (action == "rename") json("title" to getRenameTitle(renameState)) else JSONObject())
}
