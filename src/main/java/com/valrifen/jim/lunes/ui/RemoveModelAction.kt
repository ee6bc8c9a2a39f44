/*
 * Closes the menu and puts the given entry into removal; this action only sets removal and never
 * clears it.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class RemoveModelAction(
    private val entry: JSONObject,
    private val menu: MutableState<Boolean>,
    private val removal: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        removal.value = entry
    }
}
