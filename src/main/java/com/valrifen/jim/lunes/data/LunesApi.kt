/*
 * Sends JSON requests, file uploads, downloads and server-sent event streams to one HTTP base
 * address, each over a fresh HttpURLConnection from open. A call goes through open, then write
 * when there is a body, then check and read, and the connection is disconnected once the response
 * is consumed or fails. The token lambda is called for each connection, so a changed token applies
 * to the next call without rebuilding the client. Streams run the same steps inside a cold flow,
 * so nothing is sent until the flow is collected.
 */
package com.valrifen.jim.lunes.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.Headers
import org.json.JSONObject

/**
 * HTTP client of the account service (central) or of one instance. Paths are relative to base;
 * token is read at each call and sent as a bearer token when it is not blank. A status outside
 * 2xx becomes ApiFailure with the server's "error" text.
 */
class LunesApi(private val base: String, private val token: () -> String, val central: Boolean) {
    /**
     * The two-argument form builds a client with central set to false.
     */
    constructor(base: String, token: () -> String) : this(base, token, false)

    /** Address and headers of an authenticated image, for the image loader. */
    class ImageRequest(val url: URL, val headers: Headers)

    /**
     * The method defaults to POST when a body is given; an empty or blank response body parses as
     * an empty object.
     */
    suspend fun request(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST"): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = open(path, method)
            if (body != null) write(connection, "application/json", body.toString().toByteArray())
            JSONObject(String(read(connection)).ifBlank { "{}" })
        }

    suspend fun operation(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST"): JSONObject =
        request(path, body, method)

    /** Server-sent events of a GET stream, one object per event, until the server closes it. */
    fun events(path: String): Flow<JSONObject> = serverEvents(path, null)

    /** Sends a message to a session and streams the reply's events. */
    fun stream(session: String, text: String, files: List<String>, device: String): Flow<JSONObject> =
        serverEvents("api/sessions/$session/message", json("text" to text, "attachments" to files, "device_id" to device, "stream" to true))

    /** Uploads one file to a session, reporting the share sent from 0 to 1. */
    suspend fun upload(session: String, name: String, bytes: ByteArray, progress: (Float) -> Unit): Attachment =
        withContext(Dispatchers.IO) {
            val connection = open("api/sessions/$session/attachments", "POST")
            // The name is URL-encoded so that non-ASCII characters travel as plain header text.
            connection.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8"))
            // Fixed-length mode sends the declared size as Content-Length and streams the bytes
            // instead of buffering them first.
            connection.setFixedLengthStreamingMode(bytes.size)
            write(connection, "application/octet-stream", bytes, progress)
            Attachment.from(JSONObject(String(read(connection))))
        }

    suspend fun download(path: String): ByteArray = withContext(Dispatchers.IO) { read(open(path, "GET")) }

    /** Answers a question (when request has "answer") or an approval of a session. */
    suspend fun decide(session: String, request: JSONObject): JSONObject =
        request(if (request.has("answer")) "api/client/question_answer" else "api/client/decision", JSONObject(request.toString()).put("session_id", session))

    /**
     * Uses the same bearer rule as open, so the image loader sends no Authorization header when
     * the token is blank.
     */
    fun authenticatedImageRequest(path: String): ImageRequest =
        ImageRequest(address(path), token().takeIf(String::isNotBlank)?.let { Headers.headersOf("Authorization", "Bearer $it") } ?: Headers.headersOf())

    private fun address(path: String) = URL(if (base.endsWith("/")) base + path else "$base/$path")

    private fun open(path: String, method: String): HttpURLConnection =
        (address(path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("Accept", "application/json")
            token().takeIf(String::isNotBlank)?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    /**
     * Writes in 64 KiB chunks and reports after each one: a 150 KiB body reports 64/150, 128/150,
     * then 1.0. Empty bytes skip the loop, so progress is never called.
     */
    private fun write(connection: HttpURLConnection, type: String, bytes: ByteArray, progress: (Float) -> Unit = {}) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", type)
        connection.outputStream.use { output ->
            var sent = 0
            while (sent < bytes.size) {
                val count = minOf(64 * 1024, bytes.size - sent)
                output.write(bytes, sent, count)
                sent += count
                progress(sent.toFloat() / bytes.size)
            }
        }
    }

    /**
     * Reading responseCode completes the request; on failure the message comes from the error
     * body's "error" field, then the status line's reason, then "HTTP <status>".
     */
    private fun check(connection: HttpURLConnection) {
        val status = connection.responseCode
        if (status in 200..299) return
        val text = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
        val message = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
        throw ApiFailure(status, message.ifBlank { connection.responseMessage ?: "HTTP $status" })
    }

    /**
     * disconnect runs in finally, so the connection is released both on success and when check
     * throws ApiFailure.
     */
    private fun read(connection: HttpURLConnection): ByteArray {
        try {
            check(connection)
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun serverEvents(path: String, body: JSONObject?): Flow<JSONObject> = flow {
        val connection = open(path, if (body == null) "GET" else "POST")
        // Replaces the JSON Accept header that open set.
        connection.setRequestProperty("Accept", "text/event-stream")
        try {
            if (body != null) write(connection, "application/json", body.toString().toByteArray())
            check(connection)
            connection.inputStream.bufferedReader().use { reader ->
                val data = StringBuilder()
                while (true) {
                    val line = reader.readLine() ?: break
                    // Consecutive data lines of one event join with a newline, a blank line ends
                    // the event, and other lines such as event: or id: are skipped.
                    if (line.startsWith("data:")) {
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.removePrefix("data:").trimStart())
                    } else if (line.isEmpty() && data.isNotEmpty()) {
                        emit(JSONObject(data.toString()))
                        data.clear()
                    }
                }
                // Data left when the stream closes without a final blank line still becomes an
                // event.
                if (data.isNotEmpty()) emit(JSONObject(data.toString()))
            }
        } finally {
            connection.disconnect()
        }
    }.flowOn(Dispatchers.IO)
}
