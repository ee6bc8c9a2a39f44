package com.valrifen.jim.lunes.data

import java.util.UUID
import org.json.JSONObject

/**
 * One piece of an assistant message: body text, a reasoning summary, a tool call, a question…;
 * event keeps the event it came from, and id stays the same through copies so the screens can
 * key a card's state on it.
 */
data class Segment(val kind: String, val text: String = "", val event: JSONObject? = null, val id: String = UUID.randomUUID().toString())
