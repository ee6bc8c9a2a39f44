/*
 * Handles the status switch's new value by sending a permissions request that carries share_status
 * for one friend through changeFriendSetting.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import org.json.JSONObject

internal class ShareStatusChange(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only share_status is set in this request, so allow_agent is left out of it.
        changeFriendSetting(
            model,
            revision,
            json("action" to "permissions", "id" to user.optString("id"), "share_status" to it),
        )
    }
}
