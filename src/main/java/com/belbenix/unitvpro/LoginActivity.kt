/*
 * Runs the sign-in screen, either with username and password or with the device MAC, and shows a
 * rotating movie banner and the support, news and events modals while the user waits. A login goes
 * from the button, from the saved-credential auto-login or from MAC polling into performLogin,
 * which calls repository.login and then starts a background thread for LoginSubscriptionGateHelper
 * with this activity and the attempt's dns, user and pass. The public methods further down are the
 * follow-up steps: save and preload, try the next DNS, open renewal, or reset the form.
 * isAuthenticating blocks overlapping attempts, triedDnsCount caps DNS retries, and isMacMode
 * picks the form and turns MAC polling on or off.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginActivity : AppCompatActivity() {

    private val TMDB_API_KEY = "YOUR_TMDB_API_KEY"
    private val repository = UnitVApp.instance.repository
    private val dnsManager = UnitVApp.instance.dnsManager

    /**
     * Counts performLogin calls in the current attempt sequence. Every entry point sets it to 0
     * before its first call, and tryNextDnsOrShowConnectionFail compares it with
     * dnsManager.dnsCount.
     */
    private var triedDnsCount = 0
    /**
     * Set while a login or MAC check is running. The login button and MAC polling do nothing while
     * it is set, and only resetLoginState clears it.
     */
    private var isAuthenticating = false
    private var isMacMode = false

    private lateinit var progress: ProgressBar
    private lateinit var tvLoadingInfo: TextView
    private lateinit var modalSynopsis: View
    private lateinit var tvModalTitle: TextView
    private lateinit var tvModalOverview: TextView
    private lateinit var modalGeneric: View
    private lateinit var tvGenericTitle: TextView
    private lateinit var ivGenericContent: ImageView
    private lateinit var tvGenericInfo: TextView
    private lateinit var modalWebView: View
    private lateinit var webViewEvents: WebView

    private lateinit var rvHighlights: RecyclerView
    /**
     * Filled only by a successful TMDB response. updateBanner and the banner click both return
     * early while it is empty.
     */
    private var movieList: List<TmdbMovie> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    private var currentMovieIndex = 0

    /**
     * Reposts itself every 8000 ms on handler. It is started once, from fetchTmdbMovies, and
     * onDestroy removes it with everything else queued on handler.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            updateBanner()
            handler.postDelayed(this, 8000)
        }
    }

    private val autoCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Polls the MAC status every 10000 ms but only checks while MAC mode is on and no login is
     * running. It keeps rescheduling itself until stopAutoCheck removes it.
     */
    private val autoCheckRunnable = object : Runnable {
        override fun run() {
            if (isMacMode && !isAuthenticating) {
                checkMacStatusSilently(getMacAddress())
            }
            autoCheckHandler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Views must be bound before setupListeners, because the listeners and updateUiMode read
        // the lateinit fields.
        initViews()
        setupListeners()
        LoginFocusHelper.setupLoginForm(this)
        applyDynamicTheme()
        LoginActivitySplashBridge.forceUserLoginIfNeeded(this)

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        val savedUser = prefs.getString("USER", "") ?: ""
        val savedPass = prefs.getString("PASS", "") ?: ""
        val savedDns = prefs.getString("DNS", "") ?: ""
        // The stored LOGIN_MODE picks the form. Any value other than "MAC", or no value at all,
        // means username mode.
        isMacMode = prefs.getString("LOGIN_MODE", "USER") == "MAC"
        updateUiMode(findViewById(R.id.layout_user_login), findViewById(R.id.layout_mac_login), findViewById(R.id.btn_switch_mode), findViewById(R.id.btn_login), findViewById(R.id.et_mac))

        fetchTmdbMovies()
        fetchPanelConfig()

        findViewById<EditText>(R.id.et_user).setText(savedUser)
        findViewById<EditText>(R.id.et_password).setText(savedPass)

        // Auto-login needs all three saved values to be non-empty and the splash bridge not to
        // veto it. The one-second delay is posted on handler, so onDestroy cancels it if the
        // screen closes first.
        if (savedUser.isNotEmpty() && savedPass.isNotEmpty() && savedDns.isNotEmpty() && !LoginActivitySplashBridge.skipSavedAutoLogin(this)) {
            handler.postDelayed({ 
                triedDnsCount = 0
                performLogin(savedDns, savedUser, savedPass) 
            }, 1000)
        }
    }

    private fun initViews() {
        progress = findViewById(R.id.login_progress)
        rvHighlights = findViewById(R.id.rv_highlights_login)
        rvHighlights.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        modalSynopsis = findViewById(R.id.modal_synopsis_login)
        tvModalTitle = findViewById(R.id.tv_modal_title_login)
        tvModalOverview = findViewById(R.id.tv_modal_overview_login)
        
        modalGeneric = findViewById(R.id.modal_generic_login)
        tvGenericTitle = findViewById(R.id.tv_generic_title_login)
        ivGenericContent = findViewById(R.id.iv_generic_content_login)
        tvGenericInfo = findViewById(R.id.tv_generic_info_login)

        modalWebView = findViewById(R.id.modal_webview_events)
        webViewEvents = findViewById(R.id.wv_events_login)
        
        val settings = webViewEvents.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        
        // Called via reflection; failures on platforms without these setters are ignored
        try {
            // getMethod throws when the setter does not exist, and the empty catch below swallows
            // that.
            val allowFile = settings.javaClass.getMethod("setAllowFileAccessFromFileURLs", Boolean::class.javaPrimitiveType)
            allowFile.invoke(settings, false)
            val allowUniversal = settings.javaClass.getMethod("setAllowUniversalAccessFromFileURLs", Boolean::class.javaPrimitiveType)
            allowUniversal.invoke(settings, false)
        } catch (e: Exception) { }

        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.blockNetworkImage = false
        settings.blockNetworkLoads = false
        settings.loadsImagesAutomatically = true
        
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webViewEvents, true)
        }

        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
        
        // An empty WebViewClient makes the WebView load the links it follows itself, so they do
        // not open in an outside browser.
        webViewEvents.webViewClient = object : android.webkit.WebViewClient() {}

        webViewEvents.webChromeClient = WebChromeClient()
        webViewEvents.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)

        tvLoadingInfo = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 0)
        }
        (progress.parent as LinearLayout).addView(tvLoadingInfo)
    }

    private fun setupListeners() {
        findViewById<Button>(R.id.btn_close_modal_login).setOnClickListener { modalSynopsis.visibility = View.GONE }
        findViewById<Button>(R.id.btn_close_generic_login).setOnClickListener { modalGeneric.visibility = View.GONE }
        findViewById<Button>(R.id.btn_close_webview_events).setOnClickListener { 
            // Loading about:blank before hiding stops the events page from running on while it is
            // not visible.
            webViewEvents.loadUrl("about:blank")
            modalWebView.visibility = View.GONE 
        }

        // Flips the mode, redraws the form and persists the choice, so the next onCreate opens in
        // the same mode.
        findViewById<Button>(R.id.btn_switch_mode).setOnClickListener {
            isMacMode = !isMacMode
            updateUiMode(findViewById(R.id.layout_user_login), findViewById(R.id.layout_mac_login), findViewById(R.id.btn_switch_mode), findViewById(R.id.btn_login), findViewById(R.id.et_mac))
            getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).edit().putString("LOGIN_MODE", if (isMacMode) "MAC" else "USER").apply()
        }

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            if (isAuthenticating) return@setOnClickListener
            triedDnsCount = 0
            if (isMacMode) {
                performMacLogin(getMacAddress())
            } else {
                val user = findViewById<EditText>(R.id.et_user).text.toString().trim()
                val pass = findViewById<EditText>(R.id.et_password).text.toString().trim()
                // With no current DNS, the press only asks the panel for its config and ends. The
                // user has to press again once fetchPanelConfig has filled the DNS list.
                val dns = dnsManager.currentDns ?: run { fetchPanelConfig(); return@setOnClickListener }
                if (user.isEmpty() || pass.isEmpty()) return@setOnClickListener
                performLogin(dns, user, pass)
            }
        }

        // The banner index has already advanced past the movie on screen
        findViewById<View>(R.id.card_banner_login).setOnClickListener {
            // Example: with 20 movies and currentMovieIndex at 5, the banner shows movie 4, and (5
            // + 19) % 20 = 4.
            if (movieList.isNotEmpty()) showMovieSynopsis(movieList[(currentMovieIndex + movieList.size - 1) % movieList.size])
        }

        findViewById<View>(R.id.btn_free_trial).setOnClickListener { FreeTrialPendingHelper.startWithPendingCheck(this) }
        findViewById<View>(R.id.card_support_login).setOnClickListener { showSupportModal() }
        findViewById<View>(R.id.card_news_login).setOnClickListener { showNewsModal() }
        findViewById<View>(R.id.card_events_login).setOnClickListener {
            val url = DataHolder.eventsUrl
            if (!url.isNullOrEmpty()) {
                webViewEvents.loadUrl(url)
                modalWebView.visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_close_webview_events).requestFocus()
            } else {
                Toast.makeText(this, "Programação de eventos indisponível", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showSupportModal() {
        val number = DataHolder.supportWhatsapp
        if (number.isNullOrEmpty()) {
            Toast.makeText(this, "Suporte indisponível no momento", Toast.LENGTH_SHORT).show()
            return
        }
        tvGenericTitle.text = "Suporte WhatsApp"
        tvGenericInfo.text = "Escaneie o QR Code ou clique abaixo para falar com o suporte"
        
        // The QR image and the click both point at the same wa.me link built from the panel's
        // support number.
        val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=250x250&data=https://wa.me/$number"
        Glide.with(this).load(qrUrl).into(ivGenericContent)
        
        // The click listener is replaced each time the support modal opens. It stays on the shared
        // image view when the news modal reuses that view later.
        ivGenericContent.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number"))
            startActivity(intent)
        }
        
        modalGeneric.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_close_generic_login).requestFocus()
    }

    private fun showNewsModal() {
        val newsUrl = DataHolder.newsBannerUrl
        if (newsUrl.isNullOrEmpty()) {
            Toast.makeText(this, "Nenhuma novidade no momento", Toast.LENGTH_SHORT).show()
            return
        }
        tvGenericTitle.text = "Novidades e Promoções"
        tvGenericInfo.text = ""
        Glide.with(this).load(newsUrl).transition(DrawableTransitionOptions.withCrossFade()).into(ivGenericContent)
        modalGeneric.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_close_generic_login).requestFocus()
    }

    private fun showMovieSynopsis(movie: TmdbMovie) {
        tvModalTitle.text = movie.title
        tvModalOverview.text = movie.overview
        modalSynopsis.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_close_modal_login).requestFocus()
    }

    /**
     * Both modes set every affected view, so the method can be called on any toggle without
     * knowing the previous state.
     */
    private fun updateUiMode(userLayout: View, macLayout: View, switchBtn: Button, loginBtn: Button, etMac: EditText) {
        if (isMacMode) {
            userLayout.visibility = View.GONE
            macLayout.visibility = View.VISIBLE
            switchBtn.text = "Acessar via Usuário"
            loginBtn.text = "Solicitar Acesso"
            // The MAC field only shows the device address, and every MAC request reads
            // getMacAddress again rather than this field.
            etMac.setText(getMacAddress())
            startAutoCheck()
            // Contact, recharge-code and link access for this MAC; its views sit in layout_mac_login
            LoginAuthUiHelper.attach(this)
            macLayout.visibility = View.VISIBLE
        } else {
            userLayout.visibility = View.VISIBLE
            macLayout.visibility = View.GONE
            switchBtn.text = "Acessar via MAC"
            loginBtn.text = "Entrar"
            stopAutoCheck()
            setupListeners() // takes btn_login back from the contact helper
        }
    }

    /**
     * Clears any pending poll before scheduling a new one, so repeated calls never stack two
     * polling loops. The first poll comes 5000 ms later.
     */
    private fun startAutoCheck() {
        autoCheckHandler.removeCallbacks(autoCheckRunnable)
        autoCheckHandler.postDelayed(autoCheckRunnable, 5000)
    }

    private fun stopAutoCheck() {
        autoCheckHandler.removeCallbacks(autoCheckRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Polling resumes only in MAC mode, mirroring onPause, which always stops it.
        if (isMacMode) startAutoCheck()
    }

    override fun onPause() {
        super.onPause()
        stopAutoCheck()
    }

    private fun checkMacStatusSilently(mac: String) {
        // Checks again for a running login when the reply arrives, because a manual attempt may
        // have started during the request.
        repository.checkMac(mac) { data ->
            if (data?.active == true && !isAuthenticating) {
                // A non-blank DNS from the MAC reply wins. Otherwise the manager's current server
                // is used, and with neither no login starts.
                val dns = if (!data.dns.isNullOrBlank()) data.dns!! else dnsManager.currentDns
                if (dns != null && data.username != null && data.password != null) {
                    // Polling stops before logging in, so a later poll cannot start a second login
                    // with the same credentials.
                    stopAutoCheck()
                    triedDnsCount = 0
                    performLogin(dns, data.username!!, data.password!!)
                }
            }
        }
    }

    private fun fetchPanelConfig() {
        // A null config leaves DataHolder and the theme untouched.
        repository.getPanelConfig { config ->
            config?.let {
                // Empty strings are stored as null, so applyDynamicTheme falls back to the bundled
                // images.
                DataHolder.appLogoUrl = it.app_logo.takeIf { s -> !s.isNullOrEmpty() }
                DataHolder.appBackgroundUrl = it.app_background.takeIf { s -> !s.isNullOrEmpty() }
                DataHolder.supportWhatsapp = it.support_whatsapp
                DataHolder.eventsUrl = it.events_url
                DataHolder.newsBannerUrl = it.news_banner_url
                // The panel's server list (DNS Global) gives the DNS the login button reads
                if (dnsManager.currentDns == null) it.dns?.let { list -> dnsManager.setDnsList(list) }
                applyDynamicTheme()
            }
        }
    }

    private fun applyDynamicTheme() {
        // Wrapped in runOnUiThread because the method is also called from the repository callback
        // in fetchPanelConfig.
        runOnUiThread {
            val ivBg = findViewById<ImageView>(R.id.login_bg)
            val ivLogo = findViewById<ImageView>(R.id.login_logo)
            // A missing background URL restores the bundled drawable rather than leaving whatever
            // image was there before.
            DataHolder.appBackgroundUrl?.takeIf { it.isNotEmpty() }?.let { Glide.with(this).load(it).centerCrop().into(ivBg) } ?: ivBg.setImageResource(R.drawable.bg_main)
            DataHolder.appLogoUrl?.takeIf { it.isNotEmpty() }?.let { Glide.with(this).load(it).into(ivLogo) } ?: ivLogo.setImageResource(R.drawable.uni_logo)
        }
    }

    private fun performMacLogin(mac: String) {
        isAuthenticating = true
        progress.visibility = View.VISIBLE
        tvLoadingInfo.text = "Verificando MAC..."
        // All three outcomes end in either performLogin or resetLoginState, so isAuthenticating
        // never stays set after the reply.
        repository.checkMac(mac) { data ->
            if (data?.active == true) {
                val dns = if (!data.dns.isNullOrBlank()) data.dns!! else dnsManager.currentDns
                if (dns != null && data.username != null && data.password != null) {
                    performLogin(dns, data.username!!, data.password!!)
                } else {
                    // The MAC is active but the panel has not given it credentials or a usable DNS
                    // yet.
                    resetLoginState("MAC registrado! Aguarde ativação no painel.")
                }
            } else {
                // Uses the server's message when there is one, and otherwise a default text.
                resetLoginState(data?.message ?: "MAC solicitado com sucesso.")
            }
        }
    }

    private fun performLogin(dns: String, user: String, pass: String) {
        // The flag and the counter are updated on the calling thread, while the view changes go
        // through runOnUiThread so the method can be called from callbacks.
        isAuthenticating = true
        triedDnsCount++
        runOnUiThread { 
            progress.visibility = View.VISIBLE
            tvLoadingInfo.text = "Conectando: $dns..."
            findViewById<LinearLayout>(R.id.layout_user_login).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_mac_login).visibility = View.GONE
            findViewById<Button>(R.id.btn_switch_mode).visibility = View.GONE
        }
        
        repository.login(dns, user, pass) { loginData ->
            // Active goes on, another status opens renewal, none tries the next DNS; the panel's
            // subscription and device check runs first in every case
            val status = loginData?.userInfo?.status
            // Example: status "Active" gives 0, "Expired" or any other non-empty text gives 1, and
            // a null loginData, userInfo or status gives 3.
            val gateMode = if (status == "Active") 0 else if (!status.isNullOrEmpty()) 1 else 3
            val mac = getMacAddress()
            // The gate runs on a plain thread with this activity, so the methods it reaches have
            // to switch to the UI thread themselves.
            Thread { LoginSubscriptionGateHelper.runBackground(this, dns, user, pass, mac, gateMode) }.start()
        }
    }

    /**
     * Saves the credentials before preloading, so a later launch can auto-login even if the
     * preload is interrupted.
     */
    fun continueAfterSubscriptionOk(dns: String, user: String, pass: String) {
        saveCredentials(dns, user, pass)
        preloadEverything(dns, user, pass)
    }

    fun tryNextDnsOrShowConnectionFail(user: String, pass: String) {
        // Try the next DNS until every server has been attempted
        if (triedDnsCount < dnsManager.dnsCount && dnsManager.fallback()) {
            val nextDns = dnsManager.currentDns
            if (nextDns != null) {
                performLogin(nextDns, user, pass)
                return
            }
        }
        resetLoginState("Falha na conexão com todos os servidores.")
    }

    fun showConnectionFailAfterSubscriptionCheck() {
        resetLoginState("Falha na conexão com todos os servidores.")
    }

    fun openRenewalExpiredNative(dns: String, user: String, pass: String) {
        SplashMacGateHelper.openRenewalScreen(this, dns, user, pass)
    }

    fun startPostLoginPanelSliderSync(dns: String, user: String, pass: String) {
        PanelBootstrapSync.startEarly(this)
        LoginActivitySplashBridge.continuePreloadAfterAuth(this, dns, user, pass)
    }

    private fun switchFromMacToUserMode() {
        isMacMode = false
        updateUiMode(findViewById(R.id.layout_user_login), findViewById(R.id.layout_mac_login), findViewById(R.id.btn_switch_mode), findViewById(R.id.btn_login), findViewById(R.id.et_mac))
    }

    /**
     * Brings back the form that matches the current mode and the switch button that performLogin
     * hid.
     */
    private fun resetLoginState(message: String) {
        isAuthenticating = false
        runOnUiThread { 
            progress.visibility = View.GONE
            tvLoadingInfo.text = ""
            findViewById<LinearLayout>(R.id.layout_user_login).visibility = if (isMacMode) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_mac_login).visibility = if (isMacMode) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.btn_switch_mode).visibility = View.VISIBLE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show() 
        }
    }

    private fun fetchTmdbMovies() {
        val retrofit = Retrofit.Builder().baseUrl("https://api.themoviedb.org/3/").addConverterFactory(GsonConverterFactory.create()).build()
        // A new Retrofit instance is built on every call. A failed request, an unsuccessful
        // response or an empty result list leaves the banner and the highlights row untouched.
        retrofit.create(TmdbApiService::class.java).getNowPlaying(TMDB_API_KEY).enqueue(object : Callback<TmdbResponse> {
            override fun onResponse(call: Call<TmdbResponse>, response: Response<TmdbResponse>) {
                if (response.isSuccessful) {
                    movieList = response.body()?.results ?: emptyList()
                    if (movieList.isNotEmpty()) {
                        // Posting starts the banner loop at once, and from then on it repeats
                        // every 8 seconds.
                        handler.post(bannerRunnable)
                        rvHighlights.adapter = HighlightsAdapter(movieList) { showMovieSynopsis(it) }
                    }
                }
            }
            override fun onFailure(call: Call<TmdbResponse>, t: Throwable) { }
        })
    }

    private fun updateBanner() {
        if (movieList.isEmpty()) return
        // The modulo keeps the ever-growing index inside the list, for example index 23 with 20
        // movies shows movie 3.
        val movie = movieList[currentMovieIndex % movieList.size]
        val bannerImg = findViewById<ImageView>(R.id.banner_tmdb)
        val titleTxt = findViewById<TextView>(R.id.tv_movie_title)
        val overviewTxt = findViewById<TextView>(R.id.tv_movie_overview_banner)
        titleTxt.text = movie.title
        overviewTxt.text = movie.overview
        Glide.with(this).load("https://image.tmdb.org/t/p/w1280${movie.backdrop_path}").transition(DrawableTransitionOptions.withCrossFade()).centerCrop().into(bannerImg)
        // The index moves on after the movie is shown, which is why the banner click subtracts
        // one.
        currentMovieIndex++
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes both the banner loop and any pending auto-login posted on handler.
        handler.removeCallbacksAndMessages(null)
        stopAutoCheck()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The auth helper gets the back press first, and then the open modals close in order. A
        // WebView with history goes back one page before the events modal closes.
        if (LoginAuthUiHelper.handleBackPress(this)) return
        if (modalSynopsis.visibility == View.VISIBLE) modalSynopsis.visibility = View.GONE
        else if (modalGeneric.visibility == View.VISIBLE) modalGeneric.visibility = View.GONE
        else if (modalWebView.visibility == View.VISIBLE) {
            if (webViewEvents.canGoBack()) webViewEvents.goBack()
            else {
                webViewEvents.loadUrl("about:blank")
                modalWebView.visibility = View.GONE
            }
        }
        else super.onBackPressed()
    }

    /**
     * Inner, so each poster click can call back into the activity through onClick, which leads to
     * showMovieSynopsis.
     */
    inner class HighlightsAdapter(private val movies: List<TmdbMovie>, private val onClick: (TmdbMovie) -> Unit) : RecyclerView.Adapter<HighlightsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_movie_poster_login, parent, false))
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = movies[position]
            Glide.with(holder.itemView.context).load("https://image.tmdb.org/t/p/w500${movie.poster_path}").centerCrop().into(holder.ivPoster)
            holder.itemView.setOnClickListener { onClick(movie) }
        }
        override fun getItemCount() = movies.size
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) { val ivPoster: ImageView = v.findViewById(R.id.iv_poster_item) }
    }

    private fun getMacAddress(): String = MainActivity.getMacAddress(this)
    private fun preloadEverything(dns: String, user: String, pass: String) {
        lifecycleScope.launch {
            // Each progress report updates the counter text, for example 3/12. Once completed
            // reaches total, it flags the data as loaded, opens MainActivity and finishes this
            // screen.
            repository.preloadAllDataSequentially(dns, user, pass) { completed: Int, total: Int ->
                runOnUiThread {
                    tvLoadingInfo.text = "Sincronizando... ($completed/$total)"
                    if (completed >= total) {
                        DataHolder.dataLoaded = true
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }
    private fun saveCredentials(dns: String, user: String, pass: String) {
        // The DNS saved here is the one the successful attempt used, which may be a fallback
        // server. onCreate reads these keys for the next auto-login.
        getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).edit().apply { putString("DNS", dns); putString("USER", user); putString("PASS", pass); putString("LOGIN_MODE", if (isMacMode) "MAC" else "USER"); apply() }
    }
}
