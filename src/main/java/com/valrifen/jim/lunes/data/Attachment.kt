/*
 * Describes a file attachment read from JSON.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

data class Attachment(
    val id: String,
    val name: String,
    val mime: String,
    val kind: String,
    val size: Long,
) {
    companion object {
        /**
         * Only id is required, and a missing id throws JSONException. Other missing fields become
         * empty strings or 0.
         */
        fun from(j: JSONObject) = Attachment(
            id = j.getString("id"),
            name = j.optString("name"),
            mime = j.optString("mime"),
            kind = j.optString("kind"),
            size = j.optLong("size"),
        )
    }
}
