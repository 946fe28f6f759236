/*
 * Hosts a full-screen WebView that runs an EmulatorJS game page built on the fly from intent
 * extras. onCreate reads the ROM URL, core and title, configures the WebView, and passes the
 * values through buildHtml. The resulting HTML is loaded against the EmulatorJS CDN base so the
 * page's loader script and data path resolve there. The lifecycle overrides pause, resume and tear
 * down that same WebView, and Back steps through its history before leaving the activity.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class EmulatorJsActivity : AppCompatActivity() {

    /**
     * Intent extra keys that callers use to pass the ROM URL, emulator core and display title.
     */
    companion object {
        const val EXTRA_ROM_URL = "ROM_URL"
        const val EXTRA_CORE = "CORE"
        const val EXTRA_TITLE = "TITLE"
    }

    private lateinit var webView: WebView

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing or blank extras fall back: the core to "snes" and the title to a fixed default
        // name, while a missing ROM URL becomes empty and is rejected below.
        val romUrl = intent.getStringExtra(EXTRA_ROM_URL).orEmpty()
        val core = intent.getStringExtra(EXTRA_CORE).orEmpty().ifBlank { "snes" }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "iPear Games" }

        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the emulator's audio start without a tap, since the page auto-starts the game
            // once loaded.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            userAgentString = "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36 iPearGames"
        }

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        // This runs after the WebView is already the content view, so an empty ROM URL closes the
        // activity without loading any page.
        if (romUrl.isBlank()) {
            finish()
            return
        }

        val html = buildHtml(
            title = title,
            romUrl = romUrl,
            core = core
        )

        // The base URL gives the inline page an origin on the CDN host, and the null last argument
        // leaves no history URL.
        webView.loadDataWithBaseURL(
            "https://cdn.emulatorjs.org/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    private fun buildHtml(
        title: String,
        romUrl: String,
        core: String
    ): String {
        // Escaped for use inside single-quoted JS strings and HTML text
        val safeTitle = title.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C")
        // The visible hint div gets an HTML-encoded copy of the title instead of the JS-escaped
        // one.
        val htmlTitle = TextUtils.htmlEncode(title)
        // The ROM URL is percent-encoded rather than backslash-escaped, so it still reads as a
        // URL; for example a'b.zip becomes a%27b.zip.
        val safeRom = romUrl.replace("'", "%27").replace("\\", "%5C").replace("<", "%3C")
        // The core only has its single quotes stripped before it goes into a JS string.
        val safeCore = core.replace("'", "")

        return """
            <!doctype html>
            <html>
            <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0">
                <style>
                    html, body { margin:0; padding:0; width:100%; height:100%; background:#000; overflow:hidden; }
                    #game { width:100%; height:100%; }
                    .hint { position:fixed; top:10px; left:10px; z-index:9999; color:white; font-family:Arial; background:rgba(0,0,0,.55); padding:8px 12px; border-radius:8px; }
                </style>
            </head>
            <body>
                <div class="hint">$htmlTitle</div>
                <div id="game"></div>
                <script>
                    window.EJS_player = '#game';
                    window.EJS_gameName = '$safeTitle';
                    window.EJS_gameUrl = '$safeRom';
                    window.EJS_core = '$safeCore';
                    window.EJS_pathtodata = 'https://cdn.emulatorjs.org/stable/data/';
                    window.EJS_startOnLoaded = true;
                </script>
                <script src="https://cdn.emulatorjs.org/stable/data/loader.js"></script>
            </body>
            </html>
        """.trimIndent()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView's own navigation history, and the activity handles Back
        // only when no history is left.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        // pauseTimers acts on all WebViews in the process, so it is paired with resumeTimers in
        // onResume; exceptions are swallowed so super.onPause still runs.
        try { webView.onPause(); webView.pauseTimers() } catch (_: Exception) {}
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested again so key and D-pad input reach the page after the activity
        // returns.
        try { webView.onResume(); webView.resumeTimers(); webView.requestFocus() } catch (_: Exception) {}
    }

    override fun onDestroy() {
        try {
            // The page is stopped and replaced with a blank one before destroy so the emulator
            // script and media unload; errors are ignored so super.onDestroy always runs.
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }
}
