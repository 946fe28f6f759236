/*
 * Turns mac_check JSON text into a MacResponse, whether the root is an array, a flat object or an
 * object with credentials nested inside. parse picks a path by the kind of root. Object roots go
 * through parseRootObject, which gathers credentials from four sources into one LinkedHashMap
 * keyed by mergeKey: the root profiles array, a recursive scan, Gson's own lists and the flat root
 * fields. A later source replaces an earlier item with the same key, but the item keeps its first
 * position. Field lookups match keys case-insensitively and try candidate names in order; null
 * means no usable response.
 */
package com.belbenix.unitvpro

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Interpreta JSON de mac_check com formatos variados (arrays na raiz, objetos aninhados, listas, etc.).
 */
object MacCheckFlexibleParser {

    /**
     * Shared Gson instance for the direct MacResponse mappings used as fallbacks.
     */
    private val gson = Gson()

    /**
     * Property names that are never taken as a username when a nested object has a password but no
     * user field; the lowercased property key is checked against this set.
     */
    private val OBJECT_KEY_NOT_PROFILE_ID = setOf(
        "data", "result", "lista", "list", "lists", "items", "profiles", "mac", "user", "meta",
        "response", "error", "success", "status", "credentials", "accounts", "config", "info",
        "details", "payload", "body", "content", "children", "rows", "linhas", "perfis",
        "subscriptions", "user_info", "server_info", "message", "active",
        "mac_lists", "mac_accounts", "account", "device", "dispositivo", "panel", "chatbot", "",
        "header", "footer", "extra", "params", "query", "request", "response_data",
    )

    /**
     * Candidate username keys; stringField returns the first one holding a non-empty string or
     * number, so this order sets priority when an object has several.
     */
    private val USER_KEYS = arrayOf(
        "username", "user", "usuario", "login", "", "perfil", "account",
        "usuario_xtream", "nome_usuario", "", "member_id", "client_id",
        "profile_id", "profileid", "perfil_id", "codigo_usuario", "xtream_user",
        "xtream_username", "stream_user", "nome", "subscriber", "subscriber_id",
        "line_id", "lineid", "lista_id", "list_id",
    )

    /**
     * Candidate password keys, tried in order like USER_KEYS.
     */
    private val PASS_KEYS = arrayOf(
        "password", "pass", "senha", "", "token", "secret", "passcode", "access_code",
        "codigo", "pin", "key",
    )

    /**
     * Candidate server address keys, tried in order like USER_KEYS.
     */
    private val DNS_KEYS = arrayOf(
        "dns", "dns_assigned", "url", "server", "link", "host", "servidor", "dns_url",
        "base_url", "portal", "server_dns", "dns_address", "endpoint", "api_url",
        "m3u_url", "server_url",
    )

