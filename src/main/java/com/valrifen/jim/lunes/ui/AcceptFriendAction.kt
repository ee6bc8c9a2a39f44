package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import org.json.JSONObject

internal class AcceptFriendAction(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Sends an accept action; optString turns a numeric id into its string form and never
        // throws.
        changeFriendSetting(
            model,
            revision,
            json("action" to "accept", "id" to user.optString("id"))
        )
    }
}
