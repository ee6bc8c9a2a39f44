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

/**
 * The objects of the array under key, called as objects(value, key); a missing array gives an
 * empty list.
 */
@JvmName("objectsOf")
fun objects(value: JSONObject, key: String): List<JSONObject> = value.objects(key)

/**
 * The string under key, or null when the key is missing or holds JSON null.
 */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * The string under key; a missing key or JSON null gives "".
 */
fun JSONObject.text(key: String): String = str(key).orEmpty()

/**
 * The boolean under key; a missing key or a value that is not a boolean gives false.
 */
fun JSONObject.boolean(key: String): Boolean = optBoolean(key)

/**
 * The number under key as a Long; a missing key or a value that is not a number gives 0.
 */
fun JSONObject.lng(key: String): Long = optLong(key)

/**
 * The array's items as strings, skipping JSON null.
 */
fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { if (isNull(it)) null else optString(it) }
