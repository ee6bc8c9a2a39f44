/*
 * Requests the profile through accountApi; exceptions from request propagate unchanged.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

suspend fun LunesViewModel.loadProfile(): JSONObject {
    return accountApi.request("api/me/profile")
}
