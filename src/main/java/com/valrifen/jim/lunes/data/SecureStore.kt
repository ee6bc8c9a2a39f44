package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the account and instance credentials in a private preferences file of their own, apart
 * from the ordinary settings; a missing secret reads as "".
 */
class SecureStore(application: Application) {
    private val store = application.getSharedPreferences("lunes.secrets", Context.MODE_PRIVATE)

    operator fun get(key: String): String = store.getString(key, null).orEmpty()
    fun put(key: String, value: String) = store.edit().putString(key, value).apply()
    fun clear() = store.edit().clear().apply()

    /**
     * Moves a secret that older versions kept in the plain preferences into this store.
     */
    fun migrate(prefs: SharedPreferences, key: String) {
        val old = prefs.getString(key, null) ?: return
        if (get(key).isBlank()) put(key, old)
        prefs.edit().remove(key).apply()
    }
}
