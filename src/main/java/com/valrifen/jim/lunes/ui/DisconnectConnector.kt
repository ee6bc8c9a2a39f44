/*
 * Posts an empty JSON body to a connector's disconnect path, then bumps the revision counter so
 * observers see a change.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState

import com.valrifen.jim.lunes.data.LunesViewModel

import org.json.JSONObject

internal suspend fun disconnectConnector(model: LunesViewModel, id: String, revision: MutableIntState) {
    model.operation("api/me/connectors/${id}/disconnect", JSONObject(), true)
    revision.intValue = revision.intValue + 1
}
