/*
 * Requests the instance list through accountApi and lets any thrown failure reach the caller.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

suspend fun LunesViewModel.loadInstances(): JSONObject {
    return accountApi.request("api/instances")
}
