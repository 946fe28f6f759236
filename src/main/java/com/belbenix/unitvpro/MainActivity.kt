/*
 * Runs the Home screen of a live TV and on-demand client: it reads the saved server address and
 * login from shared preferences, or sends the user to login when any of the three is empty.
 * Channel data flows from DataHolder or the repository into the categories and allChannels lists,
 * then through updateChannelList into a ChannelAdapter, whose picks reach playChannel; playChannel
 * builds an ordered list of stream URLs that the preview player works through on each playback
 * error. The movies, series, kids, anime and explore grids are refilled from DataHolder each time
 * their tab is shown, and activeTabId records which one is open. A single main-thread handler
 * drives the banner rotation, clock, speed meter and delayed loading overlay, and onDestroy clears
 * all of it. initUI must run before anything touches the late-bound views, and the preview player
 * exists only after showTvLayout, so playChannel does nothing before that.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * One activity hosts every Home tab; helper objects reach it through its public members and
 * through the registrations made in onCreate.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Stream id of the channel that last got OK in the channel list, with -1 before any pick; the
     * list's click callback compares against it to spot a double OK.
     */
    private var lastChannelOkStreamId: Int = -1
    /**
     * Wall-clock time in ms of that last OK; it only means something together with
     * lastChannelOkStreamId.
     */
    private var lastChannelOkAt: Long = 0L

    /**
     * Read when the activity object is constructed, so UnitVApp.instance must already be set by
     * then.
     */
    private val repository: DataRepository = UnitVApp.instance.repository

    private lateinit var tvLayout: ConstraintLayout
    private lateinit var playerLoading: View
    private lateinit var tvLoadingSpeed: TextView
    private lateinit var notificationBadge: View
    private lateinit var playerView: PlayerView
    private lateinit var categoryContainer: LinearLayout
    private lateinit var mainGrid: LinearLayout
    private lateinit var moviesGrid: View
    private lateinit var seriesGrid: View
    private lateinit var animeGrid: View
    private lateinit var kidsGrid: View
    
    private var player: ExoPlayer? = null
    
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvCategories: RecyclerView
    private lateinit var tvSelectedCategory: TextView
    private lateinit var tvChannelNameEPG: TextView
    private lateinit var ivBanner: ImageView
    private lateinit var tvBannerTitle: TextView
    private var lastPlayedChannel: LiveStream? = null
    private lateinit var ivCinema1: ImageView
    private lateinit var tvCinema1Title: TextView
    private lateinit var ivCinema2: ImageView
    private lateinit var tvCinema2Title: TextView
    private lateinit var bannerDots: LinearLayout

    /**
     * Server address, user and password from XTREAM_PREFS; they stay empty until onCreate reads
     * them and are passed to every repository call and URL builder.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""
    
    /**
     * Entries "-1" (favourites) and "0" (all channels) are always put first, ahead of the server's
     * live categories; CategoryAdapter is handed this same list object.
     */
    private var categories = mutableListOf<Category>()
    private var allChannels = mutableListOf<LiveStream>()
    /**
     * "-1" shows favourites, "0" shows all channels, and any other value is a server category id;
     * it is reapplied after a catalogue refresh and checked when a favourite is toggled.
     */
    private var currentCategoryId: String = "0"
    /**
     * The channel list last shown, before grouping; playChannel and openTvPlayer look for a
     * channel's variants in it and fall back to allChannels when it is empty.
     */
    private var currentChannelSource: List<LiveStream> = emptyList()
    /**
     * Bound to the main looper, so every posted runnable (banner, clock, speed, tab overlay) runs
     * on the UI thread; onDestroy removes them all at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each in-place tab click sets this before showing its layout; onResume reads it so only the
     * live tab restarts playback, and refreshPanelSliderBanners reads it to pick a banner.
     */
    private var activeTabId: Int = R.id.tab_live

    /**
     * Up to four non-adult movies picked by fetchMoviesDesignContent; the rotation runnable
     * indexes into it.
     */
    private var bannerMovies: List<VodStream> = emptyList()
    private var bannerIndex = 0
    /**
     * Every 5000 ms it advances one step and wraps, so with four movies the index goes 3 to 0. It
     * reposts itself even when the list is empty, so it keeps ticking until a removeCallbacks call
     * or onDestroy.
     */
    private val bannerRotationRunnable = object : Runnable {
        override fun run() {
            if (bannerMovies.isNotEmpty()) {
                bannerIndex = (bannerIndex + 1) % bannerMovies.size
                updateBannerView(bannerMovies[bannerIndex], bannerIndex)
            }
            handler.postDelayed(this, 5000)
        }
    }

    /** Helpers read the open tab through this (the field itself is private). */
    fun getActiveTabId(): Int = activeTabId

    /**
     * Up to four series from the banner category, filled in fetchSeriesDesignContent.
     */
    private var seriesBannerItems: List<SeriesStream> = emptyList()
    private var seriesBannerIndex = 0
    /** Next series on the series banner; MainBannerRotationHelper posts it again while the series tab is open. */
    private val seriesBannerRotationRunnable = Runnable {
        if (seriesBannerItems.isNotEmpty()) {
            // Wraps the same way as the movie banner: with three items, index 2 goes to 0.
            seriesBannerIndex = (seriesBannerIndex + 1) % seriesBannerItems.size
            showSeriesBanner(seriesBannerItems[seriesBannerIndex])
        }
    }

    /** True while triggerFullCatalogRefresh fetches the catalogue (ContentRefreshCoordinator waits on it). */
    @Volatile
    private var catalogRefreshInProgress = false

    /** Shows the tab loading overlay; scheduleTabLoading posts it, cancelTabLoadingSchedule drops it. */
    private var tabLoadingRunnable: Runnable? = null

    /**
     * Position in livePreviewCandidates of the URL now loaded into the preview player.
     */
    private var livePreviewIndex = 0
    /**
     * Ordered stream URLs for the current preview channel; playChannel refills it and the player's
     * error listener walks it from front to back.
     */
    private var livePreviewCandidates: List<String> = emptyList()

    private lateinit var ivKidsMain: ImageView
    private lateinit var tvKidsMainTitle: TextView
    private lateinit var ivKidsSmall2: ImageView
    private lateinit var tvKidsSmall2Title: TextView
    private lateinit var ivKidsSmall3: ImageView
    private lateinit var tvKidsSmall3Title: TextView
    private lateinit var ivKidsSmall4: ImageView
    private lateinit var tvKidsSmall4Title: TextView
    private lateinit var ivKidsSmall5: ImageView
    private lateinit var tvKidsSmall5Title: TextView
    private lateinit var ivKidsRect1: ImageView
    private lateinit var tvKidsRect1Title: TextView
    private lateinit var ivKidsRect2: ImageView
    private lateinit var tvKidsRect2Title: TextView
    private lateinit var ivSeriesBanner: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var tvSeriesGloboplayTitle: TextView
    private lateinit var ivAnime1: ImageView
    private lateinit var tvAnime1Title: TextView
    private lateinit var ivAnime2: ImageView
    private lateinit var tvAnime2Title: TextView
    private lateinit var ivAnime3: ImageView
    private lateinit var tvAnime3Title: TextView
    private lateinit var ivAnime4: ImageView
    private lateinit var tvAnime4Title: TextView
    private lateinit var ivAnime5: ImageView
    private lateinit var tvAnime5Title: TextView

    /**
     * The view setup runs before the credentials check, so the login path still inflates and binds
     * the whole Home layout before leaving.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on while this window is visible, for unattended playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // setContentView must come before initUI, whose findViewById calls need the inflated
        // layout.
        setContentView(R.layout.activity_main)

        initUI()
        applyBranding()

        // The same preferences file that logout wipes, so an empty value here after logout sends
        // the user back to login.
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        // All three values must be non-empty; any empty one goes to the login branch.
        if (dns.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()) {
            // The live and VOD refresh helpers find the Home through the stream gate.
            IptvStreamGate.registerMainActivity(this)
            // showTvLayout builds the preview player, and it must run before usePreloadedData or
            // the live-stream callback call playChannel, which returns early without a player.
            showTvLayout()
            // activeTabId already starts at the live tab, so only the highlight is set here.
            selectTab(findViewById(R.id.tab_live))
            
            // Data already loaded elsewhere is used directly; otherwise categories and channels
            // are requested from the repository.
            if (DataHolder.isDataLoaded()) {
                usePreloadedData()
            } else {
                loadCategoriesAndChannels()
            }
            startClockUpdates()
            startSpeedUpdates()
            setupCategoryClickListeners()
            setupTopBarListeners()
            checkNotifications()
            CastHomeIntegration.wireMainActivity(this)
            // The panel's banners and highlights are applied once the bootstrap sync is done.
            PanelBootstrapSync.registerMainListener(this)
        } else {
            // Without credentials the login screen opens and finish removes this activity, so Back
            // from login cannot return to an empty Home.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only pauses the preview; the player stays built so onResume can continue it.
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        CastGlobalHelper.onMainResume(this)
        // Other tabs keep the preview silent when the activity comes back.
        if (activeTabId == R.id.tab_live) {
            player?.playWhenReady = true
        }
    }

    /**
     * Wires the top-bar icons; search gets its own key handling so a remote OK opens it.
     */
    private fun setupTopBarListeners() {
        findViewById<View>(R.id.iv_search).apply {
            // Making the icon focusable and clickable lets the D-pad land on it and performClick
            // fire its click listener.
            isFocusable = true
            isClickable = true
            setOnClickListener { startActivity(Intent(this@MainActivity, SearchActivity::class.java)) }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                            performClick()
                            true
                        }
                        else -> false
                    }
                } else false
            }
        }
        findViewById<View>(R.id.iv_history).setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }
        // Opens the global message dialog or, when there is none, a toast.
        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        // The reload button and the D-pad order of the top bar.
        MainHomeFocusHelper.wireTopBarNavigation(this)
    }

    /** The remote's keys go to the Home's router first (BACK chain, D-pad, OK on a tab). */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        LiveTabFocusHelper.interceptMainDispatchKey(this, event) || super.dispatchKeyEvent(event)

    override fun onBackPressed() {
        // Back closes the Novidades showcase or the expanded preview first, else asks before exiting.
        if (!LiveTabFocusHelper.tryHandleBackChain(this)) super.onBackPressed()
    }

    /**
     * The badge is shown only when DataHolder holds a non-blank global message; this runs once,
     * from onCreate.
     */
    private fun checkNotifications() {
        val hasMessage = !DataHolder.globalMessage.isNullOrBlank()
        notificationBadge.visibility = if (hasMessage) View.VISIBLE else View.GONE
    }

    private fun showGlobalMessage() {
        val message = DataHolder.globalMessage
        // A blank or missing message also hides the badge, so it cannot stay lit after the message
        // is gone.
        if (message.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            notificationBadge.visibility = View.GONE
            return
        }

        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)

        // A full-screen translucent theme, so the inflated layout draws its own frame over the
        // Home.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(
            this,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
        ).setView(view).create()

        view.findViewById<TextView>(R.id.tv_dialog_message).text = message
        val closeBtn = view.findViewById<Button>(R.id.btn_dialog_close)
        closeBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Focus is requested after show, once the dialog's views are attached, so the remote's OK
        // lands on close.
        closeBtn.requestFocus()
    }

    /**
     * Shows the user name and a device id from getMacAddress, with logout and close buttons;
     * logout starts focused.
     */
    private fun showProfileDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(view).create()
        
        view.findViewById<TextView>(R.id.tv_profile_user).text = user
        view.findViewById<TextView>(R.id.tv_profile_mac).text = getMacAddress(this)
        
        val logoutBtn = view.findViewById<Button>(R.id.btn_logout)
        // The dialog is dismissed before logout finishes this activity.
        logoutBtn.setOnClickListener {
            dialog.dismiss()
            logout()
        }
        
        val closeBtn = view.findViewById<Button>(R.id.btn_close_profile)
        closeBtn.setOnClickListener { dialog.dismiss() }
        
        dialog.show()
        logoutBtn.requestFocus()
    }

    /**
     * Wipes the session and returns to login. The order matters: the caches and stores keyed to
     * the account are cleared while XTREAM_PREFS still holds the credentials, and only then is the
     * preferences file cleared.
     */
    private fun logout() {
        // Reset repository and DNS manager on logout
        UnitVApp.instance.repository.clearLocalSessionCache(this)
        UnitVApp.instance.dnsManager.clear()
        
        FavoriteManager.clearAll(this)
        HistoryManager.clearAllSessionData(this)
        // The account's EPG store and XMLTV file, while its credentials are still in the prefs
        UnitvLocalCacheClear.onSessionCleared(this)
        
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // apply writes asynchronously; the in-memory preferences are already empty when the login
        // screen reads them.
        prefs.edit().clear().apply()
        
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so login becomes the only activity
        // and Back cannot reach any Home screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * Returns a colon-separated hex id: the hardware address of wlan0 or eth0 (names compared
         * case-insensitively) when one is readable and is not the fixed placeholder; else one
         * built from ANDROID_ID; else the placeholder itself.
         */
        fun getMacAddress(context: Context): String {
            try {
                // Any exception while listing interfaces is swallowed by the empty catch, and the
                // code moves on to the ANDROID_ID path.
                val all = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                for (nif in all) {
                    if (nif.name.equals("wlan0", ignoreCase = true) || nif.name.equals("eth0", ignoreCase = true)) {
                        // An interface with no readable hardware address is skipped and the loop
                        // tries the next one.
                        val macBytes = nif.hardwareAddress ?: continue
                        val res1 = StringBuilder()
                        for (b in macBytes) {
                            // Each byte becomes two uppercase hex digits and a colon; a negative
                            // byte prints as its unsigned value, so bytes 0x0A and 0xFF give
                            // "0A:FF:" before the trailing colon is dropped.
                            res1.append(String.format("%02X:", b))
                        }
                        if (res1.isNotEmpty()) {
                            res1.deleteCharAt(res1.length - 1)
                        }
                        val mac = res1.toString().uppercase()
                        // The placeholder is rejected here so the ANDROID_ID path gets a turn.
                        if (mac != "02:00:00:00:00:00" && mac.isNotEmpty()) return mac
                    }
                }
            } catch (e: Exception) { }

            return try {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (!androidId.isNullOrEmpty()) {
                    // Non-hex characters are stripped, the rest is padded with '0' to at least 12
                    // characters and the last 12 are kept; for example "abc" becomes
                    // "abc000000000", shown as "AB:C0:00:00:00:00", and "0123456789abcdef" gives
                    // "45:67:89:AB:CD:EF".
                    val hex = androidId.replace(Regex("[^A-Fa-f0-9]"), "").padEnd(12, '0').takeLast(12)
                    hex.uppercase().chunked(2).joinToString(":")
                } else {
                    "02:00:00:00:00:00"
                }
            } catch (e: Exception) {
                "02:00:00:00:00:00"
            }
        }
    }

    /**
     * Both views are looked up as nullable, so a layout without them just skips that part; a panel
     * URL loads through Glide, otherwise a bundled drawable is used.
     */
    private fun applyBranding() {
        val ivBg = findViewById<ImageView?>(R.id.main_bg)
        val ivLogo = findViewById<ImageView?>(R.id.iv_logo_top)
        
        val bgUrl = DataHolder.appBackgroundUrl
        if (!bgUrl.isNullOrEmpty() && ivBg != null) {
            ivBg.visibility = View.VISIBLE
            Glide.with(this).load(bgUrl).centerCrop().into(ivBg)
        } else if (ivBg != null) {
            // The background is made visible in both branches, so a layout that hides it by
            // default still shows one.
            ivBg.visibility = View.VISIBLE
            ivBg.setImageResource(R.drawable.bg_main)
        }

        val logoUrl = DataHolder.appLogoUrl
        if (!logoUrl.isNullOrEmpty() && ivLogo != null) {
            Glide.with(this).load(logoUrl).into(ivLogo)
        } else if (ivLogo != null) {
            ivLogo.setImageResource(R.drawable.uni_logo)
        }
    }

    /**
     * Binds every late-bound view and click listener; reading any of those fields before this runs
     * throws UninitializedPropertyAccessException.
     */
    private fun initUI() {
        categoryContainer = findViewById(R.id.category_container)
        mainGrid = findViewById(R.id.main_grid)
        moviesGrid = findViewById(R.id.movies_grid)
        seriesGrid = findViewById(R.id.series_grid)
        animeGrid = findViewById(R.id.anime_grid)
        kidsGrid = findViewById(R.id.kids_grid)
        tvLayout = findViewById(R.id.tv_layout)
        playerLoading = findViewById(R.id.player_loading)
        tvLoadingSpeed = findViewById(R.id.tv_loading_speed)
        notificationBadge = findViewById(R.id.notification_badge)
        playerView = findViewById(R.id.player_view)
        rvChannels = findViewById(R.id.rv_channels)
        rvCategories = findViewById(R.id.rv_categories)
        tvSelectedCategory = findViewById(R.id.tv_selected_category)
        tvChannelNameEPG = findViewById(R.id.tv_channel_name)
        ivBanner = findViewById(R.id.iv_banner)
        tvBannerTitle = findViewById(R.id.tv_banner_title)
        ivCinema1 = findViewById(R.id.iv_cinema1)
        tvCinema1Title = findViewById(R.id.tv_cinema1_title)
        ivCinema2 = findViewById(R.id.iv_cinema2)
        tvCinema2Title = findViewById(R.id.tv_cinema2_title)
        bannerDots = findViewById(R.id.banner_dots)

        findViewById<View>(R.id.btn_genre).setOnClickListener {
            val intent = Intent(this, MovieCategoryActivity::class.java)
            // Category id "0" tells the category screen to open without a preselected category.
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_2026).setOnClickListener {
            // Takes the first VOD category whose name contains either keyword, ignoring case; with
            // no match it falls back to id "0" and a default title.
            val cat = DataHolder.vodCategories.find { it.getCategoryName().contains("2026", true) || it.getCategoryName().contains("Lançamentos", true) }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.getCategoryId() ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.getCategoryName() ?: "Lançamentos")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_cinema).setOnClickListener {
            val cat = DataHolder.vodCategories.find { it.getCategoryName().contains("Cinema", true) }
            val intent = Intent(this, MovieCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.getCategoryId() ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.getCategoryName() ?: "Cinema")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_all).setOnClickListener {
            // The adult category is looked up and opened only after the PIN dialog succeeds;
            // cancel does nothing.
            showParentalLockDialog {
                val cat = DataHolder.vodCategories.find { isAdultCategory(it.getCategoryName()) }
                val intent = Intent(this, MovieCategoryActivity::class.java)
                intent.putExtra("CATEGORY_ID", cat?.getCategoryId() ?: "0")
                intent.putExtra("CATEGORY_NAME", cat?.getCategoryName() ?: "Adultos")
                startActivity(intent)
            }
        }

        ivKidsMain = findViewById(R.id.iv_kids_main)
        tvKidsMainTitle = findViewById(R.id.tv_kids_main_title)
        ivKidsSmall2 = findViewById(R.id.iv_kids_small2)
        tvKidsSmall2Title = findViewById(R.id.tv_kids_small2_title)
        ivKidsSmall3 = findViewById(R.id.iv_kids_small3)
        tvKidsSmall3Title = findViewById(R.id.tv_kids_small3_title)
        ivKidsSmall4 = findViewById(R.id.iv_kids_small4)
        tvKidsSmall4Title = findViewById(R.id.tv_kids_small4_title)
        ivKidsSmall5 = findViewById(R.id.iv_kids_small5)
        tvKidsSmall5Title = findViewById(R.id.tv_kids_small5_title)
        ivKidsRect1 = findViewById(R.id.iv_kids_rect1)
        tvKidsRect1Title = findViewById(R.id.tv_kids_rect1_title)
        ivKidsRect2 = findViewById(R.id.iv_kids_rect2)
        tvKidsRect2Title = findViewById(R.id.tv_kids_rect2_title)
        // The kids card opens its own category screen, while the kids posters are wired in
        // fetchKidsDesignContent.
        findViewById<View>(R.id.card_kids_category).setOnClickListener {
            startActivity(Intent(this, KidsCategoryActivity::class.java))
        }

        ivSeriesBanner = findViewById(R.id.iv_series_banner)
        tvSeriesBannerTitle = findViewById(R.id.tv_series_banner_title)
        ivSeriesNovelas = findViewById(R.id.iv_series_novelas)
        tvSeriesNovelasTitle = findViewById(R.id.tv_series_novelas_title)
        ivSeriesGloboplay = findViewById(R.id.iv_series_globoplay)
        tvSeriesGloboplayTitle = findViewById(R.id.tv_series_globoplay_title)

        findViewById<View>(R.id.btn_series_genre).setOnClickListener {
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_national).setOnClickListener {
            // The series shortcut buttons use the same first-keyword-match pattern over
            // DataHolder's series categories, with id "0" and a default title when none matches.
            val cat = DataHolder.seriesCategories.find { it.getCategoryName().contains("Novela", true) }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.getCategoryId() ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.getCategoryName() ?: "Novelas")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_air).setOnClickListener {
            val cat = DataHolder.seriesCategories.find { it.getCategoryName().contains("Netflix", true) }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.getCategoryId() ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.getCategoryName() ?: "Netflix")
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_series_top).setOnClickListener {
            val cat = DataHolder.seriesCategories.find { it.getCategoryName().contains("Dorama", true) || it.getCategoryName().contains("Coreano", true) }
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", cat?.getCategoryId() ?: "0")
            intent.putExtra("CATEGORY_NAME", cat?.getCategoryName() ?: "Doramas")
            startActivity(intent)
        }

        ivAnime1 = findViewById(R.id.iv_anime1)
        tvAnime1Title = findViewById(R.id.tv_anime1_title)
        ivAnime2 = findViewById(R.id.iv_anime2)
        tvAnime2Title = findViewById(R.id.tv_anime2_title)
        ivAnime3 = findViewById(R.id.iv_anime3)
        tvAnime3Title = findViewById(R.id.tv_anime3_title)
        ivAnime4 = findViewById(R.id.iv_anime4)
        tvAnime4Title = findViewById(R.id.tv_anime4_title)
        ivAnime5 = findViewById(R.id.iv_anime5)
        tvAnime5Title = findViewById(R.id.tv_anime5_title)
        
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.isFocusable = true
        // Child rows get focus first; the list itself takes focus only when no row can.
        rvChannels.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        
        rvChannels.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        false
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        rvCategories.layoutManager = LinearLayoutManager(this)
        playerLoading.visibility = View.GONE

        findViewById<View>(R.id.btn_select_category).apply {
            setOnClickListener {
                // The button toggles the picker by checking whether the category list is on screen
                // now.
                if (rvCategories.visibility == View.VISIBLE) {
                    setCategoryPickerOpen(false)
                } else {
                    setCategoryPickerOpen(true)
                }
            }
        }
        // Clicking the preview opens the full-screen player for the last previewed channel;
        // nothing happens before a channel has played.
        findViewById<View>(R.id.player_container).setOnClickListener {
            val next = lastPlayedChannel
            if (next != null) {
                openTvPlayer(next)
            }
        }
        findViewById<View>(R.id.player_container).isFocusable = true
        findViewById<View>(R.id.player_container).isClickable = true
    }

    /**
     * A name counts as adult when it contains any keyword, ignoring case; for example "Canais
     * Adultos HD" matches, while a name with none of the keywords does not.
     */
    private fun isAdultCategory(name: String): Boolean {
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        return adultKeywords.any { name.contains(it, true) }
    }

    /**
     * Shows either the category list or the channel list, never both.
     */
    private fun setCategoryPickerOpen(open: Boolean) {
        val playerContainer = findViewById<View>(R.id.player_container)
        if (open) {
            rvCategories.visibility = View.VISIBLE
            rvChannels.visibility = View.GONE
            // The preview box stops taking focus while the picker is open, so the D-pad stays in
            // the category list.
            playerContainer.isFocusable = false
            // Posted so the rows are laid out first; before layout
            // findViewHolderForAdapterPosition returns null and no focus moves.
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        } else {
            rvCategories.visibility = View.GONE
            rvChannels.visibility = View.VISIBLE
            playerContainer.isFocusable = true
            rvChannels.post { rvChannels.requestFocus() }
        }
    }

    /**
     * Fills the live tab from DataHolder and picks a first category to show and a channel to
     * autoplay.
     */
    private fun usePreloadedData() {
        categories.clear()
        categories.add(Category("-1", "Favoritos ⭐"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(DataHolder.liveCategories)
        
        bindCategoryRecyclerAdapter()

        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)
        
        // The start category is the first non-adult category whose name contains the keyword; its
        // first channel starts playing.
        val nonAdultCategories = categories.filter { !isAdultCategory(it.getCategoryName()) }
        val globoCategory = nonAdultCategories.find { it.getCategoryName().contains("Globo", true) }
        if (globoCategory != null) {
            tvSelectedCategory.text = globoCategory.getCategoryName()
            updateChannelList(globoCategory.getCategoryId())
            allChannels.firstOrNull { it.getCategoryId() == globoCategory.getCategoryId() }?.let {
                playChannel(it)
            }
        } else {
            // With no such category, all channels are listed and the first channel whose category
            // is not adult plays.
            tvSelectedCategory.text = "Todos os Canais"
            updateChannelList("0")
            allChannels.firstOrNull { 
                // A channel whose category id matches no category gets an empty name, which no
                // adult keyword matches, so it can be picked.
                val catName = categories.find { c -> c.getCategoryId() == it.getCategoryId() }?.getCategoryName() ?: ""
                !isAdultCategory(catName)
            }?.let { playChannel(it) }
        }
    }

    /** The category list: a pick shows that category's channels, behind the PIN for an adult one. */
    private fun bindCategoryRecyclerAdapter() {
        rvCategories.adapter = CategoryAdapter(categories) { category -> onCategoryPicked(category) }
    }

    private fun onCategoryPicked(category: Category) {
        // For an adult category the label, picker close and list change all run inside the PIN
        // success callback, so a cancel leaves the current list unchanged.
        if (isAdultCategory(category.getCategoryName())) {
            showParentalLockDialog {
                tvSelectedCategory.text = category.getCategoryName()
                setCategoryPickerOpen(false)
                updateChannelList(category.getCategoryId())
            }
        } else {
            tvSelectedCategory.text = category.getCategoryName()
            setCategoryPickerOpen(false)
            updateChannelList(category.getCategoryId())
        }
    }

    /** Opens a category as a pick in the list does (MainLastCategoryHelper restores the last one). */
    private fun selectCategoryForHome(categoryId: String) {
        categories.find { it.getCategoryId() == categoryId }?.let { onCategoryPicked(it) }
    }

    /** Shows the live lists DataHolder holds now, keeping the category on screen. */
    private fun applyRefreshedCatalogToUi() {
        // Rebuilds the lists the same way as usePreloadedData but without autoplay; if the shown
        // category no longer exists, its filter yields an empty list.
        categories.clear()
        categories.add(Category("-1", "Favoritos ⭐"))
        categories.add(Category("0", "Todos os Canais"))
        categories.addAll(DataHolder.liveCategories)
        bindCategoryRecyclerAdapter()
        allChannels.clear()
        allChannels.addAll(DataHolder.liveStreams)
        updateChannelList(currentCategoryId)
    }

    /** Fetches the whole catalogue again (the reload button), then shows the new live lists. */
    private fun triggerFullCatalogRefresh() {
        // A second tap while a refresh runs returns here; the flag is volatile because the IO
        // coroutine writes it and the main thread reads it.
        if (catalogRefreshInProgress) return
        catalogRefreshInProgress = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.refreshCacheSilently(dns, user, pass)
            } finally {
                catalogRefreshInProgress = false
                runOnUiThread { if (!isFinishing) applyRefreshedCatalogToUi() }
            }
        }
    }

    /** Refills the banners of the open tab once the panel's slider artwork is in. */
    private fun refreshPanelSliderBanners() {
        // The live, anime, explore and games tabs have no panel banner and are left alone.
        when (activeTabId) {
            R.id.tab_movies -> PanelMainBannerHelper.refreshMoviesBannerOnTabShow(this)
            R.id.tab_series -> PanelMainBannerHelper.refreshSeriesBannerOnTabShow(this)
            R.id.tab_kids_container -> PanelMainBannerHelper.refreshKidsBannerOnTabShow(this)
        }
    }

    /** Frees the live preview's player; showTvLayout builds a new one. */
    fun releaseLivePreviewPlayer() {
        // Release before dropping the reference and detaching the view; playChannel returns early
        // while player is null, and showTvLayout builds a new one.
        player?.release()
        player = null
        playerView.player = null
    }

    private fun scheduleTabLoading(message: String) {
        // Only one overlay runnable can be pending; a new request cancels the old one first.
        cancelTabLoadingSchedule()
        val show = Runnable {
            findViewById<TextView>(R.id.tv_tab_loading_message).text = message
            findViewById<View>(R.id.tab_loading_overlay).visibility = View.VISIBLE
        }
        tabLoadingRunnable = show
        // A tab that loads within this delay never shows the overlay.
        handler.postDelayed(show, 300)
    }

    private fun cancelTabLoadingSchedule() {
        tabLoadingRunnable?.let { handler.removeCallbacks(it) }
        tabLoadingRunnable = null
    }

    /**
     * Cancels a pending overlay as well as hiding a shown one, so a fast load never flashes it.
     */
    private fun hideTabLoading() {
        cancelTabLoadingSchedule()
        findViewById<View>(R.id.tab_loading_overlay).visibility = View.GONE
    }

    /** The Home's games section, which GamesTabHelper fills. */
    fun showGamesLayout() {
        // The preview is paused and the movie banner stopped when the games section replaces the
        // other grids.
        hideAllGrids()
        findViewById<View>(R.id.games_grid).visibility = View.VISIBLE
        player?.playWhenReady = false
        handler.removeCallbacks(bannerRotationRunnable)
        // The bind calls run only when ensureCacheOrFetch returns true.
        if (GamesTabHelper.ensureCacheOrFetch(this)) {
            GamesTabHelper.bindFromCacheQuiet(this)
            GamesTabHelper.onBindFinished(this)
        }
    }

    /**
     * Every show*Layout method calls this first, so exactly one section is visible after it.
     */
    private fun hideAllGrids() {
        mainGrid.visibility = View.GONE
        moviesGrid.visibility = View.GONE
        seriesGrid.visibility = View.GONE
        animeGrid.visibility = View.GONE
        kidsGrid.visibility = View.GONE
        tvLayout.visibility = View.GONE
        findViewById<View>(R.id.games_grid).visibility = View.GONE
    }

    private fun showTvLayout() {
        hideAllGrids()
        tvLayout.visibility = View.VISIBLE

        // The player is built once and reused; its media source factory uses the network manager's
        // streaming OkHttp client, so every stream request goes through that client.
        if (player == null) {
            val networkManager = UnitVApp.instance.networkManager
            val okHttpClient = networkManager.getStreamingOkHttpClient()
            val streamingDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(streamingDataSourceFactory)
            player = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()
            playerView.player = player
            player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // The spinner follows buffering; READY and ENDED hide it, and other states
                        // leave it as it is.
                        Player.STATE_BUFFERING -> playerLoading.visibility = View.VISIBLE
                        Player.STATE_READY, Player.STATE_ENDED -> playerLoading.visibility = View.GONE
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // After an error the spinner stays up while the next URL loads, and is hidden
                    // only when no URL is left.
                    playerLoading.visibility = View.VISIBLE
                    if (!tryNextLivePreviewCandidate()) {
                        playerLoading.visibility = View.GONE
                    }
                }
            })
        }
        player?.playWhenReady = true
        // Returning to the live tab restarts the last channel from its first URL.
        lastPlayedChannel?.let { playChannel(it) }
        handler.removeCallbacks(bannerRotationRunnable)
        // Focus goes to the channel list so the D-pad works at once.
        rvChannels.requestFocus()
    }

    private fun showGridLayout() {
        hideAllGrids()
        mainGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        handler.removeCallbacks(bannerRotationRunnable)
        // The explore grid's first card takes focus; its content is filled by
        // fetchExploreSpecialContent after this.
        findViewById<View>(R.id.card1).requestFocus()
    }

    private fun showMoviesLayout() {
        hideAllGrids()
        moviesGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        // The grid's content is rebuilt from DataHolder on every visit; the null-safe focus call
        // allows a layout without that card.
        fetchMoviesDesignContent()
        findViewById<View>(R.id.card_banner)?.requestFocus()
    }

    private fun showKidsLayout() {
        hideAllGrids()
        kidsGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        fetchKidsDesignContent()
        findViewById<View>(R.id.card_kids_main)?.requestFocus()
    }

    private fun showSeriesLayout() {
        hideAllGrids()
        seriesGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        fetchSeriesDesignContent()
        findViewById<View>(R.id.card_series_banner)?.requestFocus()
    }

    private fun showAnimeLayout() {
        hideAllGrids()
        animeGrid.visibility = View.VISIBLE
        player?.playWhenReady = false
        fetchAnimeDesignContent()
        findViewById<View>(R.id.card_anime1)?.requestFocus()
    }

    /**
     * Does nothing until DataHolder has data. Movies from adult categories are dropped first, then
     * the banner takes up to four from the category named with "2026", or from all movies when
     * there is none.
     */
    private fun fetchMoviesDesignContent() {
        if (!DataHolder.isDataLoaded()) return
        val vodCategories = DataHolder.vodCategories
        val restrictedIds = vodCategories.filter { isAdultCategory(it.getCategoryName()) }.map { it.getCategoryId() }
        
        val cat2026 = vodCategories.find { it.getCategoryName().contains("2026", true) }
        val catCinema = vodCategories.find { it.getCategoryName().contains("Cinema", true) }
        
        val allMovies = DataHolder.allMovies.filter { it.getCategoryId() !in restrictedIds }
        
        bannerMovies = (if (cat2026 != null) {
            allMovies.filter { it.getCategoryId() == cat2026.getCategoryId() }
        } else {
            allMovies
        }).take(4)

        // The banner restarts at the first movie and the rotation is rescheduled 5000 ms out;
        // removeCallbacks first keeps a single rotation pending.
        if (bannerMovies.isNotEmpty()) {
            bannerIndex = 0
            updateBannerView(bannerMovies[0], 0)
            handler.removeCallbacks(bannerRotationRunnable)
            handler.postDelayed(bannerRotationRunnable, 5000)
        }

        // The two cinema cards take the first two movies of the category named with "Cinema", or
        // of all movies; a card with no movie keeps its earlier content and listener.
        val cinemaMovies = if (catCinema != null) {
            allMovies.filter { it.getCategoryId() == catCinema.getCategoryId() }
        } else {
            allMovies
        }

        if (cinemaMovies.size >= 1) {
            tvCinema1Title.text = cinemaMovies[0].getName()
            loadImage(cinemaMovies[0].getStreamIcon(), ivCinema1)
            findViewById<View>(R.id.card_cinema1).setOnClickListener { openMovieDetails(cinemaMovies[0]) }
        }
        if (cinemaMovies.size >= 2) {
            tvCinema2Title.text = cinemaMovies[1].getName()
            loadImage(cinemaMovies[1].getStreamIcon(), ivCinema2)
            findViewById<View>(R.id.card_cinema2).setOnClickListener { openMovieDetails(cinemaMovies[1]) }
        }
    }

    /**
     * The kids category is the first whose name contains either keyword, ignoring case; without
     * one, movies with "Desenho" in the name are used.
     */
    private fun fetchKidsDesignContent() {
        if (!DataHolder.isDataLoaded()) return
        val categories = DataHolder.vodCategories
        val catKids = categories.find { it.getCategoryName().contains("INFANTIL", true) || it.getCategoryName().contains("KIDS", true) }
        val allMovies = DataHolder.allMovies
        
        val kidsMovies = if (catKids != null) {
            allMovies.filter { it.getCategoryId() == catKids.getCategoryId() }
        } else {
            allMovies.filter { it.getName().contains("Desenho", true) }
        }

        // The three id lists are parallel: index i of each is the same card, so they must keep the
        // same length and order.
        val posterIds = listOf(R.id.iv_kids_main, R.id.iv_kids_small2, R.id.iv_kids_small3, R.id.iv_kids_small4, R.id.iv_kids_small5, R.id.iv_kids_rect1, R.id.iv_kids_rect2)
        val titleIds = listOf(R.id.tv_kids_main_title, R.id.tv_kids_small2_title, R.id.tv_kids_small3_title, R.id.tv_kids_small4_title, R.id.tv_kids_small5_title, R.id.tv_kids_rect1_title, R.id.tv_kids_rect2_title)
        val cardIds = listOf(R.id.card_kids_main, R.id.card_kids_small2, R.id.card_kids_small3, R.id.card_kids_small4, R.id.card_kids_small5, R.id.card_kids_rect1, R.id.card_kids_rect2)

        // Only the first seven movies fill cards; slots with no movie keep what they showed
        // before.
        kidsMovies.forEachIndexed { i, stream ->
            if (i < posterIds.size) {
                findViewById<TextView>(titleIds[i]).text = stream.getName()
                loadImage(stream.getStreamIcon(), findViewById(posterIds[i]))
                findViewById<View>(cardIds[i]).setOnClickListener { openMovieDetails(stream) }
            }
        }
    }

    /**
     * Series from adult categories are dropped; the banner and two cards each draw from the
     * category whose name matches their keyword.
     */
    private fun fetchSeriesDesignContent() {
        if (!DataHolder.isDataLoaded()) return
        val categoriesList = DataHolder.seriesCategories
        val restrictedIds = categoriesList.filter { isAdultCategory(it.getCategoryName()) }.map { it.getCategoryId() }
        
        val allSeries = DataHolder.allSeries.filter { it.categoryId !in restrictedIds }
        val catNetflix = categoriesList.find { it.getCategoryName().contains("Netflix", true) }
        val catNovelas = categoriesList.find { it.getCategoryName().contains("Novelas", true) }
        val catGlobo = categoriesList.find { it.getCategoryName().contains("Globo", true) }

        if (catNetflix != null) {
            // Up to four banner series, shown from the first one; the rotation itself is posted by
            // MainBannerRotationHelper.
            seriesBannerItems = allSeries.filter { it.categoryId == catNetflix.getCategoryId() }.take(4)
            seriesBannerIndex = 0
            seriesBannerItems.firstOrNull()?.let { showSeriesBanner(it) }
        }
        if (catNovelas != null) {
            // Each card shows the first series of its category; when the category is missing, the
            // card is left untouched.
            allSeries.find { it.categoryId == catNovelas.getCategoryId() }?.let {
                tvSeriesNovelasTitle.text = it.name
                loadImage(it.cover, ivSeriesNovelas)
                findViewById<View>(R.id.card_series_novelas).setOnClickListener { _ -> openSeriesDetails(it) }
            }
        }
        if (catGlobo != null) {
            allSeries.find { it.categoryId == catGlobo.getCategoryId() }?.let {
                tvSeriesGloboplayTitle.text = it.name
                loadImage(it.cover, ivSeriesGloboplay)
                findViewById<View>(R.id.card_series_globoplay).setOnClickListener { _ -> openSeriesDetails(it) }
            }
        }
    }

    private fun fetchAnimeDesignContent() {
        if (!DataHolder.isDataLoaded()) return
        val cats = DataHolder.seriesCategories
        // Series from any category whose name contains "Anime" are gathered and shuffled, so the
        // cards change on every visit.
        val animeCatIds = cats.filter { it.getCategoryName().contains("Anime", true) }.map { it.getCategoryId() }
        val animeSeries = DataHolder.allSeries.filter { it.categoryId in animeCatIds }.shuffled()

        if (animeSeries.isNotEmpty()) {
            populateAnimeGrid(animeSeries)
        } else {
            // With no anime series, five random series from the whole list fill the cards.
            populateAnimeGrid(DataHolder.allSeries.shuffled())
        }
    }

    private fun populateAnimeGrid(items: List<SeriesStream>) {
        val posters = listOf(ivAnime1, ivAnime2, ivAnime3, ivAnime4, ivAnime5)
        val titles = listOf(tvAnime1Title, tvAnime2Title, tvAnime3Title, tvAnime4Title, tvAnime5Title)
        val cardIds = listOf(R.id.card_anime1, R.id.card_anime2, R.id.card_anime3, R.id.card_anime4, R.id.card_anime5)
        // Only the first five items are used; the three lists are parallel by index.
        items.forEachIndexed { i, stream ->
            if (i < posters.size) {
                loadImage(stream.cover, posters[i])
                titles[i].text = stream.name
                findViewById<View>(cardIds[i]).setOnClickListener { openSeriesDetails(stream) }
            }
        }
    }

    private fun showSeriesBanner(it: SeriesStream) {
        tvSeriesBannerTitle.text = it.name.uppercase()
        // The card's click listener is replaced on every call, so it always opens the series shown
        // at that moment.
        loadImage(it.cover, ivSeriesBanner)
        findViewById<View>(R.id.card_series_banner).setOnClickListener { _ -> openSeriesDetails(it) }
    }

    /**
     * Public so helpers can open a series; the extra keys are those the details screen reads.
     */
    fun openSeriesDetails(item: SeriesStream) {
        val intent = Intent(this, SeriesDetailsActivity::class.java)
        intent.putExtra("SERIES_ID", item.seriesId)
        intent.putExtra("SERIES_NAME", item.name)
        intent.putExtra("SERIES_COVER", item.cover)
        intent.putExtra("CATEGORY_ID", item.categoryId)
        startActivity(intent)
    }

    private fun updateBannerView(movie: VodStream, index: Int) {
        tvBannerTitle.text = movie.getName().uppercase()
        // The first backdrop is used when the backdrop list is non-empty, otherwise the poster
        // icon.
        loadImage(if (!movie.getBackdropPath().isNullOrEmpty()) movie.getBackdropPath()!![0] else movie.getStreamIcon(), ivBanner)
        findViewById<View>(R.id.card_banner).setOnClickListener { openMovieDetails(movie) }
        // The dot at index is drawn active and 16 dp wide, the rest 8 dp; at a density of 2.0 that
        // is 32 px and 16 px. An index past the dot count leaves every dot inactive.
        for (i in 0 until bannerDots.childCount) {
            val dot = bannerDots.getChildAt(i)
            // The cast holds because the dots are children of a LinearLayout.
            val params = dot.layoutParams as LinearLayout.LayoutParams
            if (i == index) {
                dot.setBackgroundResource(R.drawable.bg_dot_active)
                params.width = (16 * resources.displayMetrics.density).toInt()
            } else {
                dot.setBackgroundResource(R.drawable.bg_dot_inactive)
                params.width = (8 * resources.displayMetrics.density).toInt()
            }
            // Reassigning layoutParams makes the view lay out again with the new width.
            dot.layoutParams = params
        }
    }

    private fun openMovieDetails(item: VodStream) {
        val intent = Intent(this, MovieDetailsActivity::class.java)
        intent.putExtra("STREAM_ID", item.getStreamId())
        intent.putExtra("MOVIE_NAME", item.getName())
        intent.putExtra("STREAM_ICON", item.getStreamIcon())
        intent.putExtra("CONTAINER", item.getContainerExtension())
        intent.putExtra("CATEGORY_ID", item.getCategoryId())
        startActivity(intent)
    }

    /**
     * The two requests run independently, each on its own callback; categories rebind the picker,
     * and streams show all channels and autoplay the first one whose category name is not adult.
     */
    private fun loadCategoriesAndChannels() {
        repository.loadLiveCategories(dns, user, pass) { list ->
            categories.clear()
            categories.add(Category("-1", "Favoritos ⭐"))
            categories.add(Category("0", "Todos os Canais"))
            categories.addAll(list)
            // The adapter is bound on the UI thread.
            runOnUiThread { bindCategoryRecyclerAdapter() }
        }
        repository.loadLiveStreams(dns, user, pass) { list ->
            allChannels.clear()
            allChannels.addAll(list)
            runOnUiThread {
                updateChannelList("0")
                allChannels.firstOrNull { 
                    val catName = categories.find { c -> c.getCategoryId() == it.getCategoryId() }?.getCategoryName() ?: ""
                    !isAdultCategory(catName)
                }?.let { playChannel(it) }
            }
        }
    }

    /**
     * Filters allChannels by the chosen id, records the result, groups it for display and builds a
     * new adapter with three callbacks.
     */
    private fun updateChannelList(categoryId: String) {
        currentCategoryId = categoryId
        val filtered = if (categoryId == "-1") {
            // Favourites come from FavoriteManager, filtered against the loaded channels.
            FavoriteManager.getFavoriteChannels(this, allChannels)
        } else if (categoryId == "0") {
            allChannels
        } else {
            allChannels.filter { it.getCategoryId() == categoryId }
        }
        currentChannelSource = filtered
        // Grouping can merge variants of one channel into a single row; currentChannelSource keeps
        // the ungrouped list so the variants can still be found.
        val displayList = AdaptiveChannelHelper.groupForDisplay(filtered)

        rvChannels.adapter = ChannelAdapter(
            displayList,
            { channel ->
                // A second OK on the same channel within 1.2s opens the full-screen player
                val now = System.currentTimeMillis()
                // For example OK at 10000 ms and again at 11000 ms on the same stream id gives a
                // gap of 1000, within 1200, so the full-screen player opens; a different channel
                // or a gap over 1200 only changes the preview.
                val isDoubleOk = lastChannelOkStreamId == channel.getStreamId() && (now - lastChannelOkAt) <= 1200L
                lastChannelOkStreamId = channel.getStreamId()
                lastChannelOkAt = now
                if (isDoubleOk) {
                    openTvPlayer(channel)
                } else {
                    playChannel(channel)
                }
            },
            { updated ->
                if (currentCategoryId == "-1") {
                    // Only the favourites view rebuilds after a toggle, so a removed favourite
                    // disappears from it; other views stay as they are.
                    updateChannelList("-1")
                }
            },
            { channel ->
                openTvPlayer(channel)
            }
        )
        rvChannels.post {
            // The first row is focused only when the list does not already hold focus.
            if (!rvChannels.hasFocus()) {
                rvChannels.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    private fun playChannel(channel: LiveStream) {
        // Without a player nothing happens, and lastPlayedChannel keeps its old value.
        if (player == null) return
        lastPlayedChannel = channel
        val listForVariants = if (currentChannelSource.isNotEmpty()) currentChannelSource else allChannels
        val variants = AdaptiveChannelHelper.variantsForDisplay(channel, listForVariants)
        // The first variant is used for EPG, history and the fallback URLs; the clicked channel is
        // used only when there is no variant.
        val primary = variants.firstOrNull() ?: channel
        livePreviewCandidates = AdaptiveChannelHelper.buildAutoCandidates(
            dns,
            user,
            pass,
            variants
        )
        // When the variants give no URL, the per-stream candidate list for the primary stream is
        // used instead.
        if (livePreviewCandidates.isEmpty()) {
            livePreviewCandidates = StreamUrlHelper.buildLiveCandidates(dns, user, pass, primary.getStreamId())
        }
        livePreviewIndex = 0
        startLivePreviewCandidate(0)
        // The cleaned name is shown and stored in history in place of the raw server name.
        val cleanName = AdaptiveChannelHelper.displayName(channel.getName())
        tvChannelNameEPG.text = cleanName
        fetchEpg(primary.getStreamId())
        HistoryManager.addToHistory(this, HistoryItem(
            primary.getStreamId(),
            cleanName,
            primary.getStreamIcon(),
            ContentType.LIVE,
            categoryId = primary.getCategoryId()
        ))
    }

    private fun startLivePreviewCandidate(index: Int) {
        val p = player ?: return
        // An index outside the list is ignored and the player keeps its current item.
        if (index !in livePreviewCandidates.indices) return
        livePreviewIndex = index
        // setMediaItem replaces the previous URL, and prepare plus play start it at once.
        p.setMediaItem(MediaItem.fromUri(livePreviewCandidates[index]))
        p.prepare()
        p.play()
    }

    private fun tryNextLivePreviewCandidate(): Boolean {
        val nextIndex = livePreviewIndex + 1
        // For example with three URLs an error at index 2 gives 3, which is out of range, so it
        // returns false and the listener hides the spinner.
        if (nextIndex !in livePreviewCandidates.indices) return false
        startLivePreviewCandidate(nextIndex)
        return true
    }

    private fun fetchEpg(streamId: Int) {
        val tvCurrent = findViewById<TextView>(R.id.tv_current_program)
        val tvTime = findViewById<TextView>(R.id.tv_program_time)
        // The placeholder text stays on screen until the reply arrives.
        tvCurrent.text = "Buscando programação..."
        repository.getShortEpg(dns, user, pass, streamId) { response ->
            runOnUiThread {
                // Only the first listing is shown; a null response or an empty list shows the
                // unavailable text.
                val epg = response?.epgListings?.firstOrNull()
                if (epg != null) {
                    // EPG titles arrive Base64-encoded; fall back to the raw value
                    tvCurrent.text = try {
                        String(android.util.Base64.decode(epg.getTitle(), android.util.Base64.DEFAULT), Charsets.UTF_8)
                    } catch (e: Exception) { epg.getTitle() ?: "Sem título" }
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    // Timestamps are in seconds and Date needs ms, hence the factor of 1000; a
                    // missing stop time gives "HH:mm - " with an empty end.
                    val start = epg.getStartTimestamp()?.let { sdf.format(Date(it * 1000)) } ?: ""
                    val end = epg.getStopTimestamp()?.let { sdf.format(Date(it * 1000)) } ?: ""
                    // Without a start time the time label is cleared even when a stop time exists.
                    tvTime.text = if (start.isNotEmpty()) "$start - $end" else ""
                } else {
                    tvCurrent.text = "Programação indisponível"
                    tvTime.text = ""
                }
            }
        }
    }

    private fun setupCategoryClickListeners() {
        // Live, movies, series, anime, kids and explore switch sections in place and update
        // activeTabId; sports, games and the highlights view open other activities and leave
        // activeTabId unchanged.
        val tabLive = findViewById<TextView>(R.id.tab_live)
        val tabSports = findViewById<TextView>(R.id.tab_sports)
        val tabGames = findViewById<TextView>(R.id.tab_games)
        val tabMovies = findViewById<TextView>(R.id.tab_movies)
        val tabSeries = findViewById<TextView>(R.id.tab_series)
        val tabKaraoke = findViewById<TextView>(R.id.tab_highlights)
        val tabKids = findViewById<View>(R.id.tab_kids_container)
        val tabAnime = findViewById<TextView>(R.id.tab_anime)
        val tabExplore = findViewById<TextView>(R.id.tab_explore)

        tabLive.setOnClickListener {
            // activeTabId is set before the layout is shown, so onResume and the banner refresh
            // see the new tab.
            activeTabId = R.id.tab_live
            showTvLayout()
            selectTab(tabLive)
        }
        tabSports.setOnClickListener { startActivity(Intent(this, SportsActivity::class.java)) }
        tabGames.setOnClickListener { startActivity(Intent(this, GamesActivity::class.java)) }
        tabKaraoke.setOnClickListener {
            val intent = Intent(this, ModuleLoadingActivity::class.java)
            // The loading activity picks its module from this extra.
            intent.putExtra("MODULE", "karaoke")
            startActivity(intent)
        }
        tabMovies.setOnClickListener {
            activeTabId = R.id.tab_movies
            showMoviesLayout()
            selectTab(tabMovies)
        }
        tabSeries.setOnClickListener {
            activeTabId = R.id.tab_series
            showSeriesLayout()
            selectTab(tabSeries)
        }
        tabAnime.setOnClickListener {
            activeTabId = R.id.tab_anime
            showAnimeLayout()
            selectTab(tabAnime)
        }
        tabKids.setOnClickListener {
            activeTabId = R.id.tab_kids_container
            showKidsLayout()
            selectTab(tabKids)
        }
        tabExplore.setOnClickListener {
            activeTabId = R.id.tab_explore
            showGridLayout()
            selectTab(tabExplore)
            // Explore content is drawn only after its grid is shown.
            fetchExploreSpecialContent()
        }
    }

    private fun startClockUpdates() {
        handler.post(object : Runnable {
            override fun run() {
                // Runs at once and then every 10 s; the null-safe call skips the update when the
                // layout has no clock view.
                findViewById<TextView>(R.id.tv_clock)?.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                handler.postDelayed(this, 10000)
            }
        })
    }

    /**
     * Baselines for the speed meter: the device's total received bytes and the time of the last
     * sample.
     */
    private var lastTotalRxBytes = 0L
    private var lastTime = 0L

    /**
     * Every 2 s it divides device-wide received bytes since the last sample by the elapsed time;
     * 512000 bytes over 2000 ms gives 250 KB/S, and 1536 KB/s or more shows as megabytes, for
     * example "1.5 MB/S".
     */
    private fun startSpeedUpdates() {
        lastTotalRxBytes = android.net.TrafficStats.getTotalRxBytes()
        lastTime = System.currentTimeMillis()
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentRxBytes = android.net.TrafficStats.getTotalRxBytes()
                val currentTime = System.currentTimeMillis()
                val bytesDiff = currentRxBytes - lastTotalRxBytes
                val timeDiff = currentTime - lastTime
                // With no elapsed time the label is left as it was, but the baselines below still
                // move forward.
                if (timeDiff > 0) {
                    val speedKB = (bytesDiff * 1000.0) / (timeDiff * 1024.0)
                    val speedText = if (speedKB < 1024) {
                        String.format(Locale.getDefault(), "%.0f KB/S", speedKB)
                    } else {
                        String.format(Locale.getDefault(), "%.1f MB/S", speedKB / 1024.0)
                    }
                    tvLoadingSpeed.text = speedText
                }
                lastTotalRxBytes = currentRxBytes
                lastTime = currentTime
                handler.postDelayed(this, 2000)
            }
        }, 2000)
    }

    private fun selectTab(selectedTab: View) {
        // Clears selection on every tab and on one level of children inside grouped tabs before
        // marking the new one.
        for (i in 0 until categoryContainer.childCount) {
            val v = categoryContainer.getChildAt(i)
            v.isSelected = false
            if (v is android.view.ViewGroup) {
                for (j in 0 until v.childCount) v.getChildAt(j).isSelected = false
            }
        }
        selectedTab.isSelected = true
        val parent = selectedTab.parent
        // The tab's parent is also marked, so a tab wrapped in a container, such as the kids tab,
        // shows as selected.
        if (parent is View) parent.isSelected = true
    }

    private fun fetchHighlightsContent() {
        if (!DataHolder.isDataLoaded()) return
        val vodCats = DataHolder.vodCategories
        val restricted = vodCats.filter { isAdultCategory(it.getCategoryName()) }.map { it.getCategoryId() }
        val cat2026 = vodCats.find { it.getCategoryName().contains("2026", true) }
        
        val items = if (cat2026 != null) {
            DataHolder.allMovies.filter { it.getCategoryId() == cat2026.getCategoryId() && it.getCategoryId() !in restricted }.take(5)
        } else {
            DataHolder.allMovies.filter { it.getCategoryId() !in restricted }.take(5)
        }
        populateFromVod(items)
    }

    /**
     * Fills the five explore cards: three random non-adult movies, then a fixed series shortcut
     * and a fixed adult shortcut; fewer than three movies leaves the remaining movie slots
     * unchanged.
     */
    private fun fetchExploreSpecialContent() {
        if (!DataHolder.isDataLoaded()) return
        val vodCats = DataHolder.vodCategories
        val items = DataHolder.allMovies.filter { 
            // A movie whose category id matches no category gets an empty name and counts as
            // non-adult.
            val catName = vodCats.find { c -> c.getCategoryId() == it.getCategoryId() }?.getCategoryName() ?: ""
            !isAdultCategory(catName)
        }.shuffled().take(3)
        
        val posters = getPosterViews()
        val cards = getCardViews()
        val titles = getTitleViews()

        items.forEachIndexed { i, stream ->
            if (i < 3) {
                loadImage(stream.getStreamIcon(), posters[i])
                titles[i].text = stream.getName()
                cards[i].setOnClickListener { openMovieDetails(stream) }
            }
        }

        posters[3].setImageResource(R.drawable.seriesbanner)
        titles[3].text = "Séries"
        cards[3].setOnClickListener { 
            val intent = Intent(this, SeriesCategoryActivity::class.java)
            intent.putExtra("CATEGORY_ID", "0")
            intent.putExtra("CATEGORY_NAME", "Categorias")
            startActivity(intent)
        }

        posters[4].setImageResource(R.drawable.adultos)
        titles[4].text = "Adultos"
        cards[4].setOnClickListener {
            showParentalLockDialog {
                val adultCat = vodCats.find { isAdultCategory(it.getCategoryName()) }
                val intent = Intent(this, MovieCategoryActivity::class.java)
                // With no adult category the screen opens with id "-1".
                intent.putExtra("CATEGORY_ID", adultCat?.getCategoryId() ?: "-1") 
                intent.putExtra("CATEGORY_NAME", "Adultos")
                startActivity(intent)
            }
        }
    }

    /**
     * Shows a four-field PIN dialog and runs onSuccess only when the entered digits match the
     * stored adult password.
     */
    private fun showParentalLockDialog(onSuccess: () -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_parental_control, null)
        // Not cancelable, so Back cannot dismiss it; only confirm or cancel closes it.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        val pins = listOf(
            view.findViewById<android.widget.EditText>(R.id.pin_1),
            view.findViewById<android.widget.EditText>(R.id.pin_2),
            view.findViewById<android.widget.EditText>(R.id.pin_3),
            view.findViewById<android.widget.EditText>(R.id.pin_4)
        )
        pins.forEachIndexed { i, et ->
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Move focus to the next PIN field once a digit is entered
                    if (s?.length == 1 && i < pins.size - 1) {
                        pins[i + 1].requestFocus()
                    }
                }
            })
        }
        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The four fields are joined in order and compared with ADULT_PASS in APP_PREFS, which
            // falls back to a default PIN when none is stored.
            if (pins.joinToString("") { it.text.toString() } == getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("ADULT_PASS", "0000")) {
                dialog.dismiss()
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                // A wrong PIN clears every field and goes back to the first, so the user starts
                // over.
                pins.forEach { it.text.clear() }
                pins[0].requestFocus()
            }
        }
        // Cancel closes without running onSuccess, so the guarded action never runs.
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun populateFromVod(items: List<VodStream>) {
        val posters = getPosterViews()
        val cards = getCardViews()
        val titles = getTitleViews()
        items.forEachIndexed { i, stream ->
            if (i < posters.size) {
                val url = if (i < 3) stream.getStreamIcon() else if (!stream.getBackdropPath().isNullOrEmpty()) stream.getBackdropPath()!![0] else stream.getStreamIcon()
                loadImage(url, posters[i])
                titles[i].text = stream.getName()
                cards[i].setOnClickListener { openMovieDetails(stream) }
            }
        }
    }

    /**
     * A blank URL becomes a null model instead of a request; the gallery icon shows while loading,
     * the report icon on failure, and the image crossfades in.
     */
    private fun loadImage(url: String?, iv: ImageView) = Glide.with(this).load(if (url.isNullOrBlank()) null else url).placeholder(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_report_image).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(iv)

    /**
     * The three lists are parallel, so index i of each is the same explore card; callers index up
     * to 4.
     */
    private fun getPosterViews() = listOf<ImageView>(findViewById(R.id.poster1), findViewById(R.id.poster2), findViewById(R.id.poster3), findViewById(R.id.poster4), findViewById(R.id.poster5))
    private fun getCardViews() = listOf<CardView>(findViewById(R.id.card1), findViewById(R.id.card2), findViewById(R.id.card3), findViewById(R.id.card4), findViewById(R.id.card5))
    private fun getTitleViews() = listOf<TextView>(findViewById(R.id.tv_title1), findViewById(R.id.tv_title2), findViewById(R.id.tv_title3), findViewById(R.id.tv_title4), findViewById(R.id.tv_title5))

    override fun onDestroy() {
        super.onDestroy()
        // Removes every pending runnable on the handler (banner, clock, speed, overlay) so none
        // runs after destroy.
        handler.removeCallbacksAndMessages(null)
        // The player is released here, and onPause only paused it.
        player?.release()
    }

    /**
     * Builds the same variants and URLs as playChannel but without the per-stream fallback, pauses
     * the preview and opens the full-screen player.
     */
    private fun openTvPlayer(channel: LiveStream) {
        val listForVariants = if (currentChannelSource.isNotEmpty()) currentChannelSource else allChannels
        val variants = AdaptiveChannelHelper.variantsForDisplay(channel, listForVariants)
        val primary = variants.firstOrNull() ?: channel
        val candidates = AdaptiveChannelHelper.buildAutoCandidates(dns, user, pass, variants)
        player?.playWhenReady = false
        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra("STREAM_ID", primary.getStreamId())
            putExtra("CHANNEL_NAME", AdaptiveChannelHelper.displayName(channel.getName()))
            // The URL list extra is added only when there are candidates; otherwise the player
            // gets only the stream id and name.
            if (candidates.isNotEmpty()) {
                putStringArrayListExtra("LIVE_URLS", ArrayList(candidates))
            }
        }
        startActivity(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // -1 means the extra is missing; only a channel already in allChannels can be opened this
        // way.
        val channelId = intent?.getIntExtra("PLAY_CHANNEL_ID", -1) ?: -1
        if (channelId != -1) {
            val channel = allChannels.find { it.getStreamId() == channelId }
            if (channel != null) {
                activeTabId = R.id.tab_live
                // showTvLayout restarts the last channel first, then playChannel switches to the
                // requested one.
                showTvLayout()
                selectTab(findViewById(R.id.tab_live))
                playChannel(channel)
            }
        }
    }
}
