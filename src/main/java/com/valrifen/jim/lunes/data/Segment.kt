package com.valrifen.jim.lunes.data

import org.json.JSONObject

/**
 * One piece of an assistant message: body text, a reasoning summary, a tool call, a question…;
 * event keeps the event it came from.
 */
data class Segment(val kind: String, val text: String = "", val event: JSONObject? = null)
