/*
 * Snapshot of a remote JSON load, loading from the start, with optional error.
 */
package com.valrifen.jim.lunes.ui

import org.json.JSONObject

data class RemoteState(
    val data: JSONObject? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
