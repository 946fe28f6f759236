package com.belbenix.unitvpro

/** IPTV credentials saved as a playable profile. */
data class SavedUserProfile(
    val id: String,
    val displayName: String,
    val dns: String,
    val user: String,
    val pass: String,
    /** Login mode of the account, e.g. "MAC". */
    val loginMode: String,
    /** Whether the profile was linked via the chatbot. */
    val fromChatbot: Boolean? = null
) {
    fun stableKey(): String = accountStableKey(dns, user, pass, loginMode)

    /** Display name cut at the separator (when it is not at the start) and trimmed. */
    fun displayNameForTile(): String {
        val sep = ""
        val i = displayName.indexOf(sep)
        return if (i > 0) displayName.substring(0, i).trim() else displayName.trim()
    }
}

/**
 * Key of one account: login mode, then DNS (without trailing slashes), user and password, as
 * [UnitvCachePaths.accountKey] joins them.
 */
fun accountStableKey(dns: String, user: String, pass: String, loginMode: String): String =
    loginMode.trim().uppercase() + "|" + UnitvCachePaths.accountKey(dns.trim().trimEnd('/'), user, pass)
