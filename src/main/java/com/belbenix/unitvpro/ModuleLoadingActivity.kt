/*
 * Shows a black loading screen, asks the hub API for its configuration, picks a URL for the
 * requested module and hands it to the matching screen, then closes itself. onCreate builds the
 * views in code and reads the module name. loadFromHub's callbacks choose the URL from the
 * response or from hard-coded fallbacks. openModule launches KaraokeTvActivity for "karaoke" and
 * EventsActivity for anything else.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ModuleLoadingActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODULE = "MODULE"
        /**
         * Used when the hub gives no usable URL; both already end in "/", so they need no
         * normalizing.
         */
        private const val FALLBACK_GAMES = "https://games.portal.example/retrogamesv2/"
        private const val FALLBACK_KARAOKE = "https://karaoke.portal.example/karaokeapp/"
    }

    /**
     * Set in onCreate before loadFromHub runs, because loadFromHub writes to it.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
        }
        status = TextView(this).apply {
            text = "Carregando..."
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 20f
            gravity = android.view.Gravity.CENTER
        }
        val spinner = ProgressBar(this)
        root.addView(status, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Size and margin are raw pixels, not dp, so the spinner looks smaller on denser screens.
        root.addView(spinner, FrameLayout.LayoutParams(70, 70, android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = 80
        })
        setContentView(root)

        // Lowercasing lets "Karaoke" match. A missing extra means "games", and any other name also
        // ends on the games fallback and EventsActivity.
        val module = intent.getStringExtra(EXTRA_MODULE)?.lowercase() ?: "games"
        loadFromHub(module)
    }

    private fun loadFromHub(module: String) {
        status.text = "Buscando configuração do Hub..."
        // The request runs asynchronously, and the status text stays on screen until one of the
        // two callbacks opens the module.
        UnitVApp.instance.networkManager.hubApi.getConfig("app01").enqueue(object : Callback<HubConfigResponse> {
            override fun onResponse(call: Call<HubConfigResponse>, response: Response<HubConfigResponse>) {
                // body() is null for an error response, which sends every lookup below to its
                // fallback.
                val cfg = response.body()
                // Games takes the first non-null of retroGames.baseUrl, retroGames.url and
                // games.url. A blank value is not skipped here, but normalizeUrl turns it into
                // FALLBACK_GAMES. Karaoke skips a blank URL directly.
                val url = when (module) {
                    "games" -> cfg?.modules?.retroGames?.baseUrl
                        ?: cfg?.modules?.retroGames?.url
                        ?: cfg?.modules?.games?.url
                        ?: FALLBACK_GAMES
                    "karaoke" -> cfg?.modules?.karaoke?.url?.takeIf { it.isNotBlank() } ?: FALLBACK_KARAOKE
                    else -> FALLBACK_GAMES
                }
                openModule(module, normalizeUrl(url))
            }

            override fun onFailure(call: Call<HubConfigResponse>, t: Throwable) {
                val url = if (module == "karaoke") FALLBACK_KARAOKE else FALLBACK_GAMES
                openModule(module, url)
            }
        })
    }

    private fun normalizeUrl(raw: String): String {
        val trimmed = raw.trim()
        // A blank URL falls back to the games portal.
        if (trimmed.isEmpty()) return FALLBACK_GAMES
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }

    private fun openModule(module: String, url: String) {
        val target = if (module == "karaoke") KaraokeTvActivity::class.java else EventsActivity::class.java
        val intent = Intent(this, target).apply {
            putExtra("URL", url)
        }
        startActivity(intent)
        // Finishing removes this loading screen, so Back from the module does not return to it.
        finish()
    }
}
