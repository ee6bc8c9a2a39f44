package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class LunesViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("lunes", Context.MODE_PRIVATE)
    private val secrets = SecureStore(application)
    private var restoring = false
    internal var foreground: Boolean = true

    suspend fun restore() {
        // The restoring flag blocks overlapping runs; finally clears it even after failure.
        if (fixture || restoring) return; restoring = true; try { refreshAccount()
            // With no instance to choose, onboarding is shown instead of an error.
            val chosen = chooseInstance() ?: run { setConnection(WorkState.Idle); setOnboarding(true); return }
            // Reconnect if the instance changed, no credential is stored, or it expires within 300
            // seconds; an expiry at now+200 s forces connect.
            val needsLogin = chosen.id != selectedInstance || secrets["instance"].isBlank() || prefs.getLong("instance_expires", 0) <= System.currentTimeMillis() / 1000 + 300
            if (needsLogin) connect(chosen) else {
                // A failed health check or refresh falls back to a fresh connection.
                try { require(instanceApi().request("api/health").optBoolean("ok")); refreshNavigation(); setConnection(WorkState.Complete); setError(null) }
                catch (e: Exception) { if (e is CancellationException) throw e; connect(chosen) }
            }
        } catch (e: Exception) { setConnection(WorkState.Failed); setError(e.message); if (e is ApiFailure && e.status == 401) signOutLocal() } finally { restoring = false }
    }

    internal suspend fun ensureCredential() {
        // Connects only when an instance is selected and its credential expires within 60 seconds
        // or has no stored expiry.
        if (fixture || selectedInstance.isBlank() || prefs.getLong("instance_expires", 0) > System.currentTimeMillis() / 1000 + 60) return
        // A selected id missing from instances throws rather than connecting elsewhere.
        val chosen = instances.firstOrNull { it.id == selectedInstance } ?: throw IOException("请重新选择当前账号的实例")
        connect(chosen)
    }

    // On return to the foreground, restore the connection or refresh the navigation and the open chat.
    fun foreground(active: Boolean) { foreground = active; if (active && account != null && !fixture) viewModelScope.launch { if (connection != WorkState.Complete) restore() else { runCatching { refreshNavigation() }; currentChat?.let { recover(it) } } } }
}
