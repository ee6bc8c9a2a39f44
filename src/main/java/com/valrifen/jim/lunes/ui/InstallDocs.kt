/*
 * Sends the install_docs plugin action, then bumps the revision counter; the bump is skipped if
 * that call throws.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal suspend fun installDocs(model: LunesViewModel, revision: MutableIntState) {
    pluginOperation(model, json("action" to "install_docs"))
    revision.intValue = revision.intValue + 1
}
