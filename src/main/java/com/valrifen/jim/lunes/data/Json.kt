package com.valrifen.jim.lunes.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds an object from pairs; null becomes JSON null, and lists and maps become arrays and
 * objects.
 */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, wrap(value)) }
}

private fun wrap(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().apply { value.forEach { put(wrap(it)) } }
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), wrap(v)) } }
    else -> value
}

/**
 * The objects of the array under key; a missing array gives an empty list.
 */
fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
