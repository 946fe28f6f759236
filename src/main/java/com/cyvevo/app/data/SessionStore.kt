/*
 * Keeps the login username, password and dns in private shared preferences. load returns whatever
 * save last wrote, or null after clear has wiped it.
 */
package com.cyvevo.app.data

import android.content.Context

object SessionStore {
    private const val PREF_NAME = "SESSION_PREFS"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"
    private const val KEY_DNS = "dns"

    data class Session(
        val username: String,
        val password: String,
        val dns: String
    )

    fun load(context: Context): Session? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        /**
         * Username and dns are both required, and a missing one means there is no session; a
         * missing password reads as empty.
         */
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val dns = prefs.getString(KEY_DNS, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, "") ?: ""
        return Session(username = username, password = password, dns = dns)
    }

    fun save(context: Context, username: String, password: String, dns: String) {
        // A blank username or dns is not written, which keeps the rule load relies on; values
        // saved earlier stay in place.
        if (username.isBlank() || dns.isBlank()) return
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, password)
            .putString(KEY_DNS, dns)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
