/*
 * Fetches the session list through the given api; request failures reach the caller.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

suspend fun loadConversations(api: LunesApi): JSONObject {
    return api.request("api/sessions")
}
