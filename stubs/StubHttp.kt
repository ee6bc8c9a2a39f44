// Part of the stand-ins for the account service (AccountStub.kt) and the instance
// (InstanceStub.kt): the HTTP plumbing they share, on the JDK's com.sun.net.httpserver: request
// parsing, JSON and {"error"} answers, server-sent events. Nothing here knows any path.
package com.valrifen.jim.lunes.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsExchange
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A refusal: answered as `status` with `{"error": message}`. */
internal class StubFailure(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw StubFailure(status, message)

/** Bytes answered as they are (attachments, HTML pages, images). */
internal class Raw(val type: String, val bytes: ByteArray, val status: Int = 200)

/** A server-sent event stream: `produce` sends events until it returns, then the stream closes. */
internal class Events(val produce: (send: (JSONObject) -> Unit) -> Unit)

/** One request as the route functions see it. */
internal class StubCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase(Locale.ROOT)
    /** Decoded path segments, without the leading slash: `api/sessions/abc` gives 3. */
    val segments: List<String> = (exchange.requestURI.rawPath ?: "/").split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    val path: String = segments.joinToString("/")
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val key = part.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }
    val secure: Boolean = exchange is HttpsExchange
    val bytes: ByteArray by lazy { exchange.requestBody.use { it.readBytes() } }

    /** The JSON body; an empty body is an empty object, anything else that is not an object is 400. */
    val body: JSONObject by lazy {
        val text = String(bytes, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else try {
            JSONObject(text)
        } catch (e: JSONException) {
            fail(400, "请求内容不是 JSON 对象")
        }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val bearer: String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** A method that carries no change: GET, or any method with an empty body. */
    val reading: Boolean get() = method == "GET" || method == "HEAD" || (method == "POST" && body.length() == 0)

    /** The device the request came from, as the audit and device lists show it. */
    val device: String = header("User-Agent")?.takeIf { it.isNotBlank() } ?: "unknown"
}

/** A JSON object from pairs; a null value becomes JSON null, lists become arrays. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((key, value) in pairs) o.put(key, jsonValue(value))
    return o
}

internal fun jsonValue(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray().also { array -> value.forEach { array.put(jsonValue(it)) } }
    is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), jsonValue(v)) } }
    else -> value
}

internal fun JSONArray?.objectList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.stringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** A text field, where JSON null and absence both give null. */
internal fun JSONObject.text(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key)

/** A deep copy, so state handed out can not be changed by whoever gets it. */
internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

private val random = SecureRandom()

/** Random lower-case hex, `length` characters. */
internal fun randomHex(length: Int): String {
    val bytes = ByteArray((length + 1) / 2)
    random.nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }.take(length)
}

internal fun randomCode(length: Int): String {
    val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    return (1..length).map { letters[random.nextInt(letters.length)] }.joinToString("")
}

internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000

/** Local time as the app shows it in lists, e.g. 2025-01-31 08:05. */
internal fun stamp(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(millis))

/** ISO-8601 local time with offset, e.g. 2025-01-31T08:05:00+08:00. */
internal fun iso(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(Date(millis))

internal fun daemonPool(name: String): ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, name).apply { isDaemon = true }
}

/**
 * Serves every path of `server` with `route`: a JSONObject answers 200 JSON, Raw answers bytes,
 * Events answers a text/event-stream; StubFailure answers its status with {"error"}.
 */
internal fun serve(server: HttpServer, name: String, log: () -> Boolean, route: (StubCall) -> Any) {
    server.executor = daemonPool(name)
    server.createContext("/") { exchange ->
        try {
            val call = StubCall(exchange)
            val result: Any = try {
                route(call)
            } catch (failure: StubFailure) {
                failure
            } catch (failure: JSONException) {
                StubFailure(400, "请求字段无效：${failure.message}")
            } catch (failure: Exception) {
                StubFailure(500, "${failure.javaClass.simpleName}: ${failure.message}")
            }
            val status = when (result) {
                is StubFailure -> result.status
                is Raw -> result.status
                else -> 200
            }
            if (log()) System.err.println("[$name] ${call.method} /${call.path}${if (call.query.isEmpty()) "" else "?" + call.query.entries.joinToString("&")} -> $status")
            when (result) {
                is StubFailure -> send(exchange, result.status, "application/json; charset=utf-8", obj("error" to result.message).toString().toByteArray())
                is JSONObject -> send(exchange, 200, "application/json; charset=utf-8", result.toString().toByteArray())
                is Raw -> send(exchange, result.status, result.type, result.bytes)
                is Events -> {
                    exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
                    exchange.responseHeaders.set("Cache-Control", "no-cache")
                    exchange.sendResponseHeaders(200, 0)
                    val out = exchange.responseBody
                    try {
                        result.produce { event ->
                            out.write("data: $event\n\n".toByteArray())
                            out.flush()
                        }
                    } catch (gone: IOException) {
                        // The reader went away; nothing to tell it.
                    }
                }
                else -> send(exchange, 500, "application/json; charset=utf-8", obj("error" to "no answer").toString().toByteArray())
            }
        } catch (gone: IOException) {
            // The client closed the connection early.
        } finally {
            exchange.close()
        }
    }
    server.start()
}

private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
    exchange.responseHeaders.set("Content-Type", type)
    exchange.responseHeaders.set("Cache-Control", "no-store")
    if (exchange.requestMethod.equals("HEAD", ignoreCase = true)) {
        exchange.sendResponseHeaders(status, -1)
        return
    }
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
}
