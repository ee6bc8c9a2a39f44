/*
 * Draws one model row of a settings list from a JSON entry, showing its display name, its model
 * string and a checkmark when its name equals the "selected" value in data. Tapping a configured
 * entry runs ModelRefreshAction for this scope and session, then increments revision. Non-official
 * entries in the "default" scope get an overflow menu. The menu only writes into state holders the
 * caller passes in: menu, editing, editor and removal.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valrifen.jim.lunes.data.LunesViewModel

import org.json.JSONObject

/**
 * The card owns none of the MutableState holders; it only sets them, so the caller decides what
 * happens after Edit or Remove.
 */
internal class ModelEntryCard(
    private val entry: JSONObject,
    private val model: LunesViewModel,
    private val scope: String,
    private val session: String?,
    private val revision: MutableIntState,
    private val data: JSONObject?,
    private val official: Boolean,
    private val menu: MutableState<Boolean>,
    private val editing: MutableState<JSONObject?>,
    private val editor: MutableState<Boolean>,
    private val removal: MutableState<JSONObject?>,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // When data is null, selectedName is null and never equals the non-null optString result
        // below, so no checkmark is drawn.
        val selectedName = data?.optString("selected")
        // Falls back to "name" when "display_name" is missing, and gives "" when both are missing.
        val modelName = entry.optString("display_name", entry.optString("name"))
        val detail = entry.optString("model")
        // Only configured models can be picked by tapping the row.
        val onSelect: (() -> Unit)? = if (entry.optBoolean("configured")) {
            {
                // A null session is passed as "".
                ModelRefreshAction(model, scope, session.orEmpty(), entry, revision)()
                // Compose does not see the selection request, so bumping revision is what lets
                // readers of it recompose and show the new selection.
                revision.intValue++
            }
        } else null
        SettingsRow(modelName, "cpu", detail, onSelect) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // For example, selected "gpt" and name "gpt" draw the checkmark; a missing name
                // gives "" and matches only an empty selected value.
                if (selectedName == entry.optString("name")) {
                    LIcon("checkmark", size = 18.dp, tint = LocalColors.current.accent)
                }
                // Custom models in the default scope can be edited or removed.
                if (!official && scope == "default") {
                    Box {
                        PressButton(onClick = { menu.value = true }, modifier = Modifier.size(32.dp)) {
                            LIcon("more", size = 16.dp, tint = LocalColors.current.accent)
                        }
                        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                            // Edit closes the menu, stores this entry and opens the editor.
                            DropdownMenuItem(text = { Text("Edit") }, onClick = {
                                menu.value = false
                                editing.value = entry
                                editor.value = true
                            })
                            DropdownMenuItem(text = { Text("Remove") }, onClick = {
                                menu.value = false
                                removal.value = entry
                            })
                        }
                    }
                }
            }
        }
    }
}
