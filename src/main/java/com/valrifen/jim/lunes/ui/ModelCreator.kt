/*
 * Sends a model request with an empty name for the given scope and session, then bumps revision,
 * for example from 3 to 4.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal class ModelCreator(
    private val model: LunesViewModel,
    private val scope: String,
    private val session: String,
    private val revision: MutableIntState
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.operation("console/api/model", json(
            "scope" to scope,
            "session_id" to session,
            "name" to ""
        ))
        // If the request throws, this line never runs and revision stays unchanged.
        revision.intValue = revision.intValue + 1
    }
}
