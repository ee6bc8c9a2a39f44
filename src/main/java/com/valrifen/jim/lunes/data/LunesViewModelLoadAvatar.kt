/*
 * Fetches the avatar through accountApi and returns null instead of throwing when the request
 * fails.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

suspend fun LunesViewModel.loadAvatar(): JSONObject? {
    return runCatching { accountApi.request("api/me/avatar") }.getOrNull()
}