    /**
     * Returns null for blank input, for an object root with an "error" key, and when both the
     * structured path and the plain Gson mapping throw.
     */
    fun parse(json: String): MacResponse? {
        val trimmed = json.trim().removePrefix("")
        if (trimmed.isEmpty()) return null
        return try {
            val root = JsonParser.parseString(trimmed)
            when {
                root.isJsonArray -> parseRootArray(root.asJsonArray)
                root.isJsonObject -> {
                    val o = root.asJsonObject
                    // Any "error" key at the root rejects the whole response, even if credentials
                    // are also present.
                    if (o.has("error")) null else parseRootObject(o) ?: gson.fromJson(trimmed, MacResponse::class.java)
                }
                else -> gson.fromJson(trimmed, MacResponse::class.java)
            }
        } catch (_: Exception) {
            // Malformed JSON makes JsonParser throw, and Gson usually throws again on the same
            // text, giving null.
            try {
                gson.fromJson(trimmed, MacResponse::class.java)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Each object element goes through credentialFromObjectOrKeyed with an empty property key, so
     * only objects with both user and password fields count. Non-objects are skipped and
     * duplicates are not merged. For example, [1, {"user":"a"}] yields no items and returns null.
     */
    private fun parseRootArray(arr: JsonArray): MacResponse? {
        val items = mutableListOf<MacCredentialItem>()
        for (el in arr) {
            if (!el.isJsonObject) continue
            credentialFromObjectOrKeyed(el.asJsonObject, "")?.let { items.add(it) }
        }
        if (items.isEmpty()) return null
        return MacResponse(
            active = true,
            message = null,
            username = null,
            password = null,
            dns = null,
            lists = items,
        )
    }

    private fun parseRootObject(obj: JsonObject): MacResponse? {
        val scanned = linkedMapOf<String, MacCredentialItem>()
        // Root server address, used by the profiles rows that lack their own.
        val rootDnsEarly = stringField(obj, *DNS_KEYS)?.trim()?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() }

        // Profiles are read first so rows get the root fallback; collectCredentialsRecursive skips
        // the root profiles array to avoid reading it without that fallback.
        if (obj.has("profiles") && obj.get("profiles").isJsonArray) {
            ingestPhpProfilesArray(obj.get("profiles").asJsonArray, rootDnsEarly, scanned)
        }
        collectCredentialsRecursive(obj, 0, scanned)

        // Gson mapping can fail on mismatched field types; null here only means no base values.
        val base = try {
            gson.fromJson(obj, MacResponse::class.java)
        } catch (_: Exception) {
            null
        }
        // Gson-mapped list entries replace scanned items with the same key; entries without a
        // non-empty user and password get no key and are dropped.
        base?.lists?.forEach { item ->
            mergeKey(item)?.let { scanned[it] = item }
        }

        val flatUser = stringField(obj, *USER_KEYS)
        val flatPass = stringField(obj, *PASS_KEYS)
        val flatDns = stringField(obj, *DNS_KEYS)
        // Flat root credentials are added last, so they replace any earlier item with the same
        // key.
        if (flatUser != null && flatPass != null) {
            val fromBot = isChatbotMarked(obj)
            val autoFlag = intField01(obj, "is_auto", "isauto")
            val item = MacCredentialItem(
                username = flatUser,
                password = flatPass,
                dns = flatDns,
                fromChatbot = fromBot,
                isAuto = autoFlag,
            )
            mergeKey(item)?.let { scanned[it] = item }
        }

        val listsOut = scanned.values.toList().takeIf { it.isNotEmpty() }
        var active = extractActive(obj, hasCredentialLists = !listsOut.isNullOrEmpty())
        // Any found credential forces active to true, even when the JSON says "active": false.
        if (!listsOut.isNullOrEmpty()) active = true

        // Gson-mapped values take precedence over the case-insensitive flat lookups.
        val message = base?.message ?: stringField(obj, "message", "msg", "mensagem", "error")
        val username = base?.username ?: flatUser
        val password = base?.password ?: flatPass
        val dns = base?.dns ?: flatDns

        return MacResponse(
            active = active,
            message = message,
            username = username,
            password = password,
            dns = dns,
            lists = listsOut,
        )
    }

    /** Array `profiles`: usa o DNS da linha ou, na falta dele, o DNS da raiz da resposta. */
    private fun ingestPhpProfilesArray(
        arr: JsonArray,
        rootDnsFallback: String?,
        out: MutableMap<String, MacCredentialItem>,
    ) {
        val root = rootDnsFallback?.trim()?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() }
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            // Rows without a non-empty user or password are skipped.
            val u = stringField(o, *USER_KEYS)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val p = stringField(o, *PASS_KEYS)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val rowDns = stringField(o, *DNS_KEYS)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            val d = rowDns ?: root
            // Display label for the row; it stays null when none of these keys holds text.
            val lbl = stringField(o, "label", "display_name", "nome_exibicao", "titulo")
            val item = MacCredentialItem(
                username = u,
                password = p,
                dns = d,
                label = lbl,
                fromChatbot = isChatbotMarked(o),
                isAuto = intField01(o, "is_auto", "isauto"),
            )
            mergeKey(item)?.let { out[it] = item }
        }
    }

