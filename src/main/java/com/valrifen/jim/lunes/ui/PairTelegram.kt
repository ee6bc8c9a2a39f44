/*
 * Requests a Telegram pairing for the selected instance and stores the returned code in the
 * credential state.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal suspend fun pairTelegram(model: LunesViewModel, credential: MutableState<String>, revision: MutableIntState) {
    val result = model.operation("api/me/telegram", json("action" to "pair", "instance_id" to model.selectedInstance), true)
    // A missing "code" gives optString's default rather than throwing.
    credential.value = result.optString("code")
    revision.intValue = revision.intValue + 1
}
