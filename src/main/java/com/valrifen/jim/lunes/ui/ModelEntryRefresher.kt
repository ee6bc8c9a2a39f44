/*
 * Sends the same request that ModelCreator sends, but with the name of the given entry. If the
 * entry has no name, optString returns an empty string, so the request is the same as the create
 * call.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import org.json.JSONObject

internal class ModelEntryRefresher(
    private val model: LunesViewModel,
    private val scope: String,
    private val session: String,
    private val entry: JSONObject,
    private val revision: MutableIntState
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.operation("console/api/model", json(
            "scope" to scope,
            "session_id" to session,
            "name" to entry.optString("name")
        ))
        // Runs only after the request returns, so a failed request leaves the revision unchanged;
        // a success moves it from, for example, 5 to 6.
        revision.intValue = revision.intValue + 1
    }
}
