/*
 * Models a conversation summary and builds it from a JSON object.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

data class Conversation(
    val id: String,
    val title: String,
    val updated: String,
    val count: Int = 0,
) {
    companion object {
        /**
         * A missing id throws JSONException, while a missing title or updated becomes an empty
         * string and a missing count becomes zero.
         */
        fun from(j: JSONObject) = Conversation(
            j.getString("id"), j.optString("title"), j.optString("updated"),
            j.optInt("count"),
        )
    }
}
