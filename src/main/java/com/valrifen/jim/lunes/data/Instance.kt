package com.valrifen.jim.lunes.data

import org.json.JSONException
import org.json.JSONObject

/** An instance to connect to, reachable through a public and a LAN URL. */
data class Instance(
    val id: String,
    val name: String,
    val publicUrl: String,
    val lanUrl: String,
    val hosted: Boolean,
) {
    companion object {
        /**
         * Only id is required; hosted is false when deployment is missing or holds anything but
         * "hosted".
         */
        @Throws(JSONException::class)
        fun from(j: JSONObject) = Instance(
            j.getString("id"), j.optString("name"),
            j.optString("public_url"), j.optString("lan_url"),
            hosted = j.optString("deployment") == "hosted"
        )
    }
}
