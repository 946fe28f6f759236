/*
 * Resolves host names for OkHttp by sending DNS-over-HTTPS JSON queries for IPv4 A records, and
 * keeps successful answers in an in-memory cache for each host. lookup reads the stored mode on
 * every call, so a change made through setMode applies to the next lookup without rebuilding the
 * client. Providers are tried in order until one returns addresses. resolveDoh turns each JSON
 * answer into InetAddress objects through ipv4Bytes. If every provider fails or returns nothing,
 * the system resolver answers instead.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import org.json.JSONObject

/**
 * Resolvedor de DNS que consulta provedores DNS-over-HTTPS (registros A),
 * com cache por host e retorno ao DNS do sistema quando nenhum provedor responde.
 *
 * Modos: "auto" (Cloudflare -> Google -> OpenDNS), "cloudflare", "google",
 * "opendns", ou "off" (usa o DNS padrão do sistema).
 */
class AntiBlockDns(private val context: Context) : Dns {

    /**
     * Holds the addresses together with the wall-clock time they were stored, which lookup
     * compares against ttlMs.
     */
    private data class CacheEntry(val addresses: List<InetAddress>, val timeMs: Long)

    /**
     * Uses a concurrent map because OkHttp may call lookup from several threads; entries are only
     * overwritten, never removed.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * An entry stored at time t is served until its age reaches 600000 ms; at exactly that age the
     * check fails and a new query is made.
     */
    private val ttlMs = 600_000L // 10 min

    override fun lookup(hostname: String): List<InetAddress> {
        val mode = currentMode(context)
        // "off" skips both the cache and DoH, so cached entries are neither read nor refreshed in
        // this mode.
        if (mode == MODE_OFF) return Dns.SYSTEM.lookup(hostname)

        val cached = cache[hostname]
        if (cached != null && System.currentTimeMillis() - cached.timeMs < ttlMs && cached.addresses.isNotEmpty()) {
            return cached.addresses
        }

        // "auto" and any unknown stored value fall to the else branch, which tries all three
        // providers in a fixed order.
        val providers = when (mode) {
            MODE_CLOUDFLARE -> listOf("cloudflare")
            MODE_GOOGLE -> listOf("google")
            MODE_OPENDNS -> listOf("opendns")
            else -> listOf("cloudflare", "google", "opendns")
        }
        // The first provider that returns at least one A record wins; in auto mode, a Cloudflare
        // timeout can take up to the connect and read timeouts before Google is tried.
        for (provider in providers) {
            val addresses = resolveDoh(hostname, provider)
            if (addresses.isNotEmpty()) {
                cache[hostname] = CacheEntry(addresses, System.currentTimeMillis())
                Log.d(TAG, "Resolvido por $provider: $hostname -> ${addresses.joinToString { it.hostAddress ?: "" }}")
                return addresses
            }
        }
        // The system result is not cached, and it may throw UnknownHostException, as OkHttp's Dns
        // contract allows.
        return Dns.SYSTEM.lookup(hostname)
    }

    /**
     * Any error, such as a network failure, an HTTP error status or malformed JSON, becomes an
     * empty list, which lookup treats as a signal to try the next provider.
     */
    private fun resolveDoh(hostname: String, provider: String): List<InetAddress> {
        return try {
            // Any provider name other than google or opendns maps to the Cloudflare endpoint.
            val endpoint = when (provider) {
                "google" -> "https://dns.google/resolve?name=$hostname&type=A"
                "opendns" -> "https://doh.opendns.com/dns-query?name=$hostname&type=A"
                else -> "https://cloudflare-dns.com/dns-query?name=$hostname&type=A"
            }
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/dns-json")
                setRequestProperty("User-Agent", "iPearUnitVFull/AntiBlockDns")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing Answer array, as in a reply with no records, yields an empty list.
            val answers = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
            val out = mutableListOf<InetAddress>()
            for (i in 0 until answers.length()) {
                val answer = answers.optJSONObject(i) ?: continue
                // Answer chains can include CNAME entries (type 5); only type 1 entries carry an
                // IPv4 address.
                if (answer.optInt("type") != 1) continue // 1 = registro A
                val ip = answer.optString("data")
                val bytes = ipv4Bytes(ip) ?: continue
                // getByAddress attaches the requested hostname to the address without performing
                // another lookup.
                out.add(InetAddress.getByAddress(hostname, bytes))
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "Falha DoH $provider para $hostname: ${e.message}")
            emptyList()
        }
    }

    private fun ipv4Bytes(ip: String): ByteArray? {
        val parts = ip.split(".")
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (i in 0..3) {
            val v = parts[i].toIntOrNull() ?: return null
            if (v !in 0..255) return null
            // Values from 128 to 255 become negative bytes (200 becomes -56), which keeps the same
            // bit pattern that InetAddress reads.
            bytes[i] = v.toByte()
        }
        return bytes
    }

    companion object {
        private const val TAG = "AntiBlockDns"
        private const val PREFS = "ANTIBLOCK_DNS_PREFS"
        private const val KEY_MODE = "dns_mode"

        const val MODE_AUTO = "auto"
        const val MODE_CLOUDFLARE = "cloudflare"
        const val MODE_GOOGLE = "google"
        const val MODE_OPENDNS = "opendns"
        const val MODE_OFF = "off"

        /**
         * A missing key and a null stored value both resolve to auto.
         */
        fun currentMode(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MODE, MODE_AUTO)
                ?: MODE_AUTO

        /**
         * Stores the string as given; apply updates the in-memory preferences at once, so the next
         * currentMode call already sees the new value.
         */
        fun setMode(context: Context, mode: String) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_MODE, mode).apply()

        /**
         * Any value that matches no known mode, including auto, gets the automatic label.
         */
        fun modeLabel(context: Context): String = when (currentMode(context)) {
            MODE_CLOUDFLARE -> "Cloudflare"
            MODE_GOOGLE -> "Google DNS"
            MODE_OPENDNS -> "OpenDNS"
            MODE_OFF -> "Desativado"
            else -> "Automático"
        }
    }
}