    /**
     * Walks nested objects, adding a credential for each array element or child object that yields
     * one. Calls deeper than 6 return immediately, which bounds recursion on deeply nested input.
     */
    private fun collectCredentialsRecursive(
        node: JsonObject,
        depth: Int,
        out: MutableMap<String, MacCredentialItem>,
    ) {
        if (depth > 6) return
        for ((key, value) in node.entrySet()) {
            if (value.isJsonArray) {
                // The root's profiles were read with their DNS fallback by ingestPhpProfilesArray.
                if (depth == 0 && key == "profiles") continue
                // Array elements are read with an empty property key, so only objects with
                // explicit user and password fields count. Elements are not descended into.
                for (el in value.asJsonArray) {
                    if (!el.isJsonObject) continue
                    credentialFromObjectOrKeyed(el.asJsonObject, "")?.let { item ->
                        mergeKey(item)?.let { out[it] = item }
                    }
                }
                continue
            }
            if (value.isJsonObject) {
                val child = value.asJsonObject
                // The property key is passed as the username fallback, so
                // {"abc123":{"password":"x"}} yields username "abc123".
                credentialFromObjectOrKeyed(child, key)?.let { item ->
                    mergeKey(item)?.let { out[it] = item }
                }
                collectCredentialsRecursive(child, depth + 1, out)
            }
        }
    }

