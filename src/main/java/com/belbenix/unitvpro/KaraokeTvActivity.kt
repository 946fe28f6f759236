/*
 * Hosts a full-screen WebView that shows the page named by the launching intent and makes it
 * usable with a TV remote. After each page load, a script is evaluated that adds a focus highlight
 * and a window-level navigation function. D-pad and enter presses reaching the activity become
 * command words passed to that function, or to a plain scroll while it is undefined. Lifecycle
 * callbacks pause, resume and tear down the WebView.
 */
package com.belbenix.unitvpro

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class KaraokeTvActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the other methods either check isInitialized or catch the exception an
     * earlier access would throw.
     */
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fixed default page is used only when the intent has no URL extra; an empty string
        // extra is still loaded as given.
        val url = intent.getStringExtra("URL")
            ?: "https://songs.example/app/"

        webView = WebView(this)
        setContentView(webView)

        // Cookies are accepted, including third-party cookies for this WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            // JavaScript serves both the page itself and the navigation script evaluated into it.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets media start without a user gesture; the clicks on a remote come from evaluated
            // script, not touches.
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = false
            builtInZoomControls = false
            displayZoomControls = false
            // Compatibility mode loads some insecure subresources on a secure page instead of
            // blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            userAgentString =
                "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120 Safari/537.36 DemoTvApp"
        }

        webView.webChromeClient = WebChromeClient()

        // onPageFinished can run more than once per document; the script's installed flag keeps
        // the style and functions from being added twice, while a new document has a fresh window
        // and installs again.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                injectTvNavigation()
                // Focus is requested after every load so the WebView holds focus in the window.
                webView.requestFocus()
            }
        }

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        // Only ACTION_DOWN is acted on, so each press counts once; key-ups are left unconsumed.
        webView.setOnKeyListener { _, keyCode, event ->
            event.action == KeyEvent.ACTION_DOWN && handleDpad(keyCode)
        }

        webView.loadUrl(url)
    }

    // Installs a D-pad focus/scroll navigation layer into the loaded page.
    private fun injectTvNavigation() {
        if (!::webView.isInitialized) return

        // Re-running the script on a document already set up only resets the mode marker and
        // returns. Otherwise it adds a highlight style and keeps the focused index on window.
        // Candidates are recollected on every call from a fixed selector list, keeping displayed,
        // non-hidden elements wider than 25 and taller than 18 pixels. Indexes are clamped into
        // the list, so focusAt(-3) over five items focuses item 0. The nav function returns true
        // in every branch: 'ok' clicks the indexed element, and left and right dispatch a
        // synthetic arrow keydown, scroll, then step the index by one.
        val js = """
            (function(){
              window.__ipearTvLastMode = 'init';
              if(window.__ipearKaraokeInstalled) return;
              window.__ipearKaraokeInstalled = true;
              window.__ipearKaraokeIndex = -1;

              var style = document.createElement('style');
              style.innerHTML = '.ipear-tv-focus{outline:5px solid #26c6ff!important;outline-offset:3px!important;box-shadow:0 0 20px #26c6ff!important;transform:scale(1.03)!important;z-index:999999!important;}';
              document.head.appendChild(style);

              function visible(el){
                if(!el) return false;
                var r = el.getBoundingClientRect();
                var st = window.getComputedStyle(el);
                return r.width > 25 && r.height > 18 && st.display !== 'none' && st.visibility !== 'hidden';
              }

              function all(){
                var selector = [
                  'a[href]','button','input','select','textarea',
                  '[role="button"]','[tabindex]','[onclick]',
                  '.card','.song','.music','.musica','.karaoke','.item',
                  '.video','.track','.playlist','.chip','.category','li','article'
                ].join(',');
                return Array.prototype.slice.call(document.querySelectorAll(selector)).filter(visible);
              }

              function clean(list){ list.forEach(function(el){ el.classList.remove('ipear-tv-focus'); }); }

              function focusAt(i){
                var list = all();
                if(!list.length) {
                  window.scrollBy({top:360,left:0,behavior:'smooth'});
                  return false;
                }
                if(i < 0) i = 0;
                if(i >= list.length) i = list.length - 1;
                clean(list);
                window.__ipearKaraokeIndex = i;
                var el = list[i];
                try { el.setAttribute('tabindex','0'); el.focus({preventScroll:true}); } catch(e) { try{el.focus();}catch(e2){} }
                el.classList.add('ipear-tv-focus');
                try { el.scrollIntoView({block:'center', inline:'nearest', behavior:'smooth'}); } catch(e) { el.scrollIntoView(false); }
                return true;
              }

              function moveDirectional(dir){
                var list = all();
                if(!list.length) return false;
                if(window.__ipearKaraokeIndex < 0) return focusAt(0);
                var idx = Math.min(window.__ipearKaraokeIndex, list.length - 1);
                var cur = list[idx].getBoundingClientRect();
                var cx = cur.left + cur.width/2, cy = cur.top + cur.height/2;
                var best = -1, score = 1e15;
                list.forEach(function(el,i){
                  if(i === idx) return;
                  var r = el.getBoundingClientRect();
                  var x = r.left + r.width/2, y = r.top + r.height/2;
                  var dx = x - cx, dy = y - cy;
                  if(dir==='down' && dy <= 8) return;
                  if(dir==='up' && dy >= -8) return;
                  if(dir==='right' && dx <= 8) return;
                  if(dir==='left' && dx >= -8) return;
                  var primary = (dir==='down'||dir==='up') ? Math.abs(dy) : Math.abs(dx);
                  var secondary = (dir==='down'||dir==='up') ? Math.abs(dx) : Math.abs(dy);
                  var sc = primary*1000 + secondary;
                  if(sc < score){ score=sc; best=i; }
                });
                if(best >= 0) return focusAt(best);
                if(dir === 'down') { window.scrollBy({top:420,left:0,behavior:'smooth'}); setTimeout(function(){focusAt(Math.min(idx+1, all().length-1));}, 250); return true; }
                if(dir === 'up') { window.scrollBy({top:-420,left:0,behavior:'smooth'}); setTimeout(function(){focusAt(Math.max(idx-1, 0));}, 250); return true; }
                if(dir === 'right') return focusAt(Math.min(idx+1, list.length-1));
                if(dir === 'left') return focusAt(Math.max(idx-1, 0));
                return false;
              }

              function fireKey(keyName, codeNum) {
                try {
                  var ev = new KeyboardEvent('keydown', {key:keyName, code:keyName, keyCode:codeNum, which:codeNum, bubbles:true});
                  (document.activeElement || document.body).dispatchEvent(ev);
                  document.dispatchEvent(ev);
                  window.dispatchEvent(ev);
                } catch(e) {}
              }

              function scrollDirectional(key) {
                var active = document.activeElement;
                var nodes = Array.prototype.slice.call(document.querySelectorAll('*')).filter(function(el){
                  try {
                    var st = window.getComputedStyle(el);
                    if(st.display === 'none' || st.visibility === 'hidden') return false;
                    if(key === 'left' || key === 'right') return el.scrollWidth > el.clientWidth + 20;
                    return el.scrollHeight > el.clientHeight + 20;
                  } catch(e){ return false; }
                });
                if(active) {
                  var p = active;
                  while(p && p !== document.body) {
                    try {
                      if((key==='left'||key==='right') && p.scrollWidth > p.clientWidth + 20) { nodes.unshift(p); break; }
                      if((key==='up'||key==='down') && p.scrollHeight > p.clientHeight + 20) { nodes.unshift(p); break; }
                    } catch(e){}
                    p = p.parentElement;
                  }
                }
                var target = nodes[0] || document.scrollingElement || document.documentElement;
                var dx = key === 'right' ? 520 : (key === 'left' ? -520 : 0);
                var dy = key === 'down' ? 420 : (key === 'up' ? -420 : 0);
                try { target.scrollBy({left:dx, top:dy, behavior:'smooth'}); } catch(e) { target.scrollLeft += dx; target.scrollTop += dy; }
                if(dx !== 0) try { window.scrollBy({left:dx, top:0, behavior:'smooth'}); } catch(e) {}
                return true;
              }
              window.__ipearScrollDirectional = scrollDirectional;

              window.__ipearKaraokeNav = function(key){
                var list = all();
                if(!list.length) {
                  scrollDirectional(key);
                  return true;
                }
                if(window.__ipearKaraokeIndex < 0) return focusAt(0);
                var idx = window.__ipearKaraokeIndex;
                if(key==='ok') {
                  var el = list[idx] || document.activeElement;
                  try { el.click(); } catch(e) {}
                  return true;
                }

                var keyMap = {left:['ArrowLeft',37], up:['ArrowUp',38], right:['ArrowRight',39], down:['ArrowDown',40]};
                if(keyMap[key]) fireKey(keyMap[key][0], keyMap[key][1]);

                // TV Box: esquerda/direita precisa andar para item anterior/próximo,
                // porque muitos sites WebView não processam DPAD horizontal corretamente.
                if(key === 'right') {
                  scrollDirectional('right');
                  return focusAt(Math.min(idx + 1, list.length - 1));
                }
                if(key === 'left') {
                  scrollDirectional('left');
                  return focusAt(Math.max(idx - 1, 0));
                }

                var moved = moveDirectional(key);
                return moved || true;
              };

              setTimeout(function(){ focusAt(0); }, 600);
            })();
        """.trimIndent()

        // No result callback is given. Inside the script, up and down go through moveDirectional,
        // which skips candidates whose center lies within 8 pixels along the move axis and scores
        // the rest as axis distance times 1000 plus cross distance. An item 40 pixels down and 300
        // across scores 40300 and beats one 100 down and 30 across at 100030. With no candidate,
        // it scrolls 420 pixels and refocuses a neighbour after 250 ms. First focus is placed 600
        // ms after install.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Runs before the view tree sees the key, so D-pad and enter key-downs consumed here never
     * reach the WebView or its key listener; key-ups and other keys go to the superclass.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN &&
            ::webView.isInitialized &&
            handleDpad(event.keyCode)
        ) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleDpad(keyCode: Int): Boolean {
        // Any other key returns false from the whole method, leaving the event unhandled.
        val cmd = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "up"
            KeyEvent.KEYCODE_DPAD_DOWN -> "down"
            KeyEvent.KEYCODE_DPAD_LEFT -> "left"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> "ok"
            else -> return false
        }

        // Used while the navigation function is undefined, such as before the first page finishes.
        // Horizontal steps are 620 pixels against 420 vertical, and 'ok' has an empty fallback, so
        // enter does nothing then.
        val fallback = when (cmd) {
            "up" -> "window.scrollBy({top:-420,left:0,behavior:'smooth'});"
            "down" -> "window.scrollBy({top:420,left:0,behavior:'smooth'});"
            "left" -> "window.scrollBy({left:-620,top:0,behavior:'smooth'});"
            "right" -> "window.scrollBy({left:620,top:0,behavior:'smooth'});"
            else -> ""
        }

        // cmd is always one of five fixed words, so only those literals are interpolated. The
        // window check keeps the command from throwing on a page where the script never ran.
        webView.evaluateJavascript(
            "if(window.__ipearKaraokeNav){window.__ipearKaraokeNav('$cmd');}else{$fallback}",
            null
        )
        // The key counts as handled even though the script's result is never read.
        return true
    }

    /**
     * Back walks the page history first and leaves the activity only once there is none.
     */
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, and resumeTimers in
     * onResume undoes it. The catch also absorbs the exception from an unassigned field.
     */
    override fun onPause() {
        try {
            webView.onPause()
            webView.pauseTimers()
        } catch (_: Exception) {
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            webView.onResume()
            webView.resumeTimers()
            webView.requestFocus()
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        try {
            webView.stopLoading()
            // Loading a blank page after stopping replaces the current document, ending its
            // scripts and media before destroy releases the view.
            webView.loadUrl("about:blank")
            webView.destroy()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
