/*
 * Closes the menu, stores the entry in editing, then turns editor on, so editing already holds the
 * entry when the flag flips.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class EditModelAction(
    private val entry: JSONObject,
    private val menu: MutableState<Boolean>,
    private val editing: MutableState<JSONObject?>,
    private val editor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        editing.value = entry
        editor.value = true
    }
}
