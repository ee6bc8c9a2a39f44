/*
 * Click handler that builds a new ModelEntryRefresher from its captured scope, session, entry and
 * revision, and passes it to model.perform.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

internal class ModelRefreshAction(
    private val model: LunesViewModel,
    private val scope: String,
    private val session: String,
    private val entry: JSONObject,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        model.perform(ModelEntryRefresher(model, scope, session, entry, revision))
    }
}
