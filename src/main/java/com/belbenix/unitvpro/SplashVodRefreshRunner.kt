/*
 * Launches a background cache refresh with the Xtream credentials saved in preferences, but only
 * when neither a movies nor a series catalog exists.
 */
package com.belbenix.unitvpro

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Atualiza cache de filmes/séries em segundo plano.
 */
object SplashVodRefreshRunner {
    @Volatile
    private var sStarted = false

    @JvmStatic
    fun startIfNeeded(context: Context?) {
        context ?: return
        if (SplashCatalogHelper.hasMoviesCatalog()) return
        if (SplashCatalogHelper.hasSeriesCatalog()) return
        // The volatile flag stops a second call from starting another refresh while one runs. It
        // is reset when credentials are missing or after the refresh returns.
        if (sStarted) return
        sStarted = true

        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val dns = prefs.getString("DNS", "")?.trim()
        val user = prefs.getString("USER", "")?.trim()
        val pass = prefs.getString("PASS", "")?.trim()
        if (dns.isNullOrEmpty() || user.isNullOrEmpty() || pass.isNullOrEmpty()) {
            sStarted = false
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val app = UnitVApp.instance
            app.repository.refreshCacheSilently(dns, user, pass)
            sStarted = false
        }
    }
}
