/*
 * Handles the agent switch's new value by sending a permissions request for one friend through
 * changeFriendSetting, along with the model and revision.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import org.json.JSONObject

internal class AllowAgentChange(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // When the user has no id, optString supplies an empty string rather than null.
        changeFriendSetting(
            model,
            revision,
            json("action" to "permissions", "id" to user.optString("id"), "allow_agent" to it),
        )
    }
}
