/*
 * Invoking this callable hands changeFriendSetting the model, the revision counter and a JSON body
 * whose action is "reject" and whose id is the user's id.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import org.json.JSONObject

internal class RejectFriendAction(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        changeFriendSetting(
            model,
            revision,
            json("action" to "reject", "id" to user.optString("id"))
        )
    }
}
