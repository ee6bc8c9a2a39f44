// Stand-in for the instance, the agent's own server that the app connects to with the one-time
// ticket from the account service. One InstanceStub serves every instance id on 127.0.0.1, over
// HTTPS (self-signed, see StubTls) and plain HTTP (the "LAN" address), with the same state; a
// token knows its instance id and each instance id has its own sessions, messages, tasks,
// library and settings, all in memory and all made from the requests. Its agent answers from
// the message it gets: it streams back what it was told in a few delta events, remembers a
// message that starts with "记住"/"remember", files a task when asked for a reminder, a daily
// plan, a to-do, a watch or a subagent, asks a question ("/ask") or for approval ("/approve").
package com.valrifen.jim.lunes.stubs

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.Base64
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class InstanceStub {
    /** Lifetime of an instance token issued by console/auth. */
    @Volatile var tokenTtlSeconds: Long = 3600
    /** Pause between two streamed events of a turn. */
    @Volatile var deltaDelayMs: Long = 40
    /** While true, every turn stays "running" after its first delta (until releaseTurns() or a pause). */
    @Volatile var holdTurns: Boolean = false
    /** When set, the next api/sessions/{id}/message answers 500 with this error, and it is cleared. */
    @Volatile var failNextMessage: String? = null
    /** When set, the next turn fails midway with this error event (status "failed"), and it is cleared. */
    @Volatile var failNextTurn: String? = null
    /** The next turn asks a question and waits for api/client/question_answer (like "/ask"). */
    @Volatile var askNext: Boolean = false
    /** The next turn asks for approval and waits for api/client/decision (like "/approve"). */
    @Volatile var approveNext: Boolean = false
    /** How long a subagent task runs before it completes. */
    @Volatile var subagentSeconds: Long = 20
    /** The agent's name, as api/status reports it. */
    @Volatile var agentName: String = "Lunes"
    /** Prints one line per request to stderr. */
    @Volatile var log: Boolean = false
    /** The scan address of the newest WeChat QR code handed out; opening it stands for scanning it. */
    @Volatile var lastWechatScan: String? = null
        private set

    var httpsUrl: String = ""
        private set
    var httpUrl: String = ""
        private set

    private val lock = Object()
    private val tickets = HashMap<String, Grant>()
    private val tokens = HashMap<String, Grant>()
    private val agents = HashMap<String, Agent>()
    private val names = HashMap<String, String>()
    private var servers: List<HttpServer> = emptyList()

    private class Grant(val instance: String, val expires: Long)

    /** Binds both servers on free 127.0.0.1 ports and makes this JVM trust the HTTPS one (StubTls). */
    fun start(): InstanceStub {
        StubTls.trustInThisJvm()
        val loopback = InetAddress.getByName("127.0.0.1")
        val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
        https.httpsConfigurator = HttpsConfigurator(StubTls.serverContext)
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        serve(https, "lunes-instance", { log }) { route(it) }
        serve(http, "lunes-instance-lan", { log }) { route(it) }
        httpsUrl = "https://127.0.0.1:${https.address.port}/"
        httpUrl = "http://127.0.0.1:${http.address.port}/"
        servers = listOf(https, http)
        return this
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers = emptyList()
        synchronized(lock) {
            for (agent in agents.values) for (session in agent.sessions.values) pause(session)
            lock.notifyAll()
        }
    }

    /** A one-time connect ticket for console/auth (valid 10 minutes); the account service asks for it. */
    fun issueTicket(instanceId: String): String = synchronized(lock) {
        val ticket = "tkt_" + randomHex(40)
        tickets[ticket] = Grant(instanceId, nowSeconds() + 600)
        ticket
    }

    /** Every issued instance token becomes unknown: the next request with one gets 401. */
    fun expireTokens() = synchronized(lock) { tokens.clear() }

    /** Lets turns held by holdTurns finish. */
    fun releaseTurns() = synchronized(lock) {
        holdTurns = false
        lock.notifyAll()
    }

    /** The display name of an instance (the account service tells it; console/api/status shows it). */
    fun describe(instanceId: String, name: String) = synchronized(lock) { names[instanceId] = name }

    /** A copy of a session's stored messages, for tests to check what the server kept. */
    fun history(instanceId: String, sessionId: String): List<JSONObject> = synchronized(lock) {
        agents[instanceId]?.sessions?.get(sessionId)?.messages?.map { it.copy() }.orEmpty()
    }

    // ---------------------------------------------------------------- state

    private class Stored(val id: String, val session: String, val name: String, val mime: String, val bytes: ByteArray) {
        fun json() = obj(
            "id" to id, "name" to name, "mime" to mime, "kind" to if (mime.startsWith("image/")) "image" else "file",
            "size" to bytes.size.toLong(), "url" to "api/sessions/$session/attachments/$id",
        )
    }

    private class Turn(val id: String, val text: String, val files: List<JSONObject>, val ask: Boolean, val approve: Boolean) {
        var status = "queued"
        val events = mutableListOf<JSONObject>()
        val reply = StringBuilder()
        var assistant: JSONObject? = null
        var stopped = false
        var error: String? = null
        val readers = mutableListOf<LinkedBlockingQueue<JSONObject>>()
        val created = System.currentTimeMillis()
    }

    private class Session(val id: String) {
        var title = if (id == "default") "默认对话" else ""
        var archived = false
        var mode = "ask"
        var trusted = false
        val messages = mutableListOf<JSONObject>()
        var nextSeq = 1
        var updated = System.currentTimeMillis()
        var current: Turn? = null
        var last: Turn? = null
        var working = false
        val queue = ArrayDeque<Turn>()
        val watchers = mutableListOf<LinkedBlockingQueue<JSONObject>>()
        val actions = LinkedHashMap<String, JSONObject>()
        val questions = LinkedHashMap<String, JSONObject>()
    }

    private class Memory(val id: String, val session: String, var text: String, val created: Long)

    private class Job(val id: String, val operation: JSONObject, val readyAt: Long) {
        var state = "running"
        var result: JSONObject? = null
        var error: String? = null
    }

    private inner class Agent(val id: String) {
        val sessions = LinkedHashMap<String, Session>()
        val attachments = LinkedHashMap<String, Stored>()
        val tasks = LinkedHashMap<String, JSONObject>()
        val taskEnds = HashMap<String, Long>()
        val runs = HashMap<String, MutableList<JSONObject>>()
        val memories = mutableListOf<Memory>()
        val rules = LinkedHashMap<String, JSONObject>()
        var persona = obj(
            "address" to "", "warmth" to 50, "humor" to 50, "verbosity" to 50, "directness" to 50,
            "initiative" to 50, "emoji" to 50, "custom" to "",
        )
        val settings = obj(
            "intelligence" to obj("auto_save" to true, "auto_merge" to true, "use_inferred" to false, "strictness" to "balanced"),
            "dream" to obj(
                "enabled" to false, "daily_limit" to 3, "timing" to "idle", "idle_minutes" to 30, "interval_hours" to 6,
                "night_start" to "02:00", "night_end" to "06:00", "model" to "", "custom" to "", "channels" to JSONArray(),
            ),
            "vision" to obj("visible_only" to true),
            "questions" to obj(
                "degree" to 2, "adaptive" to true, "min_interval_minutes" to 120, "disabled_topics" to JSONArray(), "custom" to "",
            ),
        )
        var settingsRevision = 1
        var dreams = 0
        val models = LinkedHashMap<String, JSONObject>()
        val selected = HashMap<String, String>()
        val plugins = LinkedHashMap<String, JSONObject>()
        val jobs = HashMap<String, Job>()
        var wechatBound = false
        val wechatCodes = HashMap<String, Long>()
        var timezone: String = TimeZone.getDefault().id

        fun session(id: String): Session = sessions.getOrPut(id) { Session(id) }
    }

    private fun agent(instance: String) = agents.getOrPut(instance) { Agent(instance) }

    // ---------------------------------------------------------------- routing

    private fun route(call: StubCall): Any {
        val s = call.segments
        if (call.path == "console/auth") return synchronized(lock) { auth(call) }
        if (call.path == "wechat/scan") return synchronized(lock) { wechatScan(call) }
        val agent = synchronized(lock) { authorize(call) }
        // Streams and turns wait outside the lock; everything else runs under it.
        if (s.size == 4 && s[0] == "api" && s[1] == "sessions" && s[3] == "message") return message(agent, s[2], call)
        if (s.size == 5 && s[0] == "api" && s[1] == "sessions" && s[3] == "execution" && s[4] == "stream") return executionStream(agent, s[2])
        return synchronized(lock) { routeLocked(agent, call, s) }
    }

    private fun routeLocked(agent: Agent, call: StubCall, s: List<String>): Any {
        val b by lazy { call.body }
        return when {
            call.path == "api/health" -> obj("ok" to true, "instance_id" to agent.id, "time" to nowSeconds())
            call.path == "api/status" -> obj(
                "name" to agentName, "instance_id" to agent.id, "instance_name" to (names[agent.id] ?: agent.id),
                "version" to "stand-in", "ok" to true,
            )
            call.path == "console/api/status" -> consoleStatus(agent, call)
            call.path == "api/sessions" -> sessionList(agent, call)
            s.size == 3 && s[0] == "api" && s[1] == "sessions" ->
                if (call.method == "DELETE") change(agent, s[2], obj("operation" to "delete")) else page(agent, s[2], call)
            s.size == 4 && s[0] == "api" && s[1] == "sessions" && s[3] == "change" -> change(agent, s[2], b)
            s.size == 4 && s[0] == "api" && s[1] == "sessions" && s[3] == "attachments" ->
                if (call.method == "GET") obj("attachments" to agent.attachments.values.filter { it.session == s[2] }.map { it.json() })
                else upload(agent, s[2], call)
            s.size == 5 && s[0] == "api" && s[1] == "sessions" && s[3] == "attachments" -> download(agent, s[2], s[4])
            s.size == 3 && s[0] == "api" && s[1] == "agent" -> agentAction(agent, s[2], b)
            call.path == "api/work" -> work(agent)
            call.path == "api/tasks" -> if (call.reading) taskList(agent) else createTask(agent, b)
            s.size >= 3 && s[0] == "api" && s[1] == "tasks" -> task(agent, s[2], s.getOrNull(3), call)
            call.path == "api/tools" -> tools(agent)
            s.size == 3 && s[0] == "api" && s[1] == "client" -> client(agent, s[2], call)
            call.path == "console/api/persona" -> persona(agent, call)
            call.path == "console/api/intelligence" -> intelligence(agent, b)
            call.path == "console/api/models" -> models(agent, call.query["scope"] ?: b.optString("scope", "default"), call.query["session_id"] ?: b.optString("session_id"))
            call.path == "console/api/model" -> selectModel(agent, b)
            call.path == "console/api/save_model" -> saveModel(agent, b)
            call.path == "console/api/delete_model" -> deleteModel(agent, b.optString("name"))
            call.path == "console/api/plugins" -> plugins(agent, b)
            else -> fail(404, "没有这个接口：${call.path}")
        }
    }

    private fun auth(call: StubCall): JSONObject {
        val ticket = call.body.optString("central_ticket")
        val grant = tickets.remove(ticket)
        if (grant == null || grant.expires < nowSeconds()) fail(401, "连接凭据无效或已使用")
        val token = "ins_" + randomHex(48)
        val expires = nowSeconds() + tokenTtlSeconds
        tokens[token] = Grant(grant.instance, expires)
        agent(grant.instance)
        return obj("token" to token, "expires" to expires, "instance_id" to grant.instance)
    }

    private fun authorize(call: StubCall): Agent {
        val token = call.bearer ?: fail(401, "缺少实例凭据")
        val grant = tokens[token] ?: fail(401, "实例凭据无效或已过期")
        if (grant.expires <= nowSeconds()) {
            tokens.remove(token)
            fail(401, "实例凭据已过期")
        }
        return agent(grant.instance)
    }

    private fun consoleStatus(agent: Agent, call: StubCall): JSONObject {
        val name = names[agent.id] ?: agent.id
        return obj(
            "mode" to if (call.secure) "relay" else "local", "serverName" to name, "instanceId" to agent.id,
            "workspaces" to listOf(obj("title" to name, "instanceId" to agent.id, "ok" to true)),
            "localEndpoint" to httpUrl, "relayUrl" to httpsUrl, "agent" to agentName,
        )
    }

    // ---------------------------------------------------------------- sessions

    private fun sessionJson(session: Session): JSONObject {
        val last = session.messages.lastOrNull()
        return obj(
            "id" to session.id, "title" to session.title.ifBlank { "新对话" }, "updated" to stamp(session.updated),
            "count" to session.messages.size, "archived" to session.archived,
            "preview" to (last?.optString("content")?.take(80) ?: ""),
            "running" to (session.current != null),
        )
    }

    private fun sessionList(agent: Agent, call: StubCall): JSONObject {
        agent.session("default")
        val archived = call.query["archived"].let { it == "1" || it == "true" }
        val limit = call.query["limit"]?.toIntOrNull() ?: 200
        val list = agent.sessions.values.filter { it.archived == archived && (it.id == "default" || it.messages.isNotEmpty() || it.title.isNotBlank()) }
            .sortedWith(compareByDescending<Session> { it.id == "default" }.thenByDescending { it.updated })
        return obj("sessions" to list.take(limit).map { sessionJson(it) }, "total" to list.size)
    }

    private fun page(agent: Agent, id: String, call: StubCall): JSONObject {
        val session = agent.sessions[id] ?: return obj("id" to id, "title" to "", "messages" to JSONArray(), "has_more" to false)
        val before = call.query["before"]?.toIntOrNull() ?: call.body.optInt("before", Int.MAX_VALUE)
        val limit = (call.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 200)
        val older = session.messages.filter { it.optInt("seq") < before }
        val shown = older.takeLast(limit)
        return obj(
            "id" to id, "title" to session.title, "messages" to shown.map { it.copy() },
            "has_more" to (older.size > shown.size), "archived" to session.archived,
        )
    }

    private fun change(agent: Agent, id: String, body: JSONObject): JSONObject {
        val operation = body.optString("operation", body.optString("action"))
        if (operation == "execution_state") {
            val session = agent.sessions[id]
            val turn = session?.current ?: session?.last
            val result = obj("idle" to (session?.current == null && session?.queue.isNullOrEmpty()), "queue_depth" to (session?.queue?.size ?: 0))
            if (turn != null) result.put("latest", snapshot(session!!, turn))
            return result
        }
        val session = agent.sessions[id] ?: if (id == "default") agent.session(id) else fail(404, "对话不存在")
        when (operation) {
            "rename" -> {
                val title = body.optString("title", body.optString("name")).trim()
                if (title.isEmpty()) fail(400, "标题不能为空")
                session.title = title.take(80)
            }
            "clear" -> {
                pause(session)
                session.messages.clear()
                session.last = null
                session.actions.clear()
                session.questions.clear()
                agent.attachments.values.removeIf { it.session == id }
                agent.memories.removeIf { it.session == id }
            }
            "archive" -> {
                if (id == "default") fail(400, "默认对话只能清空")
                pause(session)
                session.archived = true
            }
            "unarchive", "restore" -> session.archived = false
            "delete" -> {
                if (id == "default") fail(400, "默认对话只能清空")
                pause(session)
                agent.sessions.remove(id)
                agent.attachments.values.removeIf { it.session == id }
                agent.memories.removeIf { it.session == id }
                return obj("ok" to true, "id" to id, "deleted" to true)
            }
            "edit_message" -> {
                val message = session.messages.firstOrNull { it.optInt("seq") == body.optInt("seq", -1) } ?: fail(404, "消息不存在")
                val content = body.optString("content", body.optString("text"))
                if (content.isBlank()) fail(400, "消息不能为空")
                message.put("content", content)
            }
            "delete_message", "delete_messages" -> {
                val seqs = body.optJSONArray("seqs")?.let { array -> (0 until array.length()).map { array.optInt(it) } }
                    ?: listOf(body.optInt("seq", -1))
                if (!session.messages.removeIf { it.optInt("seq") in seqs }) fail(404, "消息不存在")
            }
            else -> fail(400, "未知操作：$operation")
        }
        session.updated = System.currentTimeMillis()
        return obj("ok" to true, "session" to sessionJson(session))
    }

    private fun agentAction(agent: Agent, action: String, body: JSONObject): JSONObject {
        val id = body.optString("session_id").ifBlank { fail(400, "缺少 session_id") }
        return when (action) {
            "pause", "stop", "cancel", "interrupt" -> {
                val session = agent.sessions[id]
                val stopped = session?.current != null
                if (session != null) pause(session)
                obj("ok" to true, "session_id" to id, "stopped" to stopped)
            }
            "resume" -> obj("ok" to true, "session_id" to id)
            else -> change(agent, id, body.copy().put("operation", action))
        }
    }

    // ---------------------------------------------------------------- attachments

    private fun upload(agent: Agent, session: String, call: StubCall): JSONObject {
        val name = call.header("X-File-Name")?.let { URLDecoder.decode(it, "UTF-8") }?.substringAfterLast('/')?.ifBlank { null } ?: "attachment"
        val bytes = call.bytes
        if (bytes.isEmpty()) fail(400, "文件为空")
        if (bytes.size > 64 * 1024 * 1024) fail(413, "文件最大 64 MB")
        val declared = call.header("Content-Type")?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
        val mime = URLConnection.guessContentTypeFromName(name) ?: sniff(bytes) ?: declared ?: "application/octet-stream"
        val stored = Stored("att_" + randomHex(16), session, name, mime, bytes)
        agent.attachments[stored.id] = stored
        return stored.json()
    }

    private fun sniff(bytes: ByteArray): String? {
        fun starts(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
        return when {
            starts(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            starts(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            starts(0x25, 0x50, 0x44, 0x46) -> "application/pdf"
            bytes.size > 12 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> null
        }
    }

    private fun download(agent: Agent, session: String, id: String): Raw {
        val stored = agent.attachments[id]?.takeIf { it.session == session } ?: fail(404, "附件不存在")
        return Raw(stored.mime, stored.bytes)
    }

    // ---------------------------------------------------------------- turns

    private val end = JSONObject()

    private fun message(agent: Agent, id: String, call: StubCall): Any {
        val body = call.body
        val reader = LinkedBlockingQueue<JSONObject>()
        val receipt = synchronized(lock) {
            failNextMessage?.let { failNextMessage = null; fail(500, it) }
            val text = body.optString("text").trim()
            val files = body.optJSONArray("attachments").stringList().filter { it.isNotBlank() }.map { fileId ->
                agent.attachments[fileId]?.takeIf { it.session == id }?.json() ?: fail(400, "附件不存在：$fileId")
            }
            if (text.isEmpty() && files.isEmpty()) fail(400, "消息不能为空")
            val session = agent.session(id)
            session.archived = false
            val ask = askNext || text.startsWith("/ask")
            val approve = !ask && (approveNext || text.startsWith("/approve"))
            if (ask) askNext = false
            if (approve) approveNext = false
            val turn = Turn("run_" + randomHex(12), text, files, ask, approve)
            session.messages += obj(
                "seq" to session.nextSeq++, "role" to "user", "content" to text, "attachments" to files,
                "trace" to JSONArray(), "created" to iso(turn.created), "device_id" to body.optString("device_id"),
            )
            if (session.title.isBlank()) session.title = (text.ifBlank { files.first().optString("name") }).take(40)
            session.updated = turn.created
            if (body.optBoolean("stream")) turn.readers += reader
            val queued = session.current != null || session.queue.isNotEmpty()
            session.queue.addLast(turn)
            if (!session.working) {
                session.working = true
                thread(isDaemon = true, name = "lunes-turns-${session.id}") { work(agent, session) }
            }
            obj(
                "status" to if (queued) "queued" else "accepted", "queue_depth" to if (queued) session.queue.size else 0,
                "session_id" to id, "turn_id" to turn.id, "execution" to obj("latest" to snapshot(session, turn)),
            )
        }
        if (!body.optBoolean("stream")) return receipt
        return Events { send ->
            while (true) {
                val event = reader.take()
                if (event === end) break
                send(event)
            }
        }
    }

    private fun executionStream(agent: Agent, id: String): Events {
        val watcher = LinkedBlockingQueue<JSONObject>()
        synchronized(lock) {
            val session = agent.sessions[id]
            val turn = session?.current ?: session?.last
            if (turn != null) watcher.offer(obj("type" to "execution", "latest" to snapshot(session!!, turn)))
            if (session?.current != null) session.watchers += watcher else watcher.offer(end)
        }
        return Events { send ->
            try {
                while (true) {
                    val event = watcher.take()
                    if (event === end) break
                    send(event)
                }
            } finally {
                synchronized(lock) { agent.sessions[id]?.watchers?.remove(watcher) }
            }
        }
    }

    private fun snapshot(session: Session, turn: Turn): JSONObject {
        val latest = obj(
            "id" to turn.id, "status" to turn.status, "session_id" to session.id,
            "trace" to JSONArray(turn.events.map { it.copy() }), "result" to turn.reply.toString(),
            "created" to iso(turn.created), "queue_depth" to session.queue.size,
        )
        turn.assistant?.let { latest.put("assistant_seq", it.optInt("seq")) }
        turn.error?.let { latest.put("error", it) }
        return latest
    }

    private fun publish(session: Session) {
        val turn = session.current ?: return
        for (watcher in session.watchers) watcher.offer(obj("type" to "execution", "latest" to snapshot(session, turn)))
    }

    // Stops the running turn and drops the queued ones.
    private fun pause(session: Session) {
        session.current?.stopped = true
        while (session.queue.isNotEmpty()) {
            val turn = session.queue.removeFirst()
            turn.status = "cancelled"
            turn.readers.forEach { it.offer(obj("type" to "interrupted")); it.offer(end) }
        }
        lock.notifyAll()
    }

    // One worker thread per busy session runs its turns in order.
    private fun work(agent: Agent, session: Session) {
        while (true) {
            val turn = synchronized(lock) {
                val next = session.queue.removeFirstOrNull()
                if (next == null) {
                    session.current = null
                    session.working = false
                    session.watchers.forEach { it.offer(end) }
                    session.watchers.clear()
                    return
                }
                next.status = "running"
                next.assistant = obj(
                    "seq" to session.nextSeq++, "role" to "assistant", "content" to "", "attachments" to JSONArray(),
                    "trace" to JSONArray(), "created" to iso(System.currentTimeMillis()),
                )
                session.messages += next.assistant!!
                session.current = next
                publish(session)
                next
            }
            try {
                play(agent, session, turn)
            } catch (e: Exception) {
                synchronized(lock) { finish(session, turn, "failed", e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    private fun play(agent: Agent, session: Session, turn: Turn) {
        val lines = mutableListOf<String>()
        val address = synchronized(lock) { agent.persona.optString("address").trim() }
        val heard = turn.text.removePrefix("/ask").removePrefix("/approve").trim()
        lines += (if (address.isNotEmpty()) "$address，" else "") +
            if (heard.isNotEmpty()) "收到：$heard" else "收到 ${turn.files.size} 个附件。"
        if (turn.files.isNotEmpty() && heard.isNotEmpty()) lines += "附件：" + turn.files.joinToString("、") { it.optString("name") }
        // Effects on the instance's state, each shown as a tool call.
        val effects = synchronized(lock) { effects(agent, session, heard) }
        for ((tool, line) in effects) {
            val call = "call_" + randomHex(8)
            if (!step(session, turn, obj("type" to "tool_start", "name" to tool, "call_id" to call, "arguments" to obj("text" to heard), "text" to line))) return
            if (!step(session, turn, obj("type" to "tool_result", "name" to tool, "call_id" to call, "ok" to true, "result" to line, "text" to line))) return
            lines += line
        }
        if (turn.ask) lines += question(session, turn, heard) ?: return
        if (turn.approve) lines += approval(session, turn, heard) ?: return
        synchronized(lock) { failNextTurn.also { failNextTurn = null } }?.let { error ->
            synchronized(lock) { finish(session, turn, "failed", error) }
            return
        }
        val reply = lines.joinToString("\n\n")
        val size = maxOf(2, (reply.length + 4) / 5)
        reply.chunked(size).forEachIndexed { index, part ->
            if (!step(session, turn, obj("type" to "delta", "text" to part))) return
            if (index == 0 && holdTurns) synchronized(lock) {
                while (holdTurns && !turn.stopped) lock.wait(100)
            }
        }
        synchronized(lock) { finish(session, turn, if (turn.stopped) "cancelled" else "completed", null) }
    }

    // Emits one event of the turn and paces the stream; false once the turn was stopped.
    private fun step(session: Session, turn: Turn, event: JSONObject): Boolean {
        synchronized(lock) {
            if (turn.stopped) {
                finish(session, turn, "cancelled", null)
                return false
            }
            emit(session, turn, event)
        }
        if (deltaDelayMs > 0) Thread.sleep(deltaDelayMs)
        return true
    }

    private fun emit(session: Session, turn: Turn, event: JSONObject) {
        turn.events += event
        val assistant = turn.assistant
        if (event.optString("type") == "delta") {
            turn.reply.append(event.optString("text"))
            assistant?.put("content", turn.reply.toString())
        } else {
            assistant?.optJSONArray("trace")?.put(event.copy())
        }
        turn.readers.forEach { it.offer(event) }
        session.updated = System.currentTimeMillis()
        publish(session)
    }

    private fun finish(session: Session, turn: Turn, status: String, error: String?) {
        if (turn.status in listOf("completed", "failed", "cancelled")) return
        turn.status = status
        turn.error = error
        if (error != null) emit(session, turn, obj("type" to "error", "text" to error))
        val assistant = turn.assistant
        if (assistant != null && turn.reply.isEmpty() && assistant.optJSONArray("trace")?.length() == 0) session.messages.remove(assistant)
        // A failed turn has already sent its error event; a stopped one says it was interrupted.
        val last = when (status) {
            "completed" -> obj("type" to "turn_completed", "id" to turn.id)
            "cancelled" -> obj("type" to "interrupted")
            else -> null
        }
        turn.readers.forEach { reader -> last?.let { reader.offer(it) }; reader.offer(end) }
        turn.readers.clear()
        session.last = turn
        session.updated = System.currentTimeMillis()
        publish(session)
    }

    // Asks which way to answer and waits for api/client/question_answer; null when stopped.
    private fun question(session: Session, turn: Turn, heard: String): String? {
        val id = "q_" + randomHex(10)
        val question = obj(
            "id" to id, "guardianDecisionId" to id, "owner_session" to session.id,
            "prompt" to "关于「${heard.ifBlank { "附件" }.take(30)}」，你希望我怎么回答？",
            "context" to "Lunes 需要你选一个方向再继续。",
            "options" to listOf(
                obj("label" to "简短回答", "value" to "简短回答", "answer" to "简短回答"),
                obj("label" to "详细回答", "value" to "详细回答", "answer" to "详细回答"),
            ),
        )
        if (!step(session, turn, obj("type" to "user_question", "question" to question))) return null
        val answer = synchronized(lock) {
            session.questions[question.getString("id")] = question
            turn.status = "waiting_approval"
            publish(session)
            while (!turn.stopped && question.text("answer") == null) lock.wait(100)
            session.questions.remove(question.getString("id"))
            if (turn.stopped) {
                finish(session, turn, "cancelled", null)
                return null
            }
            turn.status = "running"
            question.getString("answer")
        }
        if (!step(session, turn, obj("type" to "user_question_answered", "question" to question.copy()))) return null
        return "你选择了「$answer」。"
    }

    // Asks for approval and waits for api/client/decision (or grants it in full/auto mode).
    private fun approval(session: Session, turn: Turn, heard: String): String? {
        val id = "appr_" + randomHex(10)
        val action = obj(
            "id" to id, "operationId" to id, "title" to "允许 Lunes 执行：${heard.ifBlank { "这次操作" }.take(40)}",
            "state" to "pending", "tool" to "shell", "session_id" to session.id, "decision" to "",
        )
        val summary = "将在 shell 中执行：${heard.ifBlank { "这次操作" }.take(80)}"
        if (!step(session, turn, obj("type" to "permission_request", "action" to action, "text" to action.getString("title"), "safe_summary" to summary))) return null
        val accepted = synchronized(lock) {
            session.actions[action.getString("id")] = action
            if (session.trusted || session.mode in listOf("full", "auto")) {
                action.put("state", "accepted").put("decision", "accept")
            }
            turn.status = "waiting_approval"
            publish(session)
            while (!turn.stopped && action.optString("state") == "pending") lock.wait(100)
            if (turn.stopped) {
                finish(session, turn, "cancelled", null)
                return null
            }
            turn.status = "running"
            action.optString("state") == "accepted"
        }
        if (!accepted) return "没有获得允许，这一步没有执行。"
        val call = "call_" + randomHex(8)
        if (!step(session, turn, obj("type" to "tool_start", "name" to "shell", "call_id" to call, "arguments" to obj("command" to heard), "text" to "执行：$heard"))) return null
        if (!step(session, turn, obj("type" to "tool_result", "name" to "shell", "call_id" to call, "ok" to true, "result" to "done", "text" to "已执行：$heard"))) return null
        return "已获允许并执行。"
    }

    // What a message changes on the instance: a memory or a task. Pairs of tool name and reply line.
    private fun effects(agent: Agent, session: Session, text: String): List<Pair<String, String>> {
        val lower = text.lowercase()
        val memory = Regex("^(记住|remember)[:：,，\\s]*", RegexOption.IGNORE_CASE)
        if (memory.containsMatchIn(text)) {
            val content = text.replace(memory, "").trim()
            if (content.isEmpty()) return emptyList()
            if (!agent.settings.getJSONObject("intelligence").optBoolean("auto_save", true)) {
                return listOf("remember" to "自动记录已关闭，这条没有记下。")
            }
            agent.memories += Memory("mem_" + randomHex(10), session.id, content, System.currentTimeMillis())
            return listOf("remember" to "已记住：$content")
        }
        val kind = when {
            "子任务" in text || "subagent" in lower -> "subagent"
            "每天" in text || "每日" in text || "every day" in lower || "daily" in lower -> "ai_schedule"
            "提醒" in text || "remind" in lower -> "reminder"
            "待办" in text || "todo" in lower || "to-do" in lower -> "todo"
            "关注" in text || "watch" in lower -> "watch"
            else -> return emptyList()
        }
        val task = newTask(agent, obj("title" to text, "kind" to kind, "prompt" to text, "session_id" to session.id))
        return listOf("schedule" to "已创建任务「${task.optString("title")}」")
    }

    // ---------------------------------------------------------------- tasks

    private fun at(text: String, kind: String): Long? {
        val match = Regex("(\\d{1,2})\\s*[:：点时]\\s*(\\d{1,2})?").find(text)
        val now = Calendar.getInstance()
        if (match == null) return when (kind) {
            "reminder" -> now.timeInMillis + 3_600_000
            "ai_schedule", "watch" -> next(9, 0)
            else -> null
        }
        return next(match.groupValues[1].toInt().coerceIn(0, 23), match.groupValues[2].toIntOrNull()?.coerceIn(0, 59) ?: 0)
    }

    private fun next(hour: Int, minute: Int): Long {
        val time = Calendar.getInstance()
        time.set(Calendar.HOUR_OF_DAY, hour); time.set(Calendar.MINUTE, minute); time.set(Calendar.SECOND, 0); time.set(Calendar.MILLISECOND, 0)
        if (time.timeInMillis <= System.currentTimeMillis()) time.add(Calendar.DAY_OF_MONTH, 1)
        return time.timeInMillis
    }

    private fun newTask(agent: Agent, body: JSONObject): JSONObject {
        val title = body.optString("title").trim().ifEmpty { body.optString("prompt").trim() }
        if (title.isEmpty()) fail(400, "任务标题不能为空")
        val kind = body.optString("kind", "todo").ifBlank { "todo" }
        if (kind !in listOf("reminder", "ai_schedule", "todo", "watch", "subagent")) fail(400, "未知任务类型：$kind")
        val id = "task_" + randomHex(10)
        val due = body.text("due") ?: body.text("next_run") ?: at(title, kind)?.let { stamp(it) }
        val session = body.optString("session_id")
        val task = obj(
            "id" to id, "title" to title.take(60), "kind" to kind, "enabled" to true, "timezone" to agent.timezone,
            "status" to when (kind) { "subagent" -> "running"; "todo" -> "pending"; else -> "scheduled" },
            "prompt" to body.optString("prompt", title), "result" to "", "lastStatus" to "active",
            "next_run" to (due ?: ""), "nextRunAt" to (due ?: ""), "created" to stamp(System.currentTimeMillis()),
            "session_id" to session, "owner_session" to session, "runId" to id,
            "approvalRequired" to false, "maxAutonomousSteps" to 2, "steps" to JSONArray(), "artifacts" to JSONArray(),
        )
        if (kind == "reminder" || kind == "todo") task.put("due", due ?: "")
        if (kind == "subagent") agent.taskEnds[id] = System.currentTimeMillis() + subagentSeconds * 1000
        agent.tasks[id] = task
        return task
    }

    // Subagents finish on their own once their time is up.
    private fun settle(agent: Agent) {
        val now = System.currentTimeMillis()
        for ((id, ends) in agent.taskEnds.entries.toList()) {
            if (now < ends) continue
            agent.taskEnds.remove(id)
            val task = agent.tasks[id] ?: continue
            task.put("status", "completed").put("lastStatus", "completed").put("result", "子任务完成：${task.optString("title")}")
            record(agent, task, "subagent")
        }
    }

    private fun record(agent: Agent, task: JSONObject, kind: String): JSONObject {
        val now = System.currentTimeMillis()
        val run = obj(
            "id" to "trun_" + randomHex(8), "status" to "completed", "kind" to kind, "startedAt" to iso(now),
            "finishedAt" to stamp(now), "result" to "已执行：${task.optString("prompt", task.optString("title"))}",
        )
        agent.runs.getOrPut(task.getString("id")) { mutableListOf() }.add(0, run)
        return run
    }

    private fun work(agent: Agent): JSONObject {
        settle(agent)
        fun of(vararg kinds: String) = agent.tasks.values.filter { it.optString("kind") in kinds }.map { it.copy() }
        return obj(
            "reminders" to of("reminder"), "scheduled" to of("ai_schedule", "watch"),
            "todos" to of("todo"), "subagents" to of("subagent"),
        )
    }

    private fun taskList(agent: Agent): JSONObject {
        settle(agent)
        val all = agent.tasks.values.map { it.copy() }
        return obj("tasks" to all, "items" to all, "total" to all.size)
    }

    private fun createTask(agent: Agent, body: JSONObject): JSONObject = newTask(agent, body).copy()

    private fun task(agent: Agent, id: String, sub: String?, call: StubCall): JSONObject {
        settle(agent)
        val task = agent.tasks[id] ?: fail(404, "任务不存在")
        val body = call.body
        val action = sub ?: when {
            call.method == "DELETE" -> "delete"
            call.reading -> "get"
            else -> body.optString("action", body.optString("operation", "update")).ifBlank { "update" }
        }
        when (action) {
            "get" -> {}
            "runs" -> {
                val limit = call.query["limit"]?.toIntOrNull() ?: body.optInt("limit", 20)
                val runs = agent.runs[id].orEmpty()
                return obj("runs" to runs.take(limit).map { it.copy() }, "total" to runs.size, "task_id" to id)
            }
            "delete" -> {
                agent.tasks.remove(id)
                agent.taskEnds.remove(id)
                agent.runs.remove(id)
                return obj("ok" to true, "id" to id, "deleted" to true)
            }
            "run" -> {
                val run = record(agent, task, "manual")
                task.put("lastStatus", "completed").put("result", run.optString("result"))
                return obj("ok" to true, "run" to run, "task" to task.copy())
            }
            "pause" -> setEnabled(task, false)
            "resume" -> setEnabled(task, true)
            "complete", "done" -> task.put("status", "completed").put("lastStatus", "completed")
            "update" -> {
                val changes = body.optJSONObject("changes") ?: body
                changes.optString("title").trim().takeIf { it.isNotEmpty() }?.let { task.put("title", it.take(60)) }
                changes.text("prompt")?.let { task.put("prompt", it) }
                changes.text("due")?.let { task.put("due", it).put("next_run", it).put("nextRunAt", it) }
                changes.text("next_run")?.let { task.put("next_run", it).put("nextRunAt", it) }
                changes.text("timezone")?.let { zone ->
                    if (zone !in TimeZone.getAvailableIDs()) fail(400, "未知时区：$zone")
                    task.put("timezone", zone)
                }
                changes.text("status")?.let { task.put("status", it) }
                if (changes.has("enabled")) setEnabled(task, changes.optBoolean("enabled"))
            }
            else -> fail(404, "没有这个任务操作：$action")
        }
        return task.copy()
    }

    private fun setEnabled(task: JSONObject, enabled: Boolean) {
        task.put("enabled", enabled)
        task.put("status", if (!enabled) "paused" else when (task.optString("kind")) { "todo" -> "pending"; "subagent" -> "running"; else -> "scheduled" })
    }

    // ---------------------------------------------------------------- api/client/*

    private fun client(agent: Agent, name: String, call: StubCall): JSONObject {
        val b by lazy { call.body }
        val sessionId = b.optString("session_id", call.query["session_id"] ?: "default").ifBlank { "default" }
        return when (name) {
            "status" -> {
                val session = agent.sessions[sessionId]
                obj(
                    "ok" to true, "session_id" to sessionId, "idle" to (session?.current == null), "mode" to (session?.mode ?: "ask"),
                    "queue_depth" to (session?.queue?.size ?: 0), "agent" to agentName, "instance_id" to agent.id,
                )
            }
            "state" -> {
                val session = agent.sessions[sessionId]
                val actions = session?.actions?.values.orEmpty()
                obj(
                    "session_id" to sessionId, "mode" to (session?.mode ?: "ask"),
                    "actions" to actions.filter { it.optString("state") == "pending" }.map { it.copy() },
                    "history" to actions.filter { it.optString("state") != "pending" }.map { it.copy() },
                    "questions" to session?.questions?.values.orEmpty().map { it.copy() },
                    "idle" to (session?.current == null),
                )
            }
            "mode", "policy" -> {
                val mode = b.optString("mode")
                if (mode !in listOf("ask", "auto", "full", "decide", "plan", "read")) fail(400, "未知模式：$mode")
                val session = agent.session(sessionId)
                session.mode = mode
                if (mode == "full" || mode == "auto") {
                    session.actions.values.filter { it.optString("state") == "pending" }.forEach { it.put("state", "accepted").put("decision", "accept") }
                    lock.notifyAll()
                }
                obj("ok" to true, "session_id" to sessionId, "mode" to mode)
            }
            "decision" -> decision(agent, sessionId, b)
            "question_answer" -> answer(agent, sessionId, b)
            "usage" -> usage(agent, b.text("session_id") ?: call.query["session_id"])
            "search" -> search(agent, b.optString("query", call.query["query"] ?: "").trim(), b.optString("scope", "all"), b.optInt("offset", 0))
            "library_list" -> libraryList(agent, b.optString("kind", "memories"), b.optString("query").trim(), b.optInt("offset", 0))
            "library_read" -> libraryRead(agent, b.optString("id", call.query["id"] ?: ""))
            "library_update" -> libraryUpdate(agent, b.optString("id"), b.optString("content"), b.optString("title"))
            "wechat_status" -> obj("bound" to agent.wechatBound, "account" to if (agent.wechatBound) "微信（stand-in）" else null)
            "wechat_qr" -> wechatQr(agent)
            "wechat_poll" -> {
                val id = b.optString("id")
                val expires = agent.wechatCodes[id] ?: fail(404, "二维码不存在")
                obj("id" to id, "status" to when {
                    agent.wechatBound && expires == 0L -> "bound"
                    expires in 1 until System.currentTimeMillis() -> "expired"
                    else -> "waiting"
                })
            }
            "wechat_unbind" -> {
                agent.wechatBound = false
                obj("ok" to true, "bound" to false)
            }
            "timezone" -> {
                if (!call.reading) {
                    val zone = b.optString("timezone")
                    if (zone !in TimeZone.getAvailableIDs()) fail(400, "未知时区：$zone")
                    agent.timezone = zone
                }
                obj("timezone" to agent.timezone)
            }
            else -> fail(404, "没有这个接口：api/client/$name")
        }
    }

    private fun decision(agent: Agent, sessionId: String, b: JSONObject): JSONObject {
        val id = b.optString("approval_id", b.optString("id"))
        val session = agent.sessions[sessionId] ?: fail(404, "对话不存在")
        val action = session.actions[id] ?: fail(404, "操作请求不存在")
        if (action.optString("state") != "pending") fail(409, "这次操作已经决定过了")
        val choice = b.optString("decision", b.optString("choice"))
        val accept = when (choice) {
            "accept", "allow", "approve", "remember" -> true
            "decline", "deny", "reject" -> false
            else -> fail(400, "未知决定：$choice")
        }
        if (choice == "remember") session.trusted = true
        action.put("state", if (accept) "accepted" else "declined").put("decision", if (accept) "accept" else "decline")
        lock.notifyAll()
        return obj("ok" to true, "action" to action.copy(), "decision" to action.optString("decision"), "answer" to if (accept) "allow" else "deny")
    }

    private fun answer(agent: Agent, sessionId: String, b: JSONObject): JSONObject {
        val session = agent.sessions[sessionId] ?: fail(404, "对话不存在")
        val question = session.questions[b.optString("id")] ?: fail(404, "问题不存在")
        if (question.text("answer") != null) fail(409, "这个问题已经回答过了")
        val options = question.optJSONArray("options").objectList()
        val value = b.text("answer") ?: if (b.has("choice")) {
            options.getOrNull(b.optInt("choice", -1))?.optString("value") ?: fail(400, "选项不存在")
        } else fail(400, "缺少回答")
        if (value.isBlank()) fail(400, "回答不能为空")
        question.put("answer", value)
        lock.notifyAll()
        return obj("ok" to true, "answer" to value, "question" to question.copy())
    }

    // Without a session id, every session of the instance is summed.
    private fun usage(agent: Agent, sessionId: String?): JSONObject {
        val messages = if (sessionId == null) agent.sessions.values.flatMap { it.messages } else agent.sessions[sessionId]?.messages.orEmpty()
        val input = messages.filter { it.optString("role") == "user" }.sumOf { it.optString("content").length }
        val output = messages.filter { it.optString("role") != "user" }.sumOf { it.optString("content").length }
        val turns = messages.count { it.optString("role") == "user" }
        return obj(
            "debug" to true, "session_id" to sessionId,
            "total" to obj("credits" to (input + output) / 1000.0, "input_tokens" to input, "output_tokens" to output, "turns" to turns),
        )
    }

    // ---------------------------------------------------------------- search and library

    private fun search(agent: Agent, query: String, scope: String, offset: Int): JSONObject {
        if (query.isEmpty()) return obj("items" to JSONArray(), "total" to 0, "offset" to offset, "query" to query)
        fun hit(text: String) = text.contains(query, ignoreCase = true)
        val items = mutableListOf<JSONObject>()
        if (scope == "all" || scope == "chat") for (session in agent.sessions.values) {
            val message = session.messages.lastOrNull { hit(it.optString("content")) }
            if (message != null || hit(session.title)) items += obj(
                "kind" to "chat", "id" to session.id, "session_id" to session.id, "title" to session.title.ifBlank { "新对话" },
                "preview" to (message?.optString("content") ?: ""), "seq" to (message?.optInt("seq") ?: 0),
            )
        }
        if (scope == "all" || scope == "tasks") for (task in agent.tasks.values) {
            if (hit(task.optString("title")) || hit(task.optString("prompt"))) items += obj(
                "kind" to "task", "id" to task.getString("id"), "task_id" to task.getString("id"),
                "title" to task.optString("title"), "preview" to task.optString("prompt"),
            )
        }
        if (scope == "all" || scope == "memories") for (memory in agent.memories) {
            if (hit(memory.text)) items += obj(
                "kind" to "memory", "id" to "mem:${memory.id}", "resource_id" to "mem:${memory.id}",
                "title" to memory.text.take(20), "preview" to memory.text,
            )
        }
        return obj("items" to items.drop(offset).take(50), "total" to items.size, "offset" to offset, "query" to query)
    }

    private fun groupTitle(agent: Agent, session: String) =
        agent.sessions[session]?.title?.ifBlank { null } ?: if (session.isBlank()) "手动记录" else "对话记忆"

    private fun libraryList(agent: Agent, kind: String, query: String, offset: Int): JSONObject {
        val entries = when (kind) {
            "memories" -> agent.memories.groupBy { it.session }.map { (session, list) ->
                obj(
                    "id" to "memory:$session", "kind" to "memory", "title" to groupTitle(agent, session),
                    "preview" to list.last().text, "memory_count" to list.size, "path" to "memories/$session",
                )
            }
            "files" -> agent.attachments.values.map {
                obj(
                    "id" to "file:${it.id}", "kind" to if (it.mime == "application/pdf") "pdf" else "file", "title" to it.name,
                    "name" to it.name, "path" to "sessions/${it.session}/${it.name}", "mime" to it.mime,
                    "size" to it.bytes.size.toLong(), "indexedLocally" to false,
                )
            }
            "rules" -> agent.rules.values.map { it.copy() }
            else -> fail(400, "未知资料类型：$kind")
        }.filter { query.isEmpty() || listOf("title", "preview", "path").any { key -> it.optString(key).contains(query, ignoreCase = true) } }
        return obj("kind" to kind, "entries" to entries.drop(offset).take(100), "total" to entries.size, "offset" to offset)
    }

    private fun memoryEntry(memory: Memory) = obj(
        "id" to "mem:${memory.id}", "title" to memory.text.take(20), "excerpt" to memory.text, "tag" to "记忆",
        "date" to memory.created / 1000, "content" to memory.text,
    )

    private fun libraryRead(agent: Agent, id: String): JSONObject {
        val key = id.substringAfter(':')
        return when (id.substringBefore(':')) {
            "memory" -> {
                val list = agent.memories.filter { it.session == key }
                if (list.isEmpty()) fail(404, "资料不存在")
                obj("id" to id, "title" to groupTitle(agent, key), "entries" to list.map { memoryEntry(it) }, "content" to list.joinToString("\n\n") { "- " + it.text })
            }
            "mem" -> {
                val memory = agent.memories.firstOrNull { it.id == key } ?: fail(404, "资料不存在")
                memoryEntry(memory).put("entries", JSONArray())
            }
            "file" -> {
                val file = agent.attachments[key] ?: fail(404, "资料不存在")
                val textual = file.mime.startsWith("text/") || file.mime.endsWith("json") || file.mime.endsWith("xml")
                obj(
                    "id" to id, "title" to file.name, "mime" to file.mime, "size" to file.bytes.size.toLong(), "entries" to JSONArray(),
                    "content" to if (textual && file.bytes.size <= 256 * 1024) String(file.bytes, Charsets.UTF_8) else "（${file.mime}，${file.bytes.size} 字节）",
                )
            }
            "rule" -> (agent.rules[id] ?: fail(404, "资料不存在")).copy().put("entries", JSONArray())
            else -> fail(404, "资料不存在")
        }
    }

    private fun libraryUpdate(agent: Agent, id: String, content: String, title: String): JSONObject {
        val key = id.substringAfter(':')
        when {
            id.isBlank() || id == "mem:new" -> {
                if (content.isBlank()) fail(400, "内容不能为空")
                val memory = Memory("mem_" + randomHex(10), "", content.trim(), System.currentTimeMillis())
                agent.memories += memory
                return obj("ok" to true, "id" to "mem:${memory.id}", "entry" to memoryEntry(memory))
            }
            id.startsWith("mem:") -> {
                val memory = agent.memories.firstOrNull { it.id == key } ?: fail(404, "资料不存在")
                if (content.isBlank()) {
                    agent.memories.remove(memory)
                    return obj("ok" to true, "id" to id, "deleted" to true)
                }
                memory.text = content.trim()
                return obj("ok" to true, "id" to id, "entry" to memoryEntry(memory))
            }
            id.startsWith("rule:") -> {
                if (content.isBlank()) {
                    agent.rules.remove(id) ?: fail(404, "资料不存在")
                    return obj("ok" to true, "id" to id, "deleted" to true)
                }
                val rule = agent.rules.getOrPut(id) { obj("id" to id, "kind" to "rule", "title" to title.ifBlank { key }, "path" to "rules/$key") }
                rule.put("content", content).put("preview", content.take(80))
                if (title.isNotBlank()) rule.put("title", title)
                return obj("ok" to true, "id" to id, "entry" to rule.copy())
            }
            id.startsWith("file:") -> fail(400, "文件不能在这里编辑")
            else -> fail(404, "资料不存在")
        }
    }

    // ---------------------------------------------------------------- settings

    private fun persona(agent: Agent, call: StubCall): JSONObject {
        if (!call.reading) {
            val values = call.body.optJSONObject("persona") ?: call.body
            for (key in values.keys()) {
                if (!agent.persona.has(key)) fail(400, "未知设置：$key")
                val value = values.get(key)
                if (key in listOf("address", "custom")) agent.persona.put(key, value.toString())
                else agent.persona.put(key, (value as? Number)?.toInt()?.coerceIn(0, 100) ?: fail(400, "$key 必须是 0 到 100 的数字"))
            }
        }
        return obj("ok" to true, "persona" to agent.persona.copy())
    }

    private fun intelligence(agent: Agent, b: JSONObject): JSONObject {
        fun answer() = obj("ok" to true, "revision" to agent.settingsRevision, "settings" to agent.settings.copy(), "dreams" to agent.dreams)
        fun expect() {
            if (b.has("expected_revision") && b.optInt("expected_revision") != agent.settingsRevision) fail(409, "设置已在别处修改，请刷新后再试")
        }
        fun put(section: String, key: String, value: Any) {
            val group = agent.settings.optJSONObject(section) ?: fail(400, "未知设置：$section")
            if (!group.has(key)) fail(400, "未知设置：$section.$key")
            val old = group.get(key)
            val fits = when (old) {
                is Boolean -> value is Boolean
                is Number -> value is Number
                is JSONArray -> value is JSONArray
                else -> value is String
            }
            if (!fits) fail(400, "设置 $section.$key 的类型不对")
            group.put(key, value)
        }
        when (b.optString("action", "get")) {
            "get", "" -> {}
            "set" -> {
                expect()
                val key = b.optString("key")
                if (!key.contains('.')) fail(400, "未知设置：$key")
                put(key.substringBefore('.'), key.substringAfter('.'), b.opt("value") ?: JSONObject.NULL)
                agent.settingsRevision++
            }
            "update" -> {
                expect()
                val changes = b.optJSONObject("changes") ?: fail(400, "缺少 changes")
                for (key in changes.keys()) put(b.optString("section"), key, changes.get(key))
                agent.settingsRevision++
            }
            "dream" -> agent.dreams++
            else -> fail(400, "未知操作：${b.optString("action")}")
        }
        return answer()
    }

    private val official = obj(
        "name" to "stand-in-echo", "display_name" to "Stand-in echo", "model" to "echo", "configured" to true,
        "platform_managed" to true, "api_format" to "openai", "context_window" to 128000,
    )

    private fun scopeKey(scope: String, session: String) = when (scope) {
        "session" -> "session:$session"
        "default", "wechat" -> scope
        else -> fail(400, "未知范围：$scope")
    }

    private fun models(agent: Agent, scope: String, session: String): JSONObject {
        val key = scopeKey(scope, session)
        val list = listOf(official) + agent.models.values
        val chosen = agent.selected[key] ?: ""
        val effective = chosen.ifEmpty { agent.selected["default"] ?: official.getString("name") }
        val shown = list.firstOrNull { it.optString("name") == effective }
        return obj(
            "scope" to scope, "session_id" to session, "selected" to chosen, "inherited" to chosen.isEmpty(),
            "model" to (shown?.optString("display_name") ?: effective), "models" to list.map { it.copy() },
        )
    }

    private fun selectModel(agent: Agent, b: JSONObject): JSONObject {
        val scope = b.optString("scope", "default")
        val key = scopeKey(scope, b.optString("session_id"))
        val name = b.optString("name")
        if (b.optString("action") == "delete") return deleteModel(agent, name)
        if (name.isEmpty()) agent.selected.remove(key) else {
            val entry = (listOf(official) + agent.models.values).firstOrNull { it.optString("name") == name } ?: fail(404, "模型不存在：$name")
            if (!entry.optBoolean("configured")) fail(400, "模型尚未配置密钥")
            agent.selected[key] = name
        }
        return models(agent, scope, b.optString("session_id")).put("ok", true)
    }

    private fun saveModel(agent: Agent, b: JSONObject): JSONObject {
        val name = b.optString("name").trim()
        if (b.optBoolean("delete") || b.optString("action") == "delete") return deleteModel(agent, name)
        if (name.isEmpty()) fail(400, "请填写名称")
        if (name == official.getString("name")) fail(409, "不能覆盖官方模型")
        val model = b.optString("model").trim()
        if (model.isEmpty()) fail(400, "请填写模型 ID")
        val base = b.optString("base_url").trim()
        if (!base.startsWith("http://") && !base.startsWith("https://")) fail(400, "接口地址必须以 http:// 或 https:// 开头")
        val window = b.optString("context_window", "128000").trim().toIntOrNull()?.takeIf { it > 0 } ?: fail(400, "上下文长度必须是正整数")
        val previous = agent.models[name]
        val key = b.optString("api_key").trim()
        val hasKey = key.isNotEmpty() || previous?.optBoolean("configured") == true
        agent.models[name] = obj(
            "name" to name, "display_name" to name, "model" to model, "base_url" to base,
            "api_format" to b.optString("api_format", "openai").ifBlank { "openai" }, "context_window" to window,
            "request_timeout_seconds" to (b.optString("request_timeout_seconds").toIntOrNull() ?: 600),
            "configured" to hasKey, "platform_managed" to false,
        )
        return obj("ok" to true, "name" to name, "model" to agent.models[name]!!.copy())
    }

    private fun deleteModel(agent: Agent, name: String): JSONObject {
        agent.models.remove(name) ?: fail(404, "模型不存在：$name")
        agent.selected.values.removeIf { it == name }
        return obj("ok" to true, "name" to name, "deleted" to true)
    }

    private val catalogue = listOf(
        "websearch" to "网页搜索", "github" to "GitHub", "gmail" to "Gmail", "telegram" to "Telegram",
        "x" to "X", "openai-docs" to "OpenAI Docs", "wechat" to "微信",
    )

    private fun pluginJson(agent: Agent, id: String): JSONObject {
        val state = agent.plugins[id]
        return obj(
            "id" to id, "name" to catalogue.first { it.first == id }.second, "installed" to (state != null),
            "enabled" to (state?.optBoolean("enabled") ?: false), "connected" to (state?.optBoolean("connected") ?: false),
            "write" to (state?.optBoolean("write") ?: false), "canRun" to true, "oauth_configured" to (id == "github"),
            "needs_credential" to (id !in listOf("openai-docs", "wechat")),
        )
    }

    private fun plugins(agent: Agent, b: JSONObject): JSONObject {
        fun list() = obj("items" to catalogue.map { pluginJson(agent, it.first) })
        return when (b.optString("action", "refresh")) {
            "refresh", "list", "get", "" -> list()
            "start" -> {
                val operation = b.optJSONObject("operation") ?: fail(400, "缺少 operation")
                val job = Job("job_" + randomHex(10), operation, System.currentTimeMillis() + 300)
                agent.jobs[job.id] = job
                obj("job" to jobJson(job))
            }
            "job" -> {
                val job = agent.jobs[b.optString("id")] ?: fail(404, "任务不存在")
                if (job.state == "running" && System.currentTimeMillis() >= job.readyAt) {
                    try {
                        job.result = applyPlugin(agent, job.operation)
                        job.state = "succeeded"
                    } catch (failure: StubFailure) {
                        job.error = failure.message
                        job.state = "failed"
                    }
                }
                obj("job" to jobJson(job))
            }
            "set_enabled", "enable", "disable" -> applyPlugin(agent, b.copy().put("action", if (b.optString("action") == "set_enabled") (if (b.optBoolean("enabled")) "enable" else "disable") else b.optString("action")))
            else -> fail(400, "未知操作：${b.optString("action")}")
        }
    }

    private fun jobJson(job: Job) = obj("id" to job.id, "state" to job.state, "result" to job.result, "error" to job.error)

    private fun applyPlugin(agent: Agent, operation: JSONObject): JSONObject {
        val action = operation.optString("action")
        val id = if (action == "install_docs") "openai-docs" else operation.optString("plugin", operation.optString("id"))
        if (catalogue.none { it.first == id }) fail(404, "未知插件：$id")
        fun installed() = agent.plugins[id] ?: fail(400, "插件尚未安装")
        when (action) {
            "install", "install_docs" -> agent.plugins.getOrPut(id) { obj("enabled" to true, "connected" to (id == "openai-docs"), "write" to false) }
            "connect" -> {
                val credential = operation.optString("credential")
                if (id != "openai-docs" && credential.isBlank()) fail(400, "缺少凭据")
                if (id == "gmail" && operation.optString("email").isBlank()) fail(400, "缺少 Gmail 邮箱")
                agent.plugins.getOrPut(id) { obj("enabled" to true) }.put("connected", true).put("write", operation.optBoolean("write"))
                    .put("account", operation.optString("email").ifBlank { "token …" + credential.takeLast(4) })
            }
            "disconnect" -> installed().put("connected", false).remove("account")
            "uninstall", "remove" -> agent.plugins.remove(id) ?: fail(400, "插件尚未安装")
            "enable" -> installed().put("enabled", true)
            "disable" -> installed().put("enabled", false)
            else -> fail(400, "未知插件操作：$action")
        }
        return obj("ok" to true, "plugin" to pluginJson(agent, id))
    }

    private fun tools(agent: Agent): JSONObject {
        val own = obj(
            "id" to "agent", "title" to agentName, "items" to listOf(
                obj("name" to "reply", "title" to "回复", "description" to "把收到的话复述回来"),
                obj("name" to "remember", "title" to "记住", "description" to "以“记住”开头的话会存进记忆"),
                obj("name" to "schedule", "title" to "任务", "description" to "提醒、每天、待办、关注、子任务会建成任务"),
                obj("name" to "ask", "title" to "提问", "description" to "/ask 开头时先问你一个问题"),
                obj("name" to "shell", "title" to "执行", "description" to "/approve 开头时先请你允许"),
            ),
        )
        val groups = listOf(own) + agent.plugins.filter { it.value.optBoolean("enabled") }.map { (id, _) ->
            obj("id" to id, "title" to catalogue.first { it.first == id }.second, "items" to listOf(obj("name" to "$id.use", "title" to catalogue.first { it.first == id }.second, "description" to "由插件 $id 提供")))
        }
        return obj("groups" to groups)
    }

    // ---------------------------------------------------------------- WeChat binding

    private fun wechatQr(agent: Agent): JSONObject {
        val id = "wx_" + randomHex(12)
        agent.wechatCodes[id] = System.currentTimeMillis() + 180_000
        val scan = "${httpUrl}wechat/scan?id=$id"
        lastWechatScan = scan
        return obj(
            "id" to id, "url" to scan, "expires" to nowSeconds() + 180,
            "image" to "data:image/png;base64," + Base64.getEncoder().encodeToString(pattern(scan)),
        )
    }

    // A picture made from the scan address (not a real QR code: the stand-in is scanned by opening `url`).
    private fun pattern(text: String): ByteArray {
        val cells = 21
        val image = BufferedImage(cells * 8, cells * 8, BufferedImage.TYPE_INT_RGB)
        val bits = sha256(text) + sha256(text.reversed())
        for (x in 0 until cells) for (y in 0 until cells) {
            val on = bits[(x * cells + y) % bits.length].digitToInt(16) % 2 == 0
            for (dx in 0 until 8) for (dy in 0 until 8) image.setRGB(x * 8 + dx, y * 8 + dy, if (on) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // Opening the QR code's address stands for scanning it in WeChat.
    private fun wechatScan(call: StubCall): Raw {
        val id = call.query["id"].orEmpty()
        val agent = agents.values.firstOrNull { it.wechatCodes.containsKey(id) } ?: fail(404, "二维码不存在")
        val expires = agent.wechatCodes.getValue(id)
        if (expires != 0L && expires < System.currentTimeMillis()) fail(410, "二维码已过期")
        agent.wechatBound = true
        agent.wechatCodes[id] = 0L
        return Raw("text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Lunes</title><p>微信已绑定（stand-in）。</p>".toByteArray())
    }
}
