package com.belbenix.unitvpro

import android.content.Context

/**
 * The Xtream server list from the panel (DNS Global) and the one in use. The list and the current
 * position are kept in prefs, so the server chosen last is used again after a restart.
 */
class DnsManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var dnsList: List<String> =
        prefs.getString(KEY_LIST, "").orEmpty().split('\n').filter { it.isNotBlank() }
    private var index = prefs.getInt(KEY_INDEX, 0)

    /** Null while the panel has given no server. */
    val currentDns: String?
        get() = dnsList.getOrNull(index)

    val dnsCount: Int
        get() = dnsList.size

    /** Replaces the list (blank entries dropped) and starts again at its first server. */
    fun setDnsList(list: List<String>) {
        dnsList = list.map { it.trim() }.filter { it.isNotEmpty() }
        index = 0
        save()
    }

    /** Moves to the next server, wrapping round; false when there is no other server to try. */
    fun fallback(): Boolean {
        if (dnsList.size < 2) return false
        index = (index + 1) % dnsList.size
        save()
        return true
    }

    fun clear() {
        dnsList = emptyList()
        index = 0
        prefs.edit().clear().apply()
    }

    private fun save() {
        prefs.edit().putString(KEY_LIST, dnsList.joinToString("\n")).putInt(KEY_INDEX, index).apply()
    }

    private companion object {
        const val PREFS = "DNS_MANAGER_PREFS"
        const val KEY_LIST = "DNS_LIST"
        const val KEY_INDEX = "DNS_INDEX"
    }
}
