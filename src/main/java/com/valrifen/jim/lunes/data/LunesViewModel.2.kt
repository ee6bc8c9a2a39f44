package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import com.valrifen.jim.lunes.BuildConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

// This file shows part 2 of 9 of the LunesViewModel class. It holds the sign-in flow, the account
// acceptance logic, instance selection and the account refresh, and relies on members declared
// in the other parts, listed here:
//   fun getPrefs(): SharedPreferences
//   fun getAccountApi(): LunesApi
//   private fun setAccount(account: Account)
//   fun getAccount(): Account?
//   private fun setInstances(list: List<Instance>)
//   fun getInstances(): List<Instance>
//   private fun setSelectedInstance(s: String)
//   fun getSelectedInstance(): String
//   private fun setInstanceBase(s: String)
//   private fun setSessions(list: List<Conversation>)
//   private fun setTasks(list: List<JSONObject>)
//   private fun setOnboarding(z: Boolean)
//   private fun setAvatar(s: String)
//   fun getAvatar(): String
//   private fun setAvatarImage(s: String)
//   fun getAvatarImage(): String
//   fun getFixture(): Boolean
//   fun perform(action: suspend () -> Unit)
//   suspend fun connect(instance: Instance, lan: Boolean = false)
class LunesViewModel(application: Application, private val previews: Boolean = false) : AndroidViewModel(application) {
    val prefs = application.getSharedPreferences("lunes", Context.MODE_PRIVATE)
    private val secrets = SecureStore(application).apply {
        migrate(prefs, "clearance")
        migrate(prefs, "instance")
    }
    val accountApi = LunesApi(BuildConfig.ACCOUNT_URL, secrets.get("account"))
    private val chats = mutableStateMapOf<String, ChatState>()
    internal val jobs = mutableMapOf<String, Job>()
    private var preferredInstance: String = ""

    internal fun accept(outcome: JSONObject) {
        val token = outcome.getString("token")
        // Throws IllegalArgumentException for tokens under 32 characters, before any state
        // changes.
        require(token.length >= 32)
        val id = outcome.getString("id")
        // A null previous id on first sign-in also counts as a change and resets all state.
        val previous = account?.id
        if (previous != id) {
            // A different account signs in: drop everything tied to the previous one.
            jobs.values.forEach { it.cancel() }; jobs.clear(); chats.clear()
            sessions = emptyList(); tasks = emptyList(); selectedInstance = ""; instanceBase = ""
            secrets.put("instance", "")
            avatar = "\uD83D\uDC69\uD83C\uDFFB"; avatarImage = ""; onboarding = true
            prefs.edit().remove("instance_id").remove("instance_url").remove("setup_complete").apply()
        }
        // Stored for the same account too, so signing in again replaces the token.
        secrets.put("account", token)
        account = Account(id, outcome.getString("username")).also {
            prefs.edit().putString("account_cache", json("id" to id, "username" to it.username, "display_name" to it.displayName).toString()).apply()
        }
    }
    fun signIn(username: String, password: String, register: Boolean) = perform {
        val route = if (register) "api/auth/register" else "api/auth/login"
        val body = json("username" to username.trim(), "password" to password)
        accept(accountApi.request(route, body) as JSONObject)
        // Runs after accept so chooseInstance reads a fresh instance list; in fixture mode the
        // list is left as it was.
        refreshAccount()
        chooseInstance()?.let { connect(it) }
    }
    /**
     * The profile's default instance wins, then the last selected one, then the only instance;
     * null when nothing matches and several instances exist.
     */
    internal fun chooseInstance(): Instance? = instances.firstOrNull { it.id == preferredInstance }
        ?: instances.firstOrNull { it.id == selectedInstance }
        ?: instances.singleOrNull()
    /**
     * The owner id comes from api/me before the three parallel requests start.
     */
    suspend fun refreshAccount() { if (fixture) return; val me = accountApi.request("api/me") as JSONObject; val owner = me.getString("id"); coroutineScope {
        val listing = async { accountApi.request("api/instances") as JSONObject }
        val profileRequest = async { accountApi.request("api/profile") as JSONObject }
        // A failed avatar-image request yields null and keeps the current avatar; a failure of any
        // other request propagates and cancels the scope.
        val imageRequest = async { runCatching { accountApi.request("api/avatar-image") as JSONObject }.getOrNull() }
        val profile = profileRequest.await()
        val inherited = profile.optString("default_instance")
        // Android's org.json optString returns the text "null" for a JSON null, so that text means
        // no default instance.
        preferredInstance = if (inherited == "null") "" else inherited
        val canonicalName = profile.optString("display_name").ifBlank { me.getString("username") }
        account = Account(owner, me.getString("username"), canonicalName)
        instances = listing.await().objects("instances").map(Instance::from)
        imageRequest.await()?.let { avatar = it.optString("emoji", "\uD83D\uDC69\uD83C\uDFFB"); avatarImage = it.optString("image").takeUnless { image -> image == "null" }.orEmpty() }
        // account was assigned above, so the !! cannot fail.
        prefs.edit().putString("account_cache", json("id" to owner, "username" to account!!.username, "display_name" to account!!.displayName).toString()).putString("avatar", avatar).putString("avatar_image", avatarImage).apply()
    } }

}
