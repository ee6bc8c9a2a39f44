/*
 * Keeps the app's whole screen state as Compose state, with plain settings and caches in
 * SharedPreferences and the account and instance tokens in SecureStore. Sign-in (signIn,
 * githubCallback, completeGithub) stores the account token through accept, then refreshAccount
 * loads the profile and instance list, chooseInstance picks one and connect trades a one-time
 * ticket for an instance token before refreshNavigation loads sessions and tasks. Chat work is
 * tracked per session id in chats and jobs: send and recover each put a coroutine in jobs, and
 * streamed events reach each chat through handle, consume and applyExecution. Instance calls go
 * through operation, which renews a nearly expired credential and reconnects once on 401 or 403.
 * When fixture is on, most network methods return early and sample data fills the state.
 */
package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valrifen.jim.lunes.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

// Holds the app's account, instance, chat and settings state as observable Compose state.
class LunesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds only plain settings and caches; both tokens are kept in secrets and read back through
     * it.
     */
    val prefs = application.getSharedPreferences("lunes", Context.MODE_PRIVATE)
    /**
     * The migrate calls run inside apply, so they finish before init or any later initializer
     * reads a token.
     */
    private val secrets = SecureStore(application).apply {
        migrate(prefs, "clearance")
        migrate(prefs, "instance")
    }
    /**
     * Generated once on first launch and kept in prefs; commandMessage sends it with every chat
     * message as device_id.
     */
    val deviceID = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device_id", it).apply()
    }
    /**
     * The token lambda runs on each request, so a token stored later by accept is used without
     * rebuilding this client.
     */
    val accountApi = LunesApi(BuildConfig.ACCOUNT_URL, { secrets.get("account") }, true)

    /**
     * Rebuilt from account_cache so the UI has a name before the network answers; malformed JSON
     * gives null through runCatching, and missing fields become empty strings through optString.
     */
    var account by mutableStateOf<Account?>(prefs.getString("account_cache", null)?.let {
        runCatching { JSONObject(it) }.getOrNull()?.let { cached ->
            Account(cached.optString("id"), cached.optString("username"), cached.optString("display_name"))
        }
    })
        private set
    var instances by mutableStateOf(emptyList<Instance>())
        private set
    /**
     * Loaded from prefs so instanceApi already has a base URL before the first connect finishes.
     */
    var selectedInstance by mutableStateOf(prefs.getString("instance_id", "") ?: "")
        private set
    var instanceBase by mutableStateOf(prefs.getString("instance_url", "") ?: "")
        private set
    /**
     * Starts as Connecting; init switches it to Idle when no account token is stored.
     */
    var connection by mutableStateOf<WorkState>(WorkState.Connecting)
        private set
    var sessions by mutableStateOf(emptyList<Conversation>())
        private set
    var tasks by mutableStateOf(emptyList<JSONObject>())
        private set
    /**
     * Keyed by session id; entries are always replaced with copy, never changed in place, so
     * Compose sees each update.
     */
    val chats = mutableStateMapOf<String, ChatState>()
    val visibleLoads = mutableStateMapOf<String, WorkState>()
    var currentChat by mutableStateOf<String?>(null)
        internal set
    /**
     * Serializes connect, so a reconnect from operation, restore or ensureCredential never
     * interleaves with another one.
     */
    private val connectionMutex = Mutex()
    var route by mutableStateOf("chat")
        private set
    var paths by mutableStateOf(emptyList<String>())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var onboarding by mutableStateOf(!prefs.getBoolean("setup_complete", false))
        private set
    var language by mutableStateOf(prefs.getString("language", "system") ?: "")
        private set
    var appearance by mutableStateOf(prefs.getString("appearance", "system") ?: "")
        private set
    var avatar by mutableStateOf(prefs.getString("avatar", "👩🏻") ?: "")
        private set
    var avatarImage by mutableStateOf(prefs.getString("avatar_image", "") ?: "")
        private set
    var agentName by mutableStateOf("Lunes")
        private set
    var uploadProgress by mutableStateOf<Float?>(null)
        internal set
    /**
     * A counter that screens watch; bumping it asks them to reload their detail data.
     */
    var detailRevision by mutableIntStateOf(0)
        internal set
    var githubPending by mutableStateOf<String?>(null)
        internal set
    /**
     * Set by githubStart to 64 hex characters and sent again at the code exchange; cleared once
     * the callback finishes or a pending token arrives.
     */
    internal var githubVerifier = ""
    /**
     * At most one running coroutine per session id; send replaces the entry, and recover checks it
     * before starting a stream.
     */
    internal val jobs = mutableMapOf<String, Job>()
    internal var foreground = true
    /**
     * Keeps restore from running twice at once, for example from init and from foreground.
     */
    private var restoring = false
    /**
     * The profile's default_instance; chooseInstance prefers it over the last selected instance.
     */
    private var preferredInstance = ""
    /**
     * Sample-data mode switched on by enableFixture; most network methods check it and return
     * early.
     */
    var fixture by mutableStateOf(false)
        private set

    /**
     * With a stored account token the session is restored in the background; without one the app
     * starts signed out and idle.
     */
    init {
        if (secrets.get("account").isNotBlank()) {
            viewModelScope.launch { restore() }
        } else {
            account = null
            connection = WorkState.Idle
        }
    }

    /**
     * Builds a new client each call from the current instanceBase, so a reconnect to another
     * address takes effect right away.
     */
    fun instanceApi(): LunesApi = LunesApi(instanceBase) { secrets.get("instance") }
    fun updateLanguage(value: String) { language = value; prefs.edit().putString("language", value).apply() }
    fun updateAppearance(value: String) { appearance = value; prefs.edit().putString("appearance", value).apply() }
    fun preference(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun clearError() { error = null }
    fun connectorReturned() { detailRevision += 1 }

    /**
     * Switching tab clears the pushed pages and closes any open chat.
     */
    fun navigate(value: String) { route = value; paths = emptyList(); currentChat = null }
    fun push(value: String) { paths = paths + value }
    /**
     * Pops one pushed page; with none left, it closes the open chat instead.
     */
    fun back() { if (paths.isNotEmpty()) paths = paths.dropLast(1) else currentChat = null }
    /**
     * setup_complete is persisted so onboarding stays hidden on the next launch, while reopenSetup
     * only shows it for this run.
     */
    fun completeSetup() { onboarding = false; prefs.edit().putBoolean("setup_complete", true).apply() }
    fun reopenSetup() { onboarding = true }

    // Runs one action at a time, showing its failure as the error message.
    fun perform(action: suspend () -> Unit) {
        // A call made while another action runs is dropped, not queued; viewModelScope uses
        // Dispatchers.Main.immediate, so loading is already true when launch returns.
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
                // Only a failure that happens during Connecting marks the connection as failed;
                // other failures just show their message.
                if (connection == WorkState.Connecting) connection = WorkState.Failed
            } finally {
                loading = false
            }
        }
    }

    /**
     * getString throws when token or id is missing, and require rejects a token shorter than 32
     * characters, in both cases before anything is stored.
     */
    internal fun accept(outcome: JSONObject) {
        val token = outcome.getString("token")
        require(token.length >= 32)
        val id = outcome.getString("id")
        val previous = account?.id
        // previous is null on the first sign-in, so that case also takes the reset path.
        if (previous != id) {
            // A different account signs in: drop everything tied to the previous one.
            jobs.values.forEach { it.cancel() }; jobs.clear(); chats.clear()
            sessions = emptyList(); tasks = emptyList(); selectedInstance = ""; instanceBase = ""
            // Blanks the instance token so the previous account's instance cannot be reached with
            // it.
            secrets.put("instance", "")
            // The avatar goes back to a fixed default emoji, the photo is cleared and setup is
            // shown again.
            avatar = "\uD83D\uDC69\uD83C\uDFFB"; avatarImage = ""; onboarding = true
            prefs.edit().remove("instance_id").remove("instance_url").remove("setup_complete").apply()
        }
        // The account token is stored only after any reset, so accountApi uses the new account for
        // the calls that follow.
        secrets.put("account", token)
        account = Account(id, outcome.getString("username")).also {
            prefs.edit().putString("account_cache", json("id" to id, "username" to it.username, "display_name" to it.displayName).toString()).apply()
        }
    }
    /**
     * accept must run before refreshAccount, because api/me needs the token it stores; only the
     * username is trimmed, not the password.
     */
    fun signIn(username: String, password: String, register: Boolean) = perform {
        val path = if (register) "api/auth/register" else "api/auth/login"
        val body = json("username" to username.trim(), "password" to password)
        accept(accountApi.request(path, body))
        refreshAccount()
        // Connects only when chooseInstance finds a clear choice; otherwise the user picks an
        // instance later.
        chooseInstance()?.let { connect(it) }
    }
    /**
     * Order of choice: the profile default, then the last selected instance, then the only
     * instance when exactly one exists. With two instances and neither id matching, the result is
     * null.
     */
    internal fun chooseInstance(): Instance? = instances.firstOrNull { it.id == preferredInstance }
        ?: instances.firstOrNull { it.id == selectedInstance }
        ?: instances.singleOrNull()
    /**
     * api/me runs first to get the owner id, then three requests run in parallel; a failure of the
     * instance list or the profile cancels the others and throws, while the avatar request is
     * allowed to fail.
     */
    suspend fun refreshAccount() { if (fixture) return; val me = accountApi.request("api/me"); val owner = me.getString("id"); coroutineScope {
        val listing = async { accountApi.request("api/instances") }
        val profileRequest = async { accountApi.request("api/profile") }
        val imageRequest = async { runCatching { accountApi.request("api/avatar-image") }.getOrNull() }
        val profile = profileRequest.await()
        val inherited = profile.optString("default_instance")
        // org.json's optString gives the text "null" for a JSON null, so that text counts as no
        // default instance.
        preferredInstance = if (inherited == "null") "" else inherited
        // A blank display name falls back to the username.
        val canonicalName = profile.optString("display_name").ifBlank { me.getString("username") }
        account = Account(owner, me.getString("username"), canonicalName)
        instances = listing.await().objects("instances").map(Instance::from)
        // When the avatar request fails, the current emoji and photo stay; a JSON null image
        // becomes an empty string.
        imageRequest.await()?.let { avatar = it.optString("emoji", "\uD83D\uDC69\uD83C\uDFFB"); avatarImage = it.optString("image").takeUnless { image -> image == "null" }.orEmpty() }
        // The cache is written only after every request succeeded, so a failed refresh leaves the
        // old cache in place.
        prefs.edit().putString("account_cache", json("id" to owner, "username" to account!!.username, "display_name" to account!!.displayName).toString()).putString("avatar", avatar).putString("avatar_image", avatarImage).apply()
    } }

    // Connection ----------------------------------------------------------

    suspend fun connect(instance: Instance, lan: Boolean = false) = connectionMutex.withLock {
        // In fixture mode the instance is only marked as selected and connected, without any
        // request.
        if (fixture) {
            selectedInstance = instance.id; connection = WorkState.Complete; return@withLock
        }
        // Switching to another instance is refused while any chat is Working or Waiting;
        // reconnecting the same instance is allowed.
        require(instance.id == selectedInstance || chats.values.none { it.state in listOf(WorkState.Working, WorkState.Waiting) }) { "请先停止正在运行的对话" }
        connection = WorkState.Connecting
        // A hosted instance gets lan and relay both false; otherwise exactly one is true, chosen
        // by the lan flag.
        val open: JSONObject = accountApi.request(
            "api/instances/${instance.id}/open",
            json("lan" to (lan && !instance.hosted), "relay" to (!lan && !instance.hosted)),
        )
        // The address to use and the ticket come back together in one URL; the ticket is taken
        // from its fragment.
        val url = Uri.parse(open.getString("url"))
        // The one-time ticket travels in the URL fragment as "connect=<ticket>"
        val ticket = url.fragment?.takeIf { it.startsWith("connect=") }?.removePrefix("connect=")
            ?: throw IOException("实例连接凭据无效")
        // Plain http is accepted only when a LAN connection was requested; every other case needs
        // https.
        require(url.scheme == "https" || (lan && url.scheme == "http")) { "实例地址不安全" }
        // The base URL drops the fragment, so the ticket never goes into later request paths.
        val instanceBase = url.buildUpon().fragment(null).build().toString()
        // The ticket exchange uses a client with an empty token, since no instance credential
        // exists yet.
        val auth = LunesApi(instanceBase, { "" }).request(
            "console/auth",
            json("central_ticket" to ticket, "native" to true),
        )
        require(auth.getString("token").length >= 32) { "实例凭据无效" }
        // expires is epoch seconds; when it is missing, optDouble gives NaN, the comparison is
        // false and the connect fails.
        require(auth.optDouble("expires") > System.currentTimeMillis() / 1000.0) { "实例凭据已过期" }
        // Selection and base URL change only after every check above has passed, so a failed
        // connect keeps the previous instance.
        selectedInstance = instance.id; this.instanceBase = instanceBase
        secrets.put("instance", auth.getString("token"))
        // The expiry is stored as whole seconds; restore and ensureCredential compare it with the
        // clock to decide when to reconnect.
        prefs.edit().putString("instance_id", instance.id).putString("instance_url", instanceBase)
            .putLong("instance_expires", auth.optDouble("expires").toLong()).apply()
        // The health check already uses the new token through instanceApi; a not-ok reply fails
        // with the server's error text or a default message.
        val health = instanceApi().request("api/health")
        require(health.optBoolean("ok")) { health.optString("error", "实例尚未就绪") }
        refreshNavigation(); connection = WorkState.Complete; error = null
    }

    suspend fun restore() {
        // Any failure marks the connection Failed with its message; an ApiFailure with status 401
        // also signs out locally, dropping the account token.
        if (fixture || restoring) return; restoring = true; try { refreshAccount()
            // Without an instance to choose, the app goes idle and shows setup so the user can
            // pick or create one.
            val chosen = chooseInstance() ?: run { connection = WorkState.Idle; onboarding = true; return }
            // A reconnect is needed when the chosen instance is not the selected one, no instance
            // token is stored or the token has 300 s or less left. Example: expires at now + 200
            // gives 200 ≤ 300, so it reconnects.
            val needsLogin = chosen.id != selectedInstance || secrets["instance"].isBlank() || prefs.getLong("instance_expires", 0) <= System.currentTimeMillis() / 1000 + 300
            if (needsLogin) connect(chosen) else {
                // A failed health check or refresh falls back to a fresh connection.
                try { require(instanceApi().request("api/health").optBoolean("ok")); refreshNavigation(); connection = WorkState.Complete; error = null }
                catch (e: Exception) { if (e is CancellationException) throw e; connect(chosen) }
            }
        } catch (e: Exception) { connection = WorkState.Failed; error = e.message; if (e is ApiFailure && e.status == 401) signOutLocal() } finally { restoring = false }
    }

    internal suspend fun ensureCredential() {
        // Returns while more than 60 s of the credential remain; a missing expiry reads as 0, so
        // it always reconnects then.
        if (fixture || selectedInstance.isBlank() || prefs.getLong("instance_expires", 0) > System.currentTimeMillis() / 1000 + 60) return
        // Reconnects only to an instance in the account's current list.
        val chosen = instances.firstOrNull { it.id == selectedInstance } ?: throw IOException("请重新选择当前账号的实例")
        connect(chosen)
    }

    // On return to the foreground, restore the connection or refresh the navigation and the open chat.
    fun foreground(active: Boolean) { foreground = active; if (active && account != null && !fixture) viewModelScope.launch { if (connection != WorkState.Complete) restore() else { runCatching { refreshNavigation() }; currentChat?.let { recover(it) } } } }

    /**
     * Each of the three requests goes through operation, so each gets the credential renewal and
     * the single retry.
     */
    suspend fun refreshNavigation() {
        if (fixture) return
        val api = instanceApi()
        coroutineScope {
            val sessions = async { api.operation("api/sessions?limit=200") }
            val work = async { api.operation("api/work") }
            val status = async { api.operation("api/status") }
            this@LunesViewModel.sessions = sessions.await().objects("sessions").map { Conversation.from(it) }
            val items = work.await()
            // Tasks from the four lists are merged and deduplicated by id, keeping the first one
            // seen in this key order.
            tasks = listOf("reminders", "scheduled", "todos", "subagents")
                    .flatMap { key -> items.objects(key) }.distinctBy { it.optString("id") }
            // The agent name changes only when the status reply has a non-blank name.
            status.await().optString("name")?.takeIf(String::isNotBlank)?.let { agentName = it }
        }
    }

    fun openChat(id: String) {
        currentChat = id
        paths = emptyList()
        route = "chat"
        // Clears a stale loadingOlder flag that a cancelled page load might have left behind.
        chats[id] = (chats[id] ?: ChatState()).copy(loadingOlder = false)
        if (!fixture) viewModelScope.launch {
            // History is fetched only once per chat; recover then runs every time to pick up an
            // execution still in progress.
            if (chats[id]?.loaded != true) loadHistory(id)
            recover(id)
        }
    }

    fun newChat() {
        // Reuses an untouched idle chat other than "default", so repeated taps don't pile up blank
        // chats.
        val reusable = chats.entries.firstOrNull {
            it.key != "default" && it.value.messages.isEmpty() && it.value.draft.isBlank() &&
                it.value.attachments.isEmpty() && it.value.state == WorkState.Idle
        }?.key
        val id = reusable ?: UUID.randomUUID().toString()
        // A brand-new chat is marked loaded, so openChat doesn't ask the instance for its history.
        if (reusable == null) chats[id] = ChatState(loaded = true)
        openChat(id)
    }

    suspend fun loadHistory(id: String, before: Int? = null) {
        val existing = chats[id] ?: ChatState()
        // While the chat is busy, its messages come from the stream, so a history page would
        // overwrite them; the check is repeated after the request because the state can change
        // while it runs.
        if (existing.state in listOf(WorkState.Working, WorkState.Waiting, WorkState.Connecting)) return
        try {
            val query = before?.let { "?before=$it" }.orEmpty()
            val body = operation("api/sessions/$id$query")
            val older = body.objects("messages").map { Message.history(it) }
            val latest = chats[id] ?: existing
            if (latest.state in listOf(WorkState.Working, WorkState.Waiting, WorkState.Connecting)) return
            // An older page goes in front; current messages it already holds are dropped.
            val messages = if (before == null) older else {
                // Example: current seqs 50 to 60 and an older page of 40 to 50 give 40 to 50 from
                // the page, then 51 to 60; message 50 is taken from the page.
                older + latest.messages.filter { message ->
                    older.none { it.seq == message.seq }
                }
            }
            chats[id] = latest.copy(messages = messages, error = null, loaded = true, hasMore = body.optBoolean("has_more"))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A failure still marks the chat loaded, so openChat does not fetch again on its own.
            chats[id] = (chats[id] ?: existing).copy(error = e.message, loaded = true)
        }
    }

    // olderHistory fetches the next page back, at most one at a time, never while the
    // agent is working.
    fun olderHistory(id: String) {
        val chat = chats[id] ?: return
        if (!chat.hasMore || chat.loadingOlder) return
        if (chat.state in listOf(WorkState.Working, WorkState.Waiting, WorkState.Connecting)) return
        // The page before the smallest known seq is fetched; a chat with no sequenced messages has
        // nothing to page from.
        val before = chat.messages.mapNotNull { it.seq }.minOrNull() ?: return
        // Set before launching, so a second call is refused at once.
        chats[id] = chat.copy(loadingOlder = true)
        viewModelScope.launch {
            try {
                loadHistory(id, before)
            } finally {
                // Clears the flag after a success, a failure or a cancellation, but only if the
                // chat still exists.
                chats[id]?.let { chats[id] = it.copy(loadingOlder = false) }
            }
        }
    }

    // === ACTIONS ===

    // draft records the composer's text for a session.
    fun draft(id: String, text: String) {
        chats[id] = (chats[id] ?: ChatState()).copy(draft = text)
    }

    // send dispatches the composer's draft plus its attachments, cancelling any job still
    // running for the session.
    fun send(id: String) {
        val chat = chats[id] ?: return
        // Nothing is sent when the text is blank and there are no attachments.
        if (chat.draft.isBlank() && chat.attachments.isEmpty()) return
        val draftText = chat.draft.trim()
        val files = chat.attachments

        // The old job is cancelled before the new one replaces it; recover sees the active entry
        // and does not start a second stream.
        jobs[id]?.cancel()
        jobs[id] = viewModelScope.launch { runSend(chat, id, draftText, files) }
    }

    // sendOnly submits a message without streaming its reply; recover then follows the execution.
    suspend fun sendOnly(id: String, text: String) {
        // A missing chat is given a fresh ChatState so the send still has a fallback.
        sendTask(chats[id] ?: ChatState(), id, text, emptyList())
        recover(id)
    }

    // The message body the instance takes: the text, the uploaded attachment ids and this device.
    private fun commandMessage(chat: ChatState, text: String, files: List<Attachment>) =
        json("text" to text, "attachments" to files.map { it.id }, "device_id" to deviceID)

    // After a send settles, picks up the actions still pending for the session.
    internal suspend fun sendTail(id: String) {
        // Only runs applyActions when loadStatus returns a snapshot.
        loadStatus(instanceApi())?.let { applyActions(id, it) }
    }

    // sendTask submits one message and folds in the result. It runs on viewModelScope for
    // sendOnly.
    private suspend fun sendTask(chat: ChatState, id: String, text: String, files: List<Attachment>) {
        // setState only changes a chat that already exists in chats.
        setState(id, WorkState.Working)

        // In fixture mode, a short delay stands in for the round trip.
        if (fixture) {
            delay(200)
            setState(id, WorkState.Done)
            return
        }

        try {
            val receipt = operation(
                "api/sessions/$id/message",
                commandMessage(chats[id] ?: chat, text, files),
            )
            // An execution included in the receipt is applied right away, before any stream
            // starts.
            receipt.optJSONObject("execution")?.let { applyExecution(id, it) }
            // A queued status or a non-zero queue depth shows the chat as Waiting.
            if (receipt.optString("status") == "queued" || receipt.optInt("queue_depth", 0) > 0) {
                chats[id] = (chats[id] ?: chat).copy(state = WorkState.Waiting)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure is written onto the latest copy, so messages added meanwhile are kept.
            val latest = chats[id] ?: chat
            chats[id] = latest.copy(
                error = e.message ?: "send failed",
                state = WorkState.Failed,
            )
        }
    }

    /**
     * Example: a Done chat given Waiting stays Done, and given Working becomes Working.
     */
    private fun setState(id: String, state: WorkState) {
        chats[id]?.let { if (it.state != WorkState.Done || state == WorkState.Working) {
            // A finished session only leaves Done when new work starts.
            chats[id] = it.copy(state = state)
        } }
    }

    // === STREAM ===

    // consume folds one interaction event into its message.
    internal fun consume(id: String, message: String, event: JSONObject) {
        // An error event marks the chat Failed with its text; any other event marks it Working and
        // keeps the existing error.
        val chat = chats[id] ?: return
        chats[id] = chat.copy(
            messages = chat.messages.map { if (it.id == message) it.consume(event) else it },
            state = if (event.optString("type") == "error") WorkState.Failed else WorkState.Working,
            error = if (event.optString("type") == "error") event.optString("text") else chat.error,
        )
    }

    private fun handle(id: String, event: JSONObject) {
        when (event.optString("type")) {
            "session_bound" -> {
                // Only a binding for this same session counts as work starting.
                if (event.optString("id") == id) setState(id, WorkState.Working)
            }
            "execution", "execution_state" -> applyExecution(id, event)
            "turn_completed" -> setState(id, WorkState.Done)
            "interrupted" -> setState(id, WorkState.Waiting)
            "message", "message_delta", "run_error_warning" -> {
                // The id comes from a nested message object when present, else from the event;
                // events for unknown messages are ignored.
                val messageId = (event.optJSONObject("message") ?: event).optString("id")
                chats[id]?.let { if (it.messages.any { m -> m.id == messageId }) consume(id, messageId, event) }
            }
            "serial_command", "communication_tool", "subagent_teammate",
            "subagent_progress", "subagent_task" -> {
                // These events name their message in a message field; an empty value means no
                // target, so nothing is applied.
                val messageId = event.optString("message")
                if (messageId.isNotEmpty()) consume(id, messageId, event)
            }
        }
    }

    // recover re-reads a session's execution state and, while the engine is still busy,
    // streams it again, re-reading the state after each dropped stream.
    suspend fun recover(id: String) {
        // Skipped while a send or stream job for the session is active.
        if (jobs[id]?.isActive == true || fixture) return
        try {
            val snapshot = operation(
                "api/sessions/$id/change",
                json("operation" to "execution_state"),
            )
            // Checked again: a send may have started while the request was suspended.
            if (jobs[id]?.isActive == true) return
            applyExecution(id, snapshot)
            // A reply without idle counts as idle, so no stream is started.
            if (!snapshot.optBoolean("idle", true)) {
                jobs[id] = viewModelScope.launch {
                    var retries = 0
                    try {
                        // A stream that ends normally breaks the loop; only a failed stream tries
                        // again.
                        while (coroutineContext.isActive) {
                            try {
                                instanceApi().events("api/sessions/$id/execution/stream")
                                    .collect { event -> handle(id, event) }
                                break
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                chats[id] = (chats[id] ?: ChatState()).copy(error = e.message)
                                // Back off 1s, 2s, 4s, 8s, then at most 15s between attempts.
                                delay((1000L shl retries.coerceAtMost(4)).coerceAtMost(15000L))
                                // Example: retries 0 to 3 wait 1, 2, 4 and 8 s; from 4 on, 16 s is
                                // capped to 15 s.
                                retries++
                                val latest = operation(
                                    "api/sessions/$id/change",
                                    json("operation" to "execution_state"),
                                )
                                applyExecution(id, latest)
                                // Once the execution reports idle, there is nothing left to
                                // stream.
                                if (latest.optBoolean("idle", true)) break
                            }
                        }
                    } catch (e: Exception) {
                        // A failed state read inside the loop ends it; its message is recorded on
                        // the chat.
                        if (e !is CancellationException) {
                            chats[id] = (chats[id] ?: ChatState()).copy(error = e.message)
                        }
                    } finally {
                        // Removes only this job's own entry, so a newer job stored by send stays.
                        if (jobs[id] == coroutineContext.job) jobs.remove(id)
                    }
                }
            }
        } catch (e: Exception) {
            // Recovery is best-effort; a failed state read leaves the session as it is.
        }
    }

    internal fun applyExecution(id: String, data: JSONObject) {
        // A reply without latest leaves the chat unchanged.
        val latest = data.optJSONObject("latest") ?: return
        val chat = chats[id] ?: ChatState()
        val status = latest.optString("status")
        // Example: waiting_child gives Waiting, running gives Working, failed gives Failed and any
        // other status, such as done, gives Complete.
        val active = status in listOf("queued", "running", "waiting_approval", "waiting_child", "retrying")
        val state = when {
            active && status == "waiting_child" -> WorkState.Waiting
            active -> WorkState.Working
            status == "failed" -> WorkState.Failed
            else -> WorkState.Complete
        }
        val turnId = "turn-${latest.optString("id")}"
        // A negative or missing assistant_seq becomes null.
        val seq = latest.optInt("assistant_seq", -1).takeIf { it >= 0 }
        // The trace is replayed into a new message; when it adds no segments, the result text
        // becomes a single final segment.
        val projected = latest.objects("trace").fold(Message(turnId, "assistant", seq = seq)) { message, event -> message.consume(event) }
            .let { if (it.segments.isEmpty()) it.consume(json("type" to "final", "speak" to latest.optString("result"))) else it }
        // Matches by id, by the same seq or by any assistant message whose id starts with "turn-",
        // taking the last such match.
        val currentIndex = chat.messages.indexOfLast { it.id == projected.id || (projected.seq != null && it.seq == projected.seq) || (it.role == "assistant" && it.id.startsWith("turn-")) }
        val messages = chat.messages.toMutableList()
        if (projected.segments.isNotEmpty()) {
            // A turn not yet in the list is added only while it is active, so a finished turn is
            // never appended here.
            if (currentIndex >= 0) messages[currentIndex] = projected else if (active) messages += projected
        }
        // The error is kept only when the turn ends Failed; unseen is set when a Working or
        // Waiting chat finishes while another chat is open.
        chats[id] = chat.copy(
            messages = messages,
            state = state,
            error = if (!active && state != WorkState.Complete) chat.error else null,
            unseen = chat.unseen || (!active && chat.state in listOf(WorkState.Working, WorkState.Waiting) && currentChat != id),
        )
    }

    fun stop(id: String) = perform {
        // The job is cancelled and the chat reset only after the pause request succeeds; a failure
        // stops perform before that.
        instanceApi().request("api/agent/pause", json("session_id" to id))
        jobs.remove(id)?.cancel()
        chats[id] = (chats[id] ?: ChatState()).copy(state = WorkState.Idle)
    }

    suspend fun operation(path: String, body: JSONObject? = null, central: Boolean = false, method: String = if (body == null) "GET" else "POST"): JSONObject {
        // In fixture mode every call reports ok without a request.
        if (fixture) return json("ok" to true)
        // Captured before any reconnect, so the retry can tell whether the selected instance
        // changed.
        val owner = selectedInstance
        return try {
            // Central calls use the account token, so they skip the instance credential check.
            if (!central) ensureCredential()
            if (central) accountApi.request(path, body, method) else instanceApi().request(path, body, method)
        } catch (error: ApiFailure) {
            // A rejected instance credential triggers one reconnect and retry against the same instance.
            if (!central && error.status in listOf(401, 403)) {
                // Without that instance in the account's list, the original failure is thrown.
                val target = instances.find { it.id == owner } ?: throw error
                connect(target)
                // Refused when another connect switched the selected instance meanwhile, so the
                // retry never reaches a different instance.
                require(owner == selectedInstance) { "实例已改变，请重试" }
                instanceApi().request(path, body, method)
            } else throw error
        }
    }

    fun changeSession(id: String, action: String, values: JSONObject = JSONObject()) = perform {
        // The default session can only be cleared, never deleted or archived.
        if (id == "default" && action in listOf("delete", "archive")) {
            throw IllegalArgumentException("默认对话只能清空")
        }
        // The operation name is written into the caller's values object.
        values.put("operation", action)
        operation("api/sessions/$id/change", values)
        if (action in listOf("delete", "archive")) {
            jobs.remove(id)?.cancel()
            // A deleted or archived chat leaves memory, and the open chat is closed.
            chats.remove(id)
            currentChat = null
        }
        if (action in listOf("clear", "edit_message", "delete_message", "delete_messages")) {
            // Actions that change content reload the history from the first page.
            loadHistory(id)
        }
        refreshNavigation()
        detailRevision += 1
    }

    fun upload(id: String, uri: android.net.Uri) = perform {
        val resolver = getApplication<Application>().contentResolver
        // The name comes from the provider's DISPLAY_NAME, with "attachment" when the query has no
        // row or returns null.
        val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
        } ?: "attachment"
        // The whole file is read into memory on the IO dispatcher before the upload starts.
        val bytes = withContext(Dispatchers.IO) { requireNotNull(resolver.openInputStream(uri)).use { it.readBytes() } }
        uploadProgress = 0f
        try {
            // More than 8 attachments are refused; the check runs after the file has been read.
            if ((chats[id]?.attachments?.size ?: 0) >= 8) throw IllegalArgumentException("一次最多 8 个附件")
            // Each progress value is posted through viewModelScope, so the state is changed on the
            // main thread.
            val file = instanceApi().upload(id, name, bytes) { value -> viewModelScope.launch { uploadProgress = value } }
            val current = chats[id] ?: ChatState()
            // Attachments are read again after the upload, so changes made meanwhile are kept.
            chats[id] = current.copy(attachments = (chats[id]?.attachments ?: emptyList()) + file)
        } finally {
            uploadProgress = null
        }
    }

    fun removeAttachment(id: String, file: String) {
        val current = chats[id] ?: return
        // Unknown chats are skipped, and an unknown file id leaves the list as it is.
        chats[id] = current.copy(attachments = current.attachments.filterNot { it.id == file })
    }

    fun applyActions(session: String, snapshot: JSONObject) {
        // On a duplicate id, the entry from actions wins, because associateBy keeps the last one.
        val byId = (snapshot.objects("history") + snapshot.objects("actions")).associateBy { item -> item.optString("id") }
        val current = chats[session] ?: return
        chats[session] = current.copy(messages = current.messages.map { message ->
            message.copy(segments = message.segments.map { segment ->
                if (segment.kind != "permission_request") return@map segment
                // Only permission_request segments whose action id is in the snapshot are updated.
                val action = segment.event?.optJSONObject("action") ?: return@map segment
                val fresh = byId[action.optString("id")] ?: return@map segment
                // The event is copied through its text, so the original JSON object is not
                // changed.
                segment.copy(event = JSONObject(segment.event.toString()).put("action", fresh))
            })
        })
    }

    suspend fun createCloud(name: String): String {
        if (fixture) {
            val id = UUID.randomUUID().toString()
            // In fixture mode the new instance exists only in memory.
            instances = instances + Instance(id, name, "", "", true)
            return id
        }
        val created = accountApi.request("api/hosting/instances", json("name" to name.trim()))
        // Refreshing puts the new instance into the list before its id is returned.
        refreshAccount()
        return created.getString("id")
    }

    suspend fun saveProfile(name: String, emoji: String) {
        if (fixture) {
            account = account?.copy(displayName = name)
            avatar = emoji
            return
        }
        accountApi.request("api/me/profile", json("display_name" to name))
        // The current avatar revision is read first and sent back with the change.
        val current = accountApi.request("api/me/avatar")
        // The photo is kept only when the emoji is unchanged and a photo exists; otherwise null is
        // sent for image.
        accountApi.request("api/me/avatar", json("emoji" to emoji, "revision" to current.optInt("revision"), "image" to (if (emoji == avatar && avatarImage.isNotBlank()) avatarImage else null)))
        refreshAccount()
    }

    suspend fun savePhoto(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val data = withContext(Dispatchers.IO) {
            val original = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: error("Invalid image")
            // The limit is 4096 × 4096 pixels.
            require(original.width * original.height <= 16_777_216) { "Image is too large. Use a photo smaller than 16 megapixels." }
            var size = 512; var quality = 84
            var output = ByteArrayOutputStream()
            // 先缩小边长，到最小边长后再降低 JPEG 质量，直到不超过 512 KB。
            while (true) {
                // Takes the centered side × side square of the original at full resolution.
                // Example: 3000 × 2000 with size 512 gives left 1244 and top 744.
                val side = minOf(size, original.width, original.height)
                val left = (original.width - side) / 2
                val top = (original.height - side) / 2
                val source = android.graphics.Rect(left, top, left + side, top + side); val normalized = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888); val canvas = android.graphics.Canvas(normalized)
                canvas.drawColor(Color.TRANSPARENT)
                canvas.drawBitmap(original, source, android.graphics.Rect(0, 0, side, side), null)
                output = ByteArrayOutputStream()
                normalized.compress(Bitmap.CompressFormat.JPEG, quality, output)
                normalized.recycle()
                // Stops at 512,000 bytes or less, or at the floor of side 64 and quality 40 or
                // lower.
                if (output.size() <= 512_000 || (size <= 64 && quality <= 40)) break
                // Example: the side goes 512, 384, 288, 216, 162, 121, 90, 67, 64, then quality
                // goes 84, 76, 68, 60, 52, 44, 36 and stops.
                if (size > 64) size = maxOf(64, size * 3 / 4) else quality -= 8
            }
            output.toByteArray()
        }
        if (fixture) {
            // In fixture mode the photo becomes a local data URL and nothing is sent.
            avatarImage = "data:image/jpeg;base64,${Base64.encodeToString(data, Base64.NO_WRAP)}"
            return
        }
        val current = accountApi.request("api/me/avatar")
        // Keeps the current emoji and sends the photo as a JPEG data URL along with the revision
        // just read.
        accountApi.request("api/me/avatar", json("revision" to current.optInt("revision"), "emoji" to avatar, "image" to "data:image/jpeg;base64,${Base64.encodeToString(data, Base64.NO_WRAP)}"))
        refreshAccount()
    }

    suspend fun githubStart(): String {
        // Two UUIDs without dashes give 64 hex characters.
        githubVerifier = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        return accountApi.request("api/auth/github/start", json("native_verifier" to githubVerifier)).getString("url")
    }

    fun githubCallback(uri: Uri) = perform {
        val failure = uri.getQueryParameter("error")
        // An error parameter from the redirect fails with a message in the current language.
        require(failure.isNullOrBlank()) { Copy("GitHub 登录失败：$failure", "GitHub sign-in failed: $failure")[language] }
        require(uri.getQueryParameter("state").isNullOrBlank()) { Copy("GitHub 登录状态不匹配", "GitHub sign-in state did not match")[language] }
        // A redirect without a code fails before any exchange.
        val code = uri.getQueryParameter("code") ?: throw IOException("GitHub 登录未完成")
        val response = accountApi.request(
            "api/auth/github/exchange",
            json(
                "code" to code,
                "verifier" to githubVerifier
            )
        )
        // A pending token means login is not finished yet: the verifier is dropped and no account is
        // accepted. The pending token is kept for completeGithub.
        if (response.has("pending_token")) {
            // Kept for completeGithub, where the user picks a username or binds an existing
            // account.
            githubPending = response.getString("pending_token")
            githubVerifier = ""
            return@perform
        }
        accept(response)
        refreshAccount()
        // Fails when refreshAccount has left no account.
        account ?: error(Copy("账户加载失败", "Account could not be loaded")[language])
        chooseInstance()?.let { connect(it) }
        // Cleared only at the end; when an earlier step throws, the verifier stays set.
        githubVerifier = ""
    }

    fun completeGithub(name: String, password: String = "", binding: Boolean = false) = perform {
        // The password is sent only when binding an existing account; creating an account sends an
        // empty one.
        accept(accountApi.request("api/auth/github/complete", json("pending_token" to githubPending, "action" to if (binding) "bind" else "create", "username" to name, "password" to if (binding) password else "")))
        githubPending = null
        refreshAccount()
        chooseInstance()?.let { connect(it) }
    }

    fun signOut() = perform {
        // Local sign-out runs even when the logout request fails; perform still shows that error.
        try {
            if (!fixture) accountApi.request("api/auth/logout", JSONObject())
        } finally {
            signOutLocal()
        }
    }

    private fun signOutLocal() {
        jobs.values.forEach(Job::cancel)
        jobs.clear()
        // Drops both tokens, the account's and the instance's.
        secrets.clear()
        chats.clear()
        sessions = emptyList()
        tasks = emptyList()
        instances = emptyList()
        account = null
        instanceBase = ""
        selectedInstance = ""
        currentChat = null
        connection = WorkState.Idle
        onboarding = true
        // device_id, language, appearance and the avatar emoji stay in prefs; the photo and the
        // account's instance details are removed.
        prefs.edit().remove("account_cache").remove("instance_id").remove("instance_url").remove("instance_expires").remove("setup_complete").remove("avatar_image").apply()
    }

    fun enableFixture() {
        // Sample data is offered only when no account token is stored.
        if (!secrets.get("account").isBlank()) return
        fixture = true
        account = Account("fixture", "sample_user", "Sample")
        onboarding = false
        connection = WorkState.Complete
        // 预览用的示例数据，仅在未登录时启用。
        sessions = listOf(Conversation("default", "默认对话", ""), Conversation("preview", "整理今天的科技新闻", "今天 08:00", 4))
        // A single scheduled task, so loadTask finds it by its id in fixture mode.
        tasks = listOf(json("id" to "preview-plan", "title" to "每天 8 点推送科技新闻", "kind" to "ai_schedule", "status" to "scheduled", "next_run" to "明天 08:00"))
        // The assistant reply is built through consume from a tool start, a tool result and a text
        // delta, just as streamed events are.
        chats["default"] = ChatState(listOf(
            Message(role = "user", text = "帮我整理今天最值得关注的事"),
            Message(role = "assistant").consume(json("type" to "tool_start", "name" to "web_search", "call_id" to "one")).consume(json("type" to "tool_result", "name" to "web_search", "call_id" to "one", "ok" to true)).consume(json("type" to "delta", "text" to "今天先关注这三件事：\n\n1. **把重要的事放在前面**，留一段不被打断的时间。\n2. 我会继续盯着你关心的消息，有变化再告诉你。\n3. 剩下的安排可以晚一点，我们慢慢来。")),
        ), loaded = true)
    }

    fun fixtureOptions(language: String?, appearance: String?, page: String?, chat: String?) {
        if (!fixture) return
        // Only known values are applied; anything else leaves the setting as it is.
        if (language in listOf("zh", "en")) this.language = language!!
        if (appearance in listOf("light", "dark", "system")) this.appearance = appearance!!
        if (page != null) {
            // A page that isn't one of the six tabs opens "me" and is pushed on top. Example:
            // "settings" gives route "me" with paths ["settings"].
            navigate(if (page in listOf("chat", "tasks", "me", "search", "plugins", "library")) page else "me")
            if (page !in listOf("chat", "tasks", "me", "search", "plugins", "library")) push(page)
        }
        if (chat != null) openChat(chat)
    }

    // answerGuardian answers an agent's question through the instance, then follows the execution
    // the answer resumes. A failure is returned, not thrown.
    suspend fun answerGuardian(session: String, id: String, answer: String) = runCatching {
        // decide is called on the client directly, not through operation, so the credential is
        // renewed here first.
        ensureCredential()
        instanceApi().decide(session, json("id" to id, "answer" to answer))
        recover(session)
    }

    // decideOperation allows or denies an operation waiting for approval, then follows the
    // execution the decision resumes. A failure is returned, not thrown.
    suspend fun decideOperation(session: String, id: String, decision: String) = runCatching {
        // As with answerGuardian, the credential is renewed first because decide does not go
        // through operation.
        ensureCredential()
        instanceApi().decide(session, json("approval_id" to id, "decision" to decision))
        recover(session)
    }

    // One task and its last ten runs. On fixtures the task is its row in the list.
    suspend fun loadTask(id: String): JSONObject =
        if (fixture) tasks.firstOrNull { it.optString("id") == id } ?: JSONObject() else operation("api/tasks/$id")
    /**
     * Asks the instance for the task's last ten runs.
     */
    suspend fun loadTaskRuns(id: String): JSONObject = operation("api/tasks/$id/runs?limit=10")
    // Changes fields of a task, for example {"enabled": false} to pause it, then refreshes the list.
    suspend fun updateTask(id: String, changes: JSONObject) { operation("api/tasks/$id", changes); refreshNavigation() }
    // Deletes a task, refreshes the list and goes back to it.
    suspend fun deleteTask(id: String) { operation("api/tasks/$id", method = "DELETE"); refreshNavigation(); back() }

    /**
     * Marks the connection Failed only when the caller reports the connection as lost.
     */
    fun showError(message: String, connectionLost: Boolean) { error = message; if (connectionLost) connection = WorkState.Failed }

    // Turns an installed plugin of the instance on or off; the plugin pages reload.
    fun setPluginEnabled(id: String, enabled: Boolean) = perform {
        // Goes to the instance console, not to the account service.
        operation("console/api/plugins", json("action" to "set_enabled", "plugin" to id, "enabled" to enabled))
        detailRevision += 1
    }
    // Adds a credential ({"service", "payload"}) to the account's connectors, then calls done.
    fun addConnector(body: JSONObject, done: () -> Unit) = perform { operation("api/me/connectors", body, central = true); done() }
    // The plugin page's own surface: nothing in the app opens it yet, so it stays closed and the
    // calendar links and imports below are never offered.
    val memoryUnlocked: Boolean get() = false
    /**
     * Returns an empty list.
     */
    fun dataCredentialLinks(): List<JSONObject> = emptyList()
    /**
     * Stores a "dav" connector through addConnector with nothing left to run afterwards.
     */
    fun linkCalResources(server: String, credential: String) = addConnector(json("service" to "dav", "payload" to credential, "server" to server)) {}
    /**
     * Starts an import for the service on the account service with an empty body, then runs done.
     */
    fun importServiceMemory(service: String, done: () -> Unit) = perform { operation("api/me/connectors/$service/import", JSONObject(), central = true); done() }

    // Deletes an archived session for good; title is the name the screen shows for it.
    fun confirmDeleteSession(id: String, title: String) = changeSession(id, "delete")

    // Saves an instance's new name on the account service, then reloads the account's instances.
    fun assign(instance: Instance) = perform {
        // Sent with central set, so the account token is used, not the instance credential.
        operation("api/instances/${instance.id}", json("name" to instance.name), central = true)
        // Reloading the account brings the new name into instances.
        refreshAccount()
    }

    // Sends one friends action to the account service, then runs done.
    fun changeFriends(body: JSONObject, done: () -> Unit = {}) = perform {
        // The action itself is whatever body holds; done runs only when the request succeeds.
        operation("api/me/friends", body, central = true)
        done()
    }

    // Saves a model interface on the instance; a reply without ok fails with its error.
    suspend fun saveModel(name: String, model: String, format: String, baseUrl: String, apiKey: String, context: Int) {
        // Goes to the instance console through operation, with the key sent in the same body as
        // the other fields.
        val result = operation("console/api/save_model", json("name" to name, "model" to model, "api_format" to format, "base_url" to baseUrl, "api_key" to apiKey, "context_window" to context))
        require(result.optBoolean("ok")) { result.optString("error", "模型配置失败") }
    }
}