    private fun mergeKey(item: MacCredentialItem): String? {
        val u = item.username?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val p = item.password?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val d = item.dns?.trim()?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() } ?: ""
        return "$d|$u|$p"
    }

    /** Indica se o item veio marcado como gerado pelo chatbot (flags ou campo de origem). */
    private fun isChatbotMarked(o: JsonObject): Boolean {
        // Flag keys are matched case-insensitively. A boolean true, a non-zero number or a
        // chatbot-like string marks the item; after that, source-like fields are checked with the
        // same text test.
        val lower = o.keySet().associate { it.lowercase() to it }
        for (k in listOf("from_chatbot", "is_chatbot", "gerado_chatbot", "by_chatbot")) {
            val real = lower[k] ?: continue
            val el = o.get(real) ?: continue
            if (!el.isJsonPrimitive) continue
            val p = el.asJsonPrimitive
            when {
                p.isBoolean -> if (p.asBoolean) return true
                p.isNumber -> if (p.asNumber.toInt() != 0) return true
                p.isString -> if (truthyChatbotSource(p.asString)) return true
            }
        }
        for (k in listOf("source", "origin", "fonte", "created_by", "tipo", "generated_by", "tipo_origem")) {
            val s = stringField(o, k) ?: continue
            if (truthyChatbotSource(s)) return true
        }
        return false
    }

    /**
     * Matches text containing "chatbot" in any case, e.g. "Auto-Chatbot" gives true.
     */
    private fun truthyChatbotSource(s: String): Boolean {
        val t = s.trim().lowercase()
        return t == "chatbot" || t == "" || t.contains("chatbot")
    }

    private fun credentialFromObjectOrKeyed(o: JsonObject, propertyKey: String): MacCredentialItem? {
        // A full user-and-password object wins. Otherwise a password is required, and the property
        // key can stand in for the missing username.
        credentialFromObject(o)?.let { return it }
        val pass = stringField(o, *PASS_KEYS) ?: return null
        val dns = stringField(o, *DNS_KEYS)
        val fromFields = stringField(o, *USER_KEYS)
        if (fromFields != null) {
            val lbl = stringField(o, "label", "display_name", "nome_exibicao", "titulo")
            return MacCredentialItem(
                username = fromFields,
                password = pass,
                dns = dns,
                label = lbl,
                fromChatbot = isChatbotMarked(o),
                isAuto = intField01(o, "is_auto", "isauto"),
            )
        }
        val pk = propertyKey.trim()
        if (pk.isEmpty()) return null
        val pkLower = pk.lowercase()
        if (pkLower in OBJECT_KEY_NOT_PROFILE_ID) return null
        // A key such as "AA:BB:CC:DD:EE:FF" is treated as a device address, not a profile id.
        if (looksLikeHardwareMac(pk)) return null
        return MacCredentialItem(
            username = pk,
            password = pass,
            dns = dns,
            fromChatbot = isChatbotMarked(o),
            isAuto = intField01(o, "is_auto", "isauto"),
        )
    }

    private fun credentialFromObject(o: JsonObject): MacCredentialItem? {
        val u = stringField(o, *USER_KEYS) ?: return null
        val p = stringField(o, *PASS_KEYS) ?: return null
        val d = stringField(o, *DNS_KEYS)
        val label = stringField(o, "label", "display_name", "nome_exibicao", "titulo")
        return MacCredentialItem(
            username = u,
            password = p,
            dns = d,
            label = label,
            fromChatbot = isChatbotMarked(o),
            isAuto = intField01(o, "is_auto", "isauto"),
        )
    }

    /**
     * Needs at least five colon-separated parts, each one or two hex digits. "a:b:c:d:e" matches;
     * "12:34" and "AA:BB:CC:DD:GG" do not.
     */
    private fun looksLikeHardwareMac(s: String): Boolean {
        val t = s.trim()
        if (!t.contains(':')) return false
        val parts = t.split(':')
        if (parts.size < 5) return false
        return parts.all { part ->
            part.length in 1..2 && part.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        }
    }

    /**
     * Numbers come back as-is, not clamped (5 gives 5). "1", "sim", "yes" and "true" give 1; other
     * strings are parsed as integers. A string on the first found key returns even when it parses
     * to null, so later keys are not tried.
     */
    private fun intField01(o: JsonObject, vararg keys: String): Int? {
        val lower = o.keySet().associate { it.lowercase() to it }
        for (k in keys) {
            val real = lower[k.lowercase()] ?: continue
            if (!o.has(real)) continue
            val e = o.get(real) ?: continue
            if (e.isJsonNull || !e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            when {
                p.isNumber -> return p.asInt
                p.isBoolean -> return if (p.asBoolean) 1 else 0
                p.isString -> {
                    val t = p.asString.trim().lowercase()
                    return when (t) {
                        "1", "sim", "yes", "true" -> 1
                        else -> p.asString.toIntOrNull()
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the trimmed text of the first key holding a non-empty string or number, e.g. 1234
     * gives "1234". Booleans, nulls, objects and blank strings are skipped so the next key is
     * tried.
     */
    private fun stringField(o: JsonObject, vararg keys: String): String? {
        val lower = o.keySet().associate { it.lowercase() to it }
        for (k in keys) {
            val real = lower[k.lowercase()] ?: continue
            if (!o.has(real)) continue
            val e = o.get(real) ?: continue
            if (e.isJsonNull || !e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            if (p.isBoolean) continue
            val s = when {
                p.isString -> p.asString.trim()
                p.isNumber -> p.asNumber.toString().trim()
                else -> continue
            }
            if (s.isNotEmpty()) return s
        }
        return null
    }

    private fun extractActive(obj: JsonObject, hasCredentialLists: Boolean): Boolean {
        // Without an "active" key, the object counts as active when credentials were found or the
        // flat root has both a user and a password.
        if (!obj.has("active")) {
            return when {
                hasCredentialLists -> true
                stringField(obj, *USER_KEYS) != null && stringField(obj, *PASS_KEYS) != null -> true
                else -> false
            }
        }
        val v = obj.get("active") ?: return false
        if (v.isJsonNull) return false
        // An object or array value defers to whether credentials were found.
        if (!v.isJsonPrimitive) return hasCredentialLists
        val p = v.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asInt != 0
            p.isString -> {
                // Only these lowercased words count as true; anything else, such as "no", gives
                // false.
                val s = p.asString.trim().lowercase()
                s == "true" || s == "1" || s == "yes" || s == "sim" || s == "ativo"
            }
            else -> false
        }
    }
}
