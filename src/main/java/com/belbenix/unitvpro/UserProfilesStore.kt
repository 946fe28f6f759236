/*
 * Keeps a list of saved IPTV account profiles as one JSON string in private shared preferences,
 * along with the id of the active profile. Every change reads the whole list with getAll, edits it
 * in memory and writes it back with saveAll, so writes replace the stored list instead of merging
 * into it. Profiles are matched by accountStableKey, not by id, so one account keeps its id across
 * updates. MAC profiles can be synced against a panel's credential list or wiped on revocation,
 * and the chosen profile can be copied into the separate XTREAM_PREFS store.
 */
package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object UserProfilesStore {
    private const val PREFS = "user_profiles_v1"
    private const val KEY_JSON = "profiles_json"
    private const val KEY_ACTIVE = "active_profile_id"
    private val gson = Gson()

    fun getAll(context: Context): List<SavedUserProfile> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or unparseable JSON yields an empty list rather than an exception, so callers
        // never see a corrupt store.
        val json = prefs.getString(KEY_JSON, null) ?: return emptyList()
        val type = object : TypeToken<List<SavedUserProfile>>() {}.type
        return try {
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveAll(context: Context, list: List<SavedUserProfile>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, gson.toJson(list))
            .apply()
    }

    /**
     * Clears the local session cache, drops all MAC profiles and resets the active profile
     * and the Xtream prefs.
     */
    fun onMacRevokedByPanel(context: Context) {
        // A failure while clearing the session cache is ignored so the profile and prefs cleanup
        // below still runs.
        try {
            UnitVApp.instance.repository.clearLocalSessionCache(context.applicationContext)
        } catch (_: Exception) {
        }
        val all = getAll(context)
        // Only an exact "MAC" value is dropped here.
        val filtered = all.filter { it.loginMode != "MAC" }
        saveAll(context, filtered)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACTIVE).apply()
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Keeps only MAC profiles that match [items] (same DNS + user + pass) and adds or updates one per item.
     * Preserves saved profile [id] when the row matches; the item label wins when present,
     * otherwise the existing [SavedUserProfile.displayName] is kept.
     */
    fun syncMacProfilesWithCredentialItems(context: Context, items: List<MacCredentialItem>) {
        // An empty item list returns early, so an empty panel response never deletes the saved MAC
        // profiles.
        if (items.isEmpty()) return
        // A null dns, username or password throws NullPointerException here and aborts the whole
        // sync before anything is saved.
        val allowed = items.map { accountStableKey(it.dns!!.trimEnd(*charArrayOf()), it.username!!, it.password!!, "MAC") }.toSet()
        val existing = getAll(context).toMutableList()
        // Non-MAC profiles are never removed, and neither are MAC profiles whose key matches an
        // item.
        existing.removeAll { p ->
            p.loginMode == "MAC" &&
                accountStableKey(p.dns, p.user, p.pass, "MAC") !in allowed
        }
        // The active id is read before the list changes so that it can be checked against the
        // result afterwards.
        val activeId = getActiveId(context)
        for (item in items) {
            val dns = item.dns!!.trimEnd('/')
            val user = item.username!!.trim()
            val pass = item.password!!
            val key = accountStableKey(dns, user, pass, "MAC")
            val idx = existing.indexOfFirst { it.loginMode == "MAC" && accountStableKey(it.dns, it.user, it.pass, "MAC") == key }
            val stableId = if (idx >= 0) existing[idx].id else UUID.randomUUID().toString()
            // The label wins only if it is non-blank after trimming; for example a label of "  "
            // falls back to the existing name, and then to the user.
            val display = item.label?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (idx >= 0 && existing[idx].displayName.isNotBlank()) existing[idx].displayName else user
            // Once a profile is marked as chatbot-linked, it stays marked even if a later item is
            // not.
            val preserveChatbot = item.isChatbotOrigin() || (idx >= 0 && existing[idx].fromChatbot == true)
            val prof = SavedUserProfile(
                stableId,
                display,
                dns,
                user,
                pass,
                "MAC",
                fromChatbot = preserveChatbot
            )
            // Matching profiles are replaced in place, and new ones go to the front of the list.
            if (idx >= 0) existing[idx] = prof else existing.add(0, prof)
        }
        saveAll(context, existing)
        // If the active profile was removed by the sync, the active id is cleared so that it never
        // points at a missing profile.
        if (activeId != null && existing.any { it.id == activeId }) {
            setActiveId(context, activeId)
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACTIVE).apply()
        }
    }

    /** Converts (dns, user, pass) rows into credential items without labels and syncs them. */
    fun syncMacProfilesWithPanel(context: Context, rows: List<Triple<String, String, String>>) {
        if (rows.isEmpty()) return
        syncMacProfilesWithCredentialItems(
            context,
            rows.map { (dns, user, pass) -> MacCredentialItem(user, pass, dns.trimEnd(*charArrayOf()), null, null, null, null) }
        )
    }

    fun upsertAndSetActive(
        context: Context,
        dns: String,
        user: String,
        pass: String,
        loginMode: String
    ): SavedUserProfile {
        val dnsNorm = dns.trimEnd(*charArrayOf())
        val all = getAll(context).toMutableList()
        val newKey = accountStableKey(dnsNorm, user, pass, loginMode)
        // Because the key uppercases the login mode, "mac" and "MAC" count as the same account
        // here.
        val existing = all.find { accountStableKey(it.dns, it.user, it.pass, it.loginMode) == newKey }
        val id = existing?.id ?: UUID.randomUUID().toString()
        val display = existing?.displayName?.takeIf { it.isNotBlank() } ?: user
        val profile = SavedUserProfile(id, display, dnsNorm, user, pass, loginMode)
        // Every entry with the same key is removed before the new one is put first, so duplicates
        // collapse into one entry. The rebuilt profile leaves fromChatbot null.
        all.removeAll { accountStableKey(it.dns, it.user, it.pass, it.loginMode) == newKey }
        all.add(0, profile)
        saveAll(context, all)
        setActiveId(context, id)
        return profile
    }

    fun setActiveId(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE, id).apply()
    }

    fun getActiveId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, null)

    /** Writes the profile's credentials to the Xtream prefs and marks it as active. */
    fun applyProfileToXtreamPrefs(context: Context, p: SavedUserProfile) {
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
            .putString("DNS", p.dns)
            .putString("USER", p.user)
            .putString("PASS", p.pass)
            .putString("LOGIN_MODE", p.loginMode)
            .apply()
        setActiveId(context, p.id)
    }
}
