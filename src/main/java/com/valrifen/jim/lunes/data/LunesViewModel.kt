package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.UUID

// Holds the app's account, instance, chat and settings state as observable Compose state.
class LunesViewModel(application: Application) : AndroidViewModel(application) {
    val prefs = getApplication<Application>().getSharedPreferences("lunes.preferences", Context.MODE_PRIVATE)
    private val secrets = SecureStore(application)
    /**
     * The ID is generated once, saved, and reused on every later launch, so it stays stable per
     * install.
     */
    val deviceID = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device_id", it).apply()
    }
    val accountApi = LunesApi("https://account.service.example", { secrets.get("account") }, true)

    /**
     * Malformed cached JSON gives a null account, and any missing fields become empty strings.
     */
    var account by mutableStateOf<Account?>(prefs.getString("account_cache", null)?.let {
        runCatching { JSONObject(it) }.getOrNull()?.let { object_ ->
            Account(object_.optString("id"), object_.optString("username"), object_.optString("display_name"))
        }
    })
        private set
    var instances by mutableStateOf(emptyList<Instance>())
        private set
    var selectedInstance by mutableStateOf(prefs.getString("instance_id", "") ?: "")
        private set
    var instanceBase by mutableStateOf(prefs.getString("instance_url", "") ?: "")
        private set
    var connection by mutableStateOf<WorkState>(WorkState.Connecting)
        private set
    var sessions by mutableStateOf(emptyList<Conversation>())
        private set
    var tasks by mutableStateOf(emptyList<JSONObject>())
        private set
    val chats = mutableStateMapOf<String, ChatState>()
    val visibleLoads = mutableStateMapOf<String, WorkState>()
    var currentChat by mutableStateOf<String?>(null)
        internal set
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
    var detailRevision by mutableIntStateOf(0)
        internal set
    var githubPending by mutableStateOf<String?>(null)
        internal set
    internal var githubVerifier = ""
    internal val jobs = mutableMapOf<String, Job>()
    internal var foreground = true
    private var restoring = false
    private var preferredInstance = ""
    var fixture by mutableStateOf(false)
        private set

    init {
        // A restore runs only when a stored account secret exists; otherwise the app starts signed
        // out and idle.
        if (secrets.get("account").isNotBlank()) {
            viewModelScope.launch { restore() }
        } else {
            account = null
            connection = WorkState.Idle
        }
    }

    /**
     * A new client is built on each call, so it uses whatever instanceBase is at that moment.
     */
    fun instanceApi(): LunesApi = LunesApi(instanceBase) { secrets.get("instance") }
    fun updateLanguage(value: String) { language = value; prefs.edit().putString("language", value).apply() }
    fun updateAppearance(value: String) { appearance = value; prefs.edit().putString("appearance", value).apply() }
    fun preference(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun clearError() { error = null }
    fun connectorReturned() { detailRevision += 1 }

    /**
     * Switching route clears the path stack and closes any open chat.
     */
    fun navigate(value: String) { route = value; paths = emptyList(); currentChat = null }
    fun push(value: String) { paths = paths + value }
    /**
     * Back pops the last pushed path, and only when none are left does it close the current chat.
     */
    fun back() { if (paths.isNotEmpty()) paths = paths.dropLast(1) else currentChat = null }
    fun completeSetup() { onboarding = false; prefs.edit().putBoolean("setup_complete", true).apply() }
    fun reopenSetup() { onboarding = true }

    // Runs one action at a time, showing its failure as the error message.
    fun perform(action: suspend () -> Unit) {
        // A call made while another action is still running is dropped, not queued.
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                action()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of showing the
                // cancellation as an error message.
                throw e
            } catch (e: Exception) {
                error = e.message
                // A failure only becomes Failed while the connection is still Connecting; any
                // other connection state is left as it was.
                if (connection == WorkState.Connecting) connection = WorkState.Failed
            } finally {
                loading = false
            }
        }
    }
}
