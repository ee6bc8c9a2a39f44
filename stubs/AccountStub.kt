// Stand-in for the account service (BuildConfig.ACCOUNT_URL): sign-up and sign-in by username and
// password or through a stand-in GitHub page, the account's profile, avatar, devices, password,
// audit trail, friends, connectors and Telegram pairing, and the account's instances, which it
// opens with a one-time ticket from the InstanceStub it is given. Plain HTTP on 127.0.0.1;
// everything lives in memory and is made from the requests.
package com.valrifen.jim.lunes.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class AccountStub(private val port: Int, private val instance: InstanceStub) {
    /** Prints one line per request to stderr. */
    @Volatile var log: Boolean = false

    var url: String = ""
        private set

    private val lock = Object()
    private var server: HttpServer? = null
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Device>()
    private val instances = LinkedHashMap<String, Place>()
    private val identities = HashMap<String, String>()
    private val states = HashMap<String, String>()
    private val codes = HashMap<String, Code>()
    private val pending = HashMap<String, String>()
    private val connectorStates = HashMap<String, Pair<String, Boolean>>()
    private val started = System.currentTimeMillis()

    private class Account(val id: String, var username: String, var password: String?) {
        var displayName = ""
        var emoji = "👩🏻"
        var image: String? = null
        var revision = 1
        var defaultInstance: String? = null
        var github: String? = null
        var discoverable = false
        val friends = LinkedHashMap<String, JSONObject>()
        val connectors = HashMap<String, JSONObject>()
        var telegram: JSONObject? = null
        val audit = mutableListOf<JSONObject>()
    }

    private class Device(val id: String, val token: String, val account: String, val device: String) {
        val created = System.currentTimeMillis()
        var used = created
    }

    private class Place(val id: String, var name: String, val owner: String, val deployment: String) {
        val created = System.currentTimeMillis()
    }

    private class Code(val login: String, val verifier: String, val expires: Long)

    private class Request(val id: String, val from: String, val to: String)

    private val requests = LinkedHashMap<String, Request>()

    fun start(): AccountStub {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        serve(http, "lunes-account", { log }) { call -> synchronized(lock) { route(call) } }
        server = http
        url = "http://127.0.0.1:${http.address.port}/"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---------------------------------------------------------------- routing

    private fun route(call: StubCall): Any {
        val s = call.segments
        val b by lazy { call.body }
        when (call.path) {
            "api/auth/register" -> return register(call)
            "api/auth/login" -> return login(call)
            "api/auth/github/start" -> return githubStart(b)
            "api/auth/github/authorize", "github/authorize" -> return githubPage(call)
            "api/auth/github/complete" -> return githubComplete(call)
            "api/auth/github/exchange" -> return githubExchange(call)
            "connectors/github/authorize" -> return connectorPage(call)
            "control-assets/announcement-history.json" -> return announcements()
        }
        val (account, device) = authorize(call)
        return when {
            call.path == "api/auth/logout" -> {
                sessions.remove(device.token)
                audit(account, "logout", call)
                obj("ok" to true)
            }
            call.path == "api/me" -> me(account)
            call.path == "api/profile" -> profile(account, call)
            call.path == "api/me/profile" -> {
                if (!call.reading) setDisplayName(account, b)
                me(account)
            }
            call.path == "api/avatar-image" -> obj("emoji" to account.emoji, "image" to account.image)
            call.path == "api/me/avatar" -> avatar(account, call)
            call.path == "api/me/password" -> password(account, b, call)
            call.path == "api/me/sessions" -> devices(account, device, call)
            s.size == 4 && s[0] == "api" && s[1] == "me" && s[2] == "sessions" -> revoke(account, s[3])
            s.size == 5 && s[0] == "api" && s[1] == "me" && s[2] == "sessions" && s[4] == "revoke" -> revoke(account, s[3])
            call.path == "api/me/audit" -> obj("events" to account.audit.reversed().map { it.copy() })
            call.path == "api/me/albums" -> obj("albums" to JSONArray())
            s.size == 5 && s[0] == "api" && s[1] == "me" && s[2] == "albums" -> fail(404, "相册不存在")
            call.path == "api/instances" -> obj("instances" to places(account).map { placeJson(it) })
            s.size >= 3 && s[0] == "api" && s[1] == "instances" -> place(account, s[2], s.getOrNull(3), call)
            call.path == "api/hosting/instances" -> if (call.reading) obj("instances" to places(account).filter { it.deployment == "hosted" }.map { placeJson(it) }) else {
                val name = b.optString("name").trim()
                if (name.isEmpty()) fail(400, "请输入实例名称")
                val place = newPlace(account, name, "hosted")
                audit(account, "instance_created", call)
                placeJson(place)
            }
            call.path == "api/me/connectors" -> if (call.reading) connectors(account) else {
                val id = b.optString("service", b.optString("id"))
                configure(account, id, obj("token" to b.optString("payload", b.optString("token")), "write" to b.optBoolean("write")))
            }
            s.size == 5 && s[0] == "api" && s[1] == "me" && s[2] == "connectors" -> when (s[4]) {
                "configure" -> configure(account, s[3], b)
                "disconnect" -> {
                    account.connectors.remove(known(s[3])) ?: fail(400, "尚未连接")
                    connectorJson(account, s[3])
                }
                "start" -> {
                    if (known(s[3]) != "github") fail(400, "这个连接器不走授权页面")
                    val state = randomHex(24)
                    connectorStates[state] = account.id to b.optBoolean("write")
                    obj("url" to "${url}connectors/github/authorize?state=$state")
                }
                else -> fail(404, "没有这个接口：${call.path}")
            }
            call.path == "api/me/telegram" -> telegram(account, b, call)
            call.path == "api/me/friends" || call.path == "api/friends" -> friends(account, b, call)
            call.path == "api/me/friends/search" || call.path == "api/friends/search" ->
                search(account, call.query["q"] ?: call.query["query"] ?: b.optString("query"))
            else -> fail(404, "没有这个接口：${call.path}")
        }
    }

    private fun authorize(call: StubCall): Pair<Account, Device> {
        val token = call.bearer ?: fail(401, "请先登录")
        val device = sessions[token] ?: fail(401, "登录已失效，请重新登录")
        val account = accounts[device.account] ?: fail(401, "账号不存在")
        device.used = System.currentTimeMillis()
        return account to device
    }

    private fun audit(account: Account, type: String, call: StubCall) {
        val agent = call.device
        account.audit += obj(
            "event_type" to type, "occurred_at" to iso(System.currentTimeMillis()),
            "os_family" to when {
                agent.contains("Android", ignoreCase = true) || agent.startsWith("Dalvik") -> "Android"
                agent.startsWith("Java") -> "Java"
                else -> agent.substringBefore('/').ifBlank { "unknown" }
            },
            "os_version" to (Regex("Android ([0-9.]+)").find(agent)?.groupValues?.get(1) ?: agent.substringAfter('/', "")),
        )
    }

    // ---------------------------------------------------------------- sign-in

    private fun signedIn(account: Account, call: StubCall, event: String): JSONObject {
        val token = "acc_" + randomHex(48)
        sessions[token] = Device("dev_" + randomHex(10), token, account.id, call.device)
        audit(account, event, call)
        return obj("id" to account.id, "username" to account.username, "token" to token, "display_name" to account.displayName)
    }

    private fun newAccount(username: String, password: String?): Account {
        if (username.isEmpty()) fail(400, "用户名不能为空")
        if (username.length > 40 || username.any { it.isWhitespace() || it == '/' }) fail(400, "用户名不能含空格或斜杠，最长 40 个字符")
        if (accounts.values.any { it.username.equals(username, ignoreCase = true) }) fail(409, "用户名已被占用")
        val account = Account("acct_" + randomHex(16), username, password?.let { hash(it) })
        accounts[account.id] = account
        // Every new account starts with one instance of each kind and no default.
        newPlace(account, "$username 的电脑", "self")
        newPlace(account, "$username 的云端实例", "hosted")
        return account
    }

    private fun hash(password: String) = sha256("lunes-stand-in:$password")

    private fun register(call: StubCall): JSONObject {
        val username = call.body.optString("username").trim()
        val password = call.body.optString("password")
        if (password.isEmpty()) fail(400, "密码不能为空")
        return signedIn(newAccount(username, password), call, "register")
    }

    private fun check(username: String, password: String): Account {
        val account = accounts.values.firstOrNull { it.username.equals(username.trim(), ignoreCase = true) }
        if (account?.password == null || account.password != hash(password)) fail(401, "用户名或密码不正确")
        return account
    }

    private fun login(call: StubCall): JSONObject =
        signedIn(check(call.body.optString("username"), call.body.optString("password")), call, "login")

    private fun githubStart(b: JSONObject): JSONObject {
        val verifier = b.optString("native_verifier", b.optString("verifier"))
        if (verifier.length < 32) fail(400, "verifier 太短")
        val state = randomHex(24)
        states[state] = verifier
        return obj("url" to "${url}github/authorize?state=$state")
    }

    // The stand-in for GitHub's consent page: it signs in as `login` (default "octocat", another
    // one with ?login=…) and sends the browser on to lunes://account?code=….
    private fun githubPage(call: StubCall): Raw {
        val state = call.query["state"].orEmpty()
        val verifier = states.remove(state) ?: fail(400, "登录请求已失效，请重新开始")
        // Any name in ?login= is accepted with no password and no approval step, and a code is
        // issued at once. On GitHub, the user must sign in and approve the app before an
        // authorization code is issued.
        val login = call.query["login"]?.trim()?.ifEmpty { null } ?: "octocat"
        val code = randomHex(32)
        codes[code] = Code(login, verifier, nowSeconds() + 600)
        val target = "lunes://account?code=$code"
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>GitHub (stand-in)</title>
            |<meta http-equiv="refresh" content="0;url=$target"></head><body>
            |<p>Signed in to the stand-in GitHub as <b>${login.replace("<", "&lt;")}</b>.</p>
            |<p><a id="continue" href="$target">$target</a></p>
            |<script>location.href = "$target";</script></body></html>""".trimMargin()
        return Raw("text/html; charset=utf-8", html.toByteArray())
    }

    // A used, expired or unknown code, or the wrong verifier, is refused; a bound identity signs in,
    // an unbound one gets a pending token for complete(create | bind).
    private fun redeem(code: String, verifier: String, call: StubCall): JSONObject {
        val grant = codes.remove(code) ?: fail(401, "GitHub 登录码无效或已使用")
        if (grant.expires < nowSeconds()) fail(401, "GitHub 登录码已过期")
        if (grant.verifier != verifier) fail(401, "GitHub 登录校验失败")
        val bound = identities[grant.login]?.let { accounts[it] }
        if (bound != null) return signedIn(bound, call, "github_login")
        val token = "pend_" + randomHex(40)
        pending[token] = grant.login
        return obj("pending_token" to token, "github_login" to grant.login, "suggested_username" to grant.login)
    }

    private fun githubExchange(call: StubCall): JSONObject =
        redeem(call.body.optString("code"), call.body.optString("verifier"), call)

    private fun githubComplete(call: StubCall): JSONObject {
        val b by lazy { call.body }
        if (b.has("native_code")) return redeem(b.optString("native_code"), b.optString("native_verifier"), call)
        val login = pending[b.optString("pending_token")] ?: fail(401, "GitHub 登录已失效，请重新开始")
        val username = b.optString("username").trim()
        val account = when (b.optString("action")) {
            "create" -> newAccount(username, b.optString("password").ifEmpty { null })
            "bind" -> check(username, b.optString("password")).also {
                if (it.github != null && it.github != login) fail(409, "这个账号已绑定另一个 GitHub 身份")
            }
            else -> fail(400, "未知操作：${b.optString("action")}")
        }
        pending.remove(b.optString("pending_token"))
        identities[login] = account.id
        account.github = login
        return signedIn(account, call, if (b.optString("action") == "bind") "github_bind" else "github_register")
    }

    // ---------------------------------------------------------------- profile

    private fun me(account: Account) = obj(
        "id" to account.id, "username" to account.username, "display_name" to account.displayName,
        "github" to account.github, "discoverable" to account.discoverable,
    )

    private fun setDisplayName(account: Account, b: JSONObject) {
        if (!b.has("display_name")) return
        val name = b.text("display_name")?.trim().orEmpty()
        if (name.length > 40) fail(400, "显示名称最长 40 个字符")
        account.displayName = name
    }

    private fun profile(account: Account, call: StubCall): JSONObject {
        if (!call.reading) {
            setDisplayName(account, call.body)
            if (call.body.has("default_instance")) {
                val id = call.body.text("default_instance")?.ifBlank { null }
                if (id != null && places(account).none { it.id == id }) fail(404, "实例不存在")
                account.defaultInstance = id
            }
        }
        return obj("display_name" to account.displayName, "default_instance" to account.defaultInstance, "username" to account.username)
    }

    private fun avatar(account: Account, call: StubCall): JSONObject {
        if (!call.reading) {
            val b = call.body
            if (b.optInt("revision", -1) != account.revision) fail(409, "头像已在其他设备更新，请刷新后再试")
            val emoji = b.optString("emoji").trim()
            if (emoji.isEmpty()) fail(400, "请选择一个表情")
            val image = b.text("image")?.takeIf { it.isNotBlank() }
            if (image != null && !image.startsWith("data:image/")) fail(400, "头像图片格式无效")
            if (image != null && image.length > 1_000_000) fail(413, "头像图片太大")
            account.emoji = emoji
            account.image = image
            account.revision++
        }
        return obj("emoji" to account.emoji, "image" to account.image, "revision" to account.revision)
    }

    private fun password(account: Account, b: JSONObject, call: StubCall): JSONObject {
        val old = b.text("old_password") ?: b.text("current_password") ?: b.text("old") ?: ""
        val new = b.text("new_password") ?: b.text("password") ?: ""
        if (account.password != null && account.password != hash(old)) fail(403, "当前密码不正确")
        if (new.isEmpty()) fail(400, "新密码不能为空")
        account.password = hash(new)
        audit(account, "password_changed", call)
        return obj("ok" to true)
    }

    private fun devices(account: Account, current: Device, call: StubCall): JSONObject {
        if (!call.reading && call.body.optString("action") == "revoke") return revoke(account, call.body.optString("id"))
        val list = sessions.values.filter { it.account == account.id }.sortedByDescending { it.used }.map {
            obj(
                "id" to it.id, "name" to it.device, "device" to it.device, "current" to (it === current),
                "created" to iso(it.created), "last_used" to iso(it.used),
            )
        }
        return obj("sessions" to list)
    }

    private fun revoke(account: Account, id: String): JSONObject {
        val device = sessions.values.firstOrNull { it.id == id && it.account == account.id } ?: fail(404, "设备不存在")
        sessions.remove(device.token)
        return obj("ok" to true, "id" to id)
    }

    // ---------------------------------------------------------------- instances

    private fun newPlace(account: Account, name: String, deployment: String): Place {
        val place = Place("inst_" + randomHex(12), name, account.id, deployment)
        instances[place.id] = place
        instance.describe(place.id, name)
        return place
    }

    private fun places(account: Account) = instances.values.filter { it.owner == account.id }

    private fun placeJson(place: Place) = obj(
        "id" to place.id, "name" to place.name, "deployment" to place.deployment, "status" to "ready",
        "public_url" to instance.httpsUrl, "lan_url" to if (place.deployment == "self") instance.httpUrl else "",
        "created" to iso(place.created),
        "is_default" to (accounts[place.owner]?.defaultInstance == place.id),
    )

    private fun place(account: Account, id: String, sub: String?, call: StubCall): JSONObject {
        val place = instances[id]?.takeIf { it.owner == account.id } ?: fail(404, "实例不存在")
        val b by lazy { call.body }
        return when {
            sub == "open" -> {
                val ticket = instance.issueTicket(place.id)
                val lan = b.optBoolean("lan") && place.deployment == "self"
                val base = if (lan) instance.httpUrl else instance.httpsUrl
                obj("url" to "$base#connect=$ticket", "expires" to nowSeconds() + 600, "lan" to lan)
            }
            sub == "rename" || (sub == null && !call.reading && call.method != "DELETE") -> {
                val name = b.optString("name").trim()
                if (name.isEmpty()) fail(400, "请输入实例名称")
                place.name = name.take(60)
                instance.describe(place.id, place.name)
                placeJson(place)
            }
            sub == null && call.method == "DELETE" || sub == "delete" -> {
                if (place.deployment != "hosted") fail(400, "只能删除云端实例")
                instances.remove(id)
                if (account.defaultInstance == id) account.defaultInstance = null
                obj("ok" to true, "id" to id, "deleted" to true)
            }
            sub == null -> placeJson(place)
            else -> fail(404, "没有这个接口：${call.path}")
        }
    }

    // ---------------------------------------------------------------- connectors, Telegram

    private val catalogue = listOf("github" to "GitHub", "gmail" to "Gmail", "telegram" to "Telegram", "websearch" to "网页搜索", "x" to "X")

    private fun known(id: String) = id.takeIf { key -> catalogue.any { it.first == key } } ?: fail(404, "未知连接器：$id")

    private fun connectorJson(account: Account, id: String): JSONObject {
        val state = account.connectors[id]
        return obj(
            "id" to id, "name" to catalogue.first { it.first == id }.second, "connected" to (state != null),
            "write" to (state?.optBoolean("write") ?: false), "account" to state?.text("account"),
            "info" to obj("service" to id), "oauth_configured" to (id == "github"),
            "manifest" to obj("capabilities" to obj("provides" to JSONArray())),
        )
    }

    private fun connectors(account: Account) = obj("items" to catalogue.map { connectorJson(account, it.first) })

    private fun configure(account: Account, raw: String, b: JSONObject): JSONObject {
        val id = known(raw)
        val who = if (id == "gmail") {
            val email = b.optString("email").trim()
            if (!email.contains('@')) fail(400, "请填写 Gmail 邮箱")
            if (b.optString("password").isBlank()) fail(400, "请填写应用专用密码")
            email
        } else {
            val token = b.optString("token")
            if (token.isBlank()) fail(400, "请填写 Token")
            "token …" + token.takeLast(4)
        }
        account.connectors[id] = obj("account" to who, "write" to b.optBoolean("write"), "since" to iso(System.currentTimeMillis()))
        return connectorJson(account, id)
    }

    // The stand-in for GitHub's app authorisation page: it connects at once and returns to the app.
    private fun connectorPage(call: StubCall): Raw {
        val (accountId, write) = connectorStates.remove(call.query["state"].orEmpty()) ?: fail(400, "授权请求已失效")
        val account = accounts[accountId] ?: fail(404, "账号不存在")
        // Here the connected account name comes from ?login=, or else the account's bound GitHub
        // login, or else "octocat". On GitHub, the connected identity is the user who actually
        // authorized the app.
        val login = call.query["login"]?.trim()?.ifEmpty { null } ?: account.github ?: "octocat"
        account.connectors["github"] = obj("account" to login, "write" to write, "since" to iso(System.currentTimeMillis()))
        val target = "lunes://connector?id=github&status=connected"
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>GitHub (stand-in)</title>
            |<meta http-equiv="refresh" content="0;url=$target"></head><body>
            |<p>GitHub connected (stand-in) as <b>${login.replace("<", "&lt;")}</b>.</p><p><a href="$target">$target</a></p>
            |</body></html>""".trimMargin()
        return Raw("text/html; charset=utf-8", html.toByteArray())
    }

    private fun telegram(account: Account, b: JSONObject, call: StubCall): JSONObject {
        if (!call.reading) when (b.optString("action")) {
            "pair" -> {
                val target = b.optString("instance_id")
                if (places(account).none { it.id == target }) fail(404, "实例不存在")
                account.telegram = obj("code" to "LUNES-" + randomCode(6), "instance_id" to target, "expires" to nowSeconds() + 600, "paired" to false)
            }
            "unpair" -> account.telegram = null
            else -> fail(400, "未知操作：${b.optString("action")}")
        }
        val pairing = account.telegram
        return obj(
            "paired" to (pairing?.optBoolean("paired") ?: false), "code" to pairing?.text("code"),
            "instance_id" to pairing?.text("instance_id"), "expires" to pairing?.optLong("expires"),
            "bot" to "lunes_stand_in_bot",
        )
    }

    // ---------------------------------------------------------------- friends

    private fun friendJson(account: Account, friendId: String): JSONObject {
        val other = accounts.getValue(friendId)
        val settings = account.friends.getValue(friendId)
        return obj(
            "id" to other.id, "identity_id" to other.id, "username" to other.username,
            "nickname" to other.displayName.ifBlank { null }, "emoji" to other.emoji,
            "allow_agent" to settings.optBoolean("allow_agent"), "share_status" to settings.optBoolean("share_status"),
            "online" to (other.friends[account.id]?.optBoolean("share_status") == true && sessions.values.any { it.account == other.id }),
        )
    }

    private fun friendsState(account: Account) = obj(
        "discoverable" to account.discoverable,
        "items" to account.friends.keys.filter { accounts.containsKey(it) }.map { friendJson(account, it) },
        "requests" to requests.values.filter { it.to == account.id }.map {
            val from = accounts.getValue(it.from)
            obj("id" to it.id, "from_username" to from.username, "from_identity_id" to from.id, "username" to from.username)
        },
        "sent" to requests.values.filter { it.from == account.id }.map { obj("id" to it.id, "to_username" to accounts.getValue(it.to).username) },
    )

    private fun find(target: String): Account =
        accounts.values.firstOrNull { it.username.equals(target.trim(), ignoreCase = true) || it.id == target.trim() } ?: fail(404, "找不到这个账号")

    private fun search(account: Account, query: String): JSONObject {
        val q = query.trim()
        val items = if (q.isEmpty()) emptyList() else accounts.values.filter {
            it.id != account.id && it.discoverable && (it.username.contains(q, ignoreCase = true) || it.id == q)
        }.map { obj("username" to it.username, "identity_id" to it.id, "nickname" to it.displayName.ifBlank { it.username }, "friend" to account.friends.containsKey(it.id)) }
        return obj("items" to items)
    }

    private fun friends(account: Account, b: JSONObject, call: StubCall): JSONObject {
        if (call.reading) return friendsState(account)
        fun request(id: String) = requests[id]?.takeIf { it.to == account.id }
            ?: requests.values.firstOrNull { it.to == account.id && it.from == id } ?: fail(404, "好友请求不存在")
        fun handle(request: Request, accept: Boolean) {
            requests.remove(request.id)
            if (accept) {
                account.friends[request.from] = obj("allow_agent" to false, "share_status" to false)
                accounts[request.from]?.friends?.put(account.id, obj("allow_agent" to false, "share_status" to false))
            }
        }
        when (b.optString("action")) {
            "search" -> return search(account, b.optString("query"))
            "settings" -> if (b.has("discoverable")) account.discoverable = b.optBoolean("discoverable")
            "send_friend_request" -> {
                val other = find(b.optString("target"))
                if (other.id == account.id) fail(400, "不能添加自己")
                if (account.friends.containsKey(other.id)) fail(409, "你们已经是好友")
                val reverse = requests.values.firstOrNull { it.from == other.id && it.to == account.id }
                if (reverse != null) handle(reverse, true)
                else if (requests.values.none { it.from == account.id && it.to == other.id }) {
                    val id = "freq_" + randomHex(10)
                    requests[id] = Request(id, account.id, other.id)
                }
            }
            "handle_friend_request" -> handle(request(b.optString("request")), b.optBoolean("accept"))
            "accept" -> handle(request(b.optString("id")), true)
            "reject" -> handle(request(b.optString("id")), false)
            "remove_friend" -> {
                val other = find(b.optString("target"))
                account.friends.remove(other.id) ?: fail(404, "不是好友")
                other.friends.remove(account.id)
            }
            "permissions" -> {
                val settings = account.friends[b.optString("id")] ?: fail(404, "不是好友")
                if (b.has("allow_agent")) settings.put("allow_agent", b.optBoolean("allow_agent"))
                if (b.has("share_status")) settings.put("share_status", b.optBoolean("share_status"))
            }
            else -> fail(400, "未知操作：${b.optString("action")}")
        }
        return friendsState(account).put("ok", true)
    }

    // The stand-in's own release history (the app's announcement page reads this shape).
    private fun announcements() = obj(
        "items" to listOf(
            obj(
                "version" to "stand-in", "date" to stamp(started).substringBefore(' '), "status" to "current",
                "releaseMode" to "local", "title" to "Lunes stand-in servers",
                "summary" to "Account service and instance stand-ins running on 127.0.0.1.",
                "changes" to listOf(obj("text" to "account: ${accounts.size} account(s), ${instances.size} instance(s)")),
            ),
        ),
    )
}
