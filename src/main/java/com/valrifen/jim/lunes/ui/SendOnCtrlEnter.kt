/*
 * Key handler that calls model.send(id) when Enter goes down while Ctrl or Meta is held.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.valrifen.jim.lunes.data.LunesViewModel

private class SendOnCtrlEnter(
    private val model: LunesViewModel,
    private val id: String
) : (KeyEvent) -> Boolean {
    /**
     * Only the key-down event matches, so the key-up of the same press does not send again.
     */
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown &&
            event.key == Key.Enter &&
            (event.isCtrlPressed || event.isMetaPressed)
        ) {
            model.send(id)
            // True only after a send; every other event, including plain Enter, yields false.
            true
        } else {
            false
        }
}
