/*
 * Builds the models settings page by adding items to a lazy list, from a loaded JSON object whose
 * "models" array is split into platform-managed and user entries. Page state lives in Compose
 * state holders that the caller passes in: a revision counter, the entry being edited, an
 * editor-open flag and a pending removal. Inheriting the instance default, removing a model and
 * retrying after an error each bump the revision. Removal takes two steps: the removal holder is
 * set first, then confirmModelRemoval reads it and deletes the model through the view model.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

/**
 * These getter and setter helpers only read or write the holder's value, and each write to Compose
 * state recomposes whatever reads that holder.
 */
private fun modelsRevision(revision: MutableIntState): Int {
    return revision.intValue
}

private fun setModelsRevision(revision: MutableIntState, value: Int) {
    revision.intValue = value
}

private fun modelsEditorOpen(editor: MutableState<Boolean>): Boolean {
    return editor.value
}

private fun setModelsEditorOpen(editor: MutableState<Boolean>, open: Boolean) {
    editor.value = open
}

private fun modelsRemoval(removal: MutableState<JSONObject?>): JSONObject? {
    return removal.value
}

private fun setModelsRemoval(removal: MutableState<JSONObject?>, obj: JSONObject?) {
    removal.value = obj
}

private fun modelsEditing(editing: MutableState<JSONObject?>): JSONObject? {
    return editing.value
}

private fun setModelsEditing(editing: MutableState<JSONObject?>, obj: JSONObject?) {
    editing.value = obj
}

/**
 * This function is not composable; it only registers items on list, so it must be called from a
 * lazy list's content builder. The placeholder appears only while loading with no data yet, so
 * during a reload the previous list stays visible. The error card is added whether or not loading
 * is still in progress.
 */
internal fun modelsPageContent(
    state: RemoteState,
    data: JSONObject?,
    scope: String,
    model: LunesViewModel,
    session: String,
    revision: MutableIntState,
    editing: MutableState<JSONObject?>,
    editor: MutableState<Boolean>,
    removal: MutableState<JSONObject?>,
    list: LazyListScope
) {
    list.item(content = ComposableSingletonsSettingsScreens.modelsHeading)
    if (state.loading && data == null) {
        list.item(content = ComposableSingletonsSettingsScreens.modelsPlaceholder)
    } else {
        list.item {
            Card {
                SettingsRow(copy("当前模型"), "cpu", if (data != null) data.optString("model") else null)
                Separator()
                SettingsRow(copy("继承实例默认"), "cpu", null, { inheritInstanceDefault(model, scope, session, revision) })
            }
        }
        // Official models first, then the user's own
        for (official in listOf<Boolean>(true, false)) {
            list.item {
                Text(text = copy(if (official) "官方模型" else "我的模型"), color = LocalColors.current.muted, fontSize = 13.sp)
            }
            // A null data object or a missing "models" array gives an empty section, and entries
            // lacking "platform_managed" fall under user models because optBoolean defaults to
            // false.
            val models: List<JSONObject> = if (data != null) objects(data, "models")?.filter {
                it.optBoolean("platform_managed") == official
            } ?: emptyList<JSONObject>() else emptyList()
            list.items(models) { item ->
                ModelItem(item, model, scope, session, revision, data, official, editing, editor, removal)
            }
        }
        // Adding is offered only in the "default" scope, and editing is cleared before the editor
        // opens so no previously edited entry remains selected.
        if (scope == "default") {
            list.item {
                Card {
                    SettingsRow(copy("添加模型接口"), "plus", null, { setModelsEditing(editing, null); setModelsEditorOpen(editor, true) })
                }
            }
        }
    }
    if (state.error != null) {
        list.item {
            // Retrying bumps the revision so the page reloads
            ErrorCard(state.error, { setModelsRevision(revision, modelsRevision(revision) + 1) })
        }
    }
}

/**
 * ModelCreator receives the scope, session and revision and runs inside the view model's perform
 * block.
 */
private fun inheritInstanceDefault(model: LunesViewModel, scope: String, session: String, revision: MutableIntState) {
    model.perform {
        ModelCreator(model, scope, session, revision).invoke()
    }
}

private fun modelsMenuOpen(menu: MutableState<Boolean>): Boolean {
    return menu.value
}

private fun setModelsMenuOpen(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

internal fun confirmModelRemoval(
    model: LunesViewModel,
    removal: MutableState<JSONObject?>,
    revision: MutableIntState
) {
    // Precondition: removal must already hold a target, or the non-null assertion throws. The
    // target is read before perform, so a later change to removal does not change which model is
    // deleted.
    val target = modelsRemoval(removal)!!
    model.perform {
        removeModel(model, target, removal, revision)
    }
}

// One model in its own card, with the menu state its edit and remove items share.
@Composable
private fun ModelItem(entry: JSONObject, model: LunesViewModel, scope: String, session: String, revision: MutableIntState, data: JSONObject?, official: Boolean, editing: MutableState<JSONObject?>, editor: MutableState<Boolean>, removal: MutableState<JSONObject?>) {
    // The remember key is entry, so the menu's open flag resets when this card is given a
    // different JSONObject.
    val menu = remember(entry) { mutableStateOf(false) }
    Card { with(ModelEntryCard(entry, model, scope, session, revision, data, official, menu, editing, editor, removal)) { Content() } }
}

// Removes the model interface named by target, closes the dialog and reloads the list.
private suspend fun removeModel(model: LunesViewModel, target: JSONObject, removal: MutableState<JSONObject?>, revision: MutableIntState) {
    // The model is deleted by its "name" alone. If operation throws, the two steps below are
    // skipped, so removal keeps its target and the revision is not bumped.
    model.operation("console/api/save_model", json("action" to "delete", "name" to target.optString("name")))
    setModelsRemoval(removal, null)
    setModelsRevision(revision, modelsRevision(revision) + 1)
}
