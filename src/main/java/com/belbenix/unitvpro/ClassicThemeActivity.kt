/*
 * Runs a TV-style home screen with live-channel browsing, a muted-free preview player and a row of
 * movie highlights. onCreate reads the saved Xtream login, binds the views and builds the preview
 * ExoPlayer. It then fills categories, streams and movies from the DataHolder cache or from the
 * repository. Picking a category filters and groups the streams into the channel list. Focusing a
 * group starts a short-delayed preview, and a second OK within 900 ms opens it fullscreen. The
 * main-looper handler drives both the clock and the preview start, and onDestroy clears it and
 * releases the player.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ClassicThemeActivity.kt - compatível com Media3 e OkHttp3 Call
open class ClassicThemeActivity : AppCompatActivity() {

    /**
     * The login read by readLogin; every repository call and stream-URL builder receives these
     * three values, so they must be filled before loadData or any preview runs.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""

    private val repository by lazy { UnitVApp.instance.repository }
    /**
     * Main-looper handler shared by the clock and the delayed preview start, so all of its
     * callbacks run on the UI thread and can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Filled either from the DataHolder cache or from repository callbacks; updateLiveList filters
     * liveStreams, and the preview also passes liveStreams to build quality candidates.
     */
    private var liveCategories: List<Category> = emptyList()
    private var liveStreams: List<LiveStream> = emptyList()
    /**
     * Starts at "0", the id that updateLiveList treats as all channels; "-1" is the favorites
     * entry.
     */
    private var currentCategoryId: String = "0"

    private var previewPlayer: ExoPlayer? = null
    private var previewPlayerView: PlayerView? = null
    /**
     * The group last sent to playPreviewForGroup; the player container click opens it fullscreen
     * and shows a toast while it is still null.
     */
    private var previewGroup: ChannelGroup? = null
    /**
     * The pending preview start; keeping it lets a newer focus cancel an older one before it
     * loads.
     */
    private var previewRunnable: Runnable? = null
    /**
     * Together with lastOkTime, records the last first OK so handleChannelOk can detect a second
     * OK on the same group.
     */
    private var lastOkGroupKey: String? = null
    private var lastOkTime: Long = 0L

    private var mainGrid: LinearLayout? = null
    private var tvLayout: View? = null
    private var rvChannels: RecyclerView? = null
    private var rvCategories: RecyclerView? = null
    private var tvSelectedCategory: TextView? = null

    /**
     * Writes the current HH:mm and reposts itself every 30 seconds; it only stops when onDestroy
     * clears the handler.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            findViewById<TextView?>(R.id.tv_clock)?.text =
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            handler.postDelayed(this, 30000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Mantém a tela ligada enquanto o tema está aberto
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        try {
            setContentView(R.layout.activity_theme_classic)
            readLogin()
            // readLogin calls finish when any credential is blank; returning here skips view setup
            // and network loads that would otherwise run with empty credentials.
            if (isFinishing) return
            bindViews()
            // Built before showLive and loadData so that any preview requested by later focus or
            // category selection has a player attached.
            initPreviewPlayer()
            applyBrandingSafe()
            setupTopBar()
            setupTabs()
            setupCards()

            handler.post(clockRunnable)
            // Shows the category list at once with its two fixed entries; updateCategoryAdapter
            // runs again when the real categories arrive and replaces the adapter.
            showLive()
            loadData()
        } catch (e: Exception) {
            // Mostra erro e volta pro tema normal se der crash
            Toast.makeText(this, "Erro ao abrir tema clássico: ${e.message}", Toast.LENGTH_LONG).show()
            // Volta pro Main Activity normal se precisar
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP finishes activities above an existing MainActivity in the stack, so
            // falling back does not pile this screen under it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    private fun readLogin() {
        // Missing keys give "" and a null return is also turned into "", so the three fields are
        // never null.
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""
        // Any single blank value is enough to send the user to LoginActivity; onCreate then sees
        // isFinishing and stops.
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) {
            Toast.makeText(this, "Faça login novamente para carregar o tema.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun bindViews() {
        mainGrid = findViewById(R.id.main_grid)
        tvLayout = findViewById(R.id.tv_layout)
        rvChannels = findViewById(R.id.rv_channels)
        rvCategories = findViewById(R.id.rv_categories)
        tvSelectedCategory = findViewById(R.id.tv_selected_category)
        // Both lists are vertical; item animations are turned off so replacing adapters or
        // toggling visibility happens without animation.
        rvChannels?.layoutManager = LinearLayoutManager(this)
        rvCategories?.layoutManager = LinearLayoutManager(this)
        rvChannels?.setHasFixedSize(true)
        rvCategories?.setHasFixedSize(true)
        rvChannels?.itemAnimator = null
        rvCategories?.itemAnimator = null
        rvChannels?.setItemViewCacheSize(12)
        rvCategories?.setItemViewCacheSize(12)

        // Bound here for the click target and again in initPreviewPlayer, where the player is
        // attached to it.
        previewPlayerView = findViewById<PlayerView>(R.id.player_view)

        // Opens fullscreen for whichever group is currently previewed, not for the focused row.
        findViewById<View?>(R.id.player_container)?.setOnClickListener {
            val group = previewGroup
            if (group != null) openChannelGroupFullscreen(group) else Toast.makeText(this, "Selecione um canal", Toast.LENGTH_SHORT).show()
        }
        findViewById<View?>(R.id.tv_channel_list_header)?.setOnClickListener { showCategoryList() }
        tvSelectedCategory?.setOnClickListener { showCategoryList() }
    }

    /**
     * Shows the built-in name and logo first, then asks the repository for the panel config; a
     * null config keeps whatever DataHolder already holds.
     */
    private fun applyBrandingSafe() {
        findViewById<TextView?>(R.id.tv_app_name_top)?.text = "UnitV Pro"
        val logoTarget = findViewById<ImageView?>(R.id.iv_logo_top)
        logoTarget?.setImageResource(R.drawable.uni_logo)
        applyNow(logoTarget)

        repository.getPanelConfig { config ->
            runOnUiThread {
                if (config != null) {
                    // takeIf turns blank URLs into null, so applyNow leaves the bundled logo and
                    // hidden background in place for them.
                    DataHolder.appLogoUrl = config.app_logo?.takeIf { it.isNotBlank() }
                    DataHolder.appBackgroundUrl = config.app_background?.takeIf { it.isNotBlank() }
                    DataHolder.globalMessage = config.message_global
                    DataHolder.eventsUrl = config.events_url
                    applyNow(logoTarget)
                }
            }
        }
    }

    /**
     * Applies whatever is cached in DataHolder; called once with old values and again after the
     * config arrives. Image-loading errors are swallowed so branding never stops the screen.
     */
    private fun applyNow(logoTarget: ImageView?) {
        DataHolder.appLogoUrl?.takeIf { it.isNotBlank() }?.let { url ->
            try {
                Glide.with(this).load(url).placeholder(R.drawable.uni_logo).error(R.drawable.uni_logo).into(logoTarget!!)
            } catch (_: Throwable) {}
        }
        DataHolder.appBackgroundUrl?.takeIf { it.isNotBlank() }?.let { url ->
            findViewById<ImageView?>(R.id.main_bg)?.let { bg ->
                bg.visibility = View.VISIBLE
                try { Glide.with(this).load(url).into(bg) } catch (_: Throwable) {}
            }
        }
        // The badge is visible only while a non-blank global message exists, matching what
        // showGlobalMessage will display.
        findViewById<View?>(R.id.notification_badge)?.visibility =
            if (!DataHolder.globalMessage.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    private fun setupTopBar() {
        findViewById<View?>(R.id.iv_search)?.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        findViewById<View?>(R.id.iv_history)?.setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }
        findViewById<View?>(R.id.iv_settings)?.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View?>(R.id.iv_profile)?.setOnClickListener { showProfile() }
        findViewById<View?>(R.id.btn_messages)?.setOnClickListener { showGlobalMessage() }
    }

    /**
     * Movie and series tabs open category "0"; the anime tab searches the VOD categories by name
     * and also falls back to "0" when none matches.
     */
    private fun setupTabs() {
        click(R.id.tab_live) { showLive() }
        click(R.id.tab_football) { startActivity(Intent(this, SportsActivity::class.java)) }
        click(R.id.tab_highlights) { showHighlights() }
        click(R.id.tab_movies) { openMovieCategory("0", "Filmes") }
        click(R.id.tab_series) { openSeriesCategory("0", "Séries") }
        click(R.id.tab_kids_container) { startActivity(Intent(this, KidsCategoryActivity::class.java)) }
        click(R.id.tab_anime) { openMovieCategory(findVodCategoryId("anime"), "Animes") }
        click(R.id.tab_explore) { showThemeDialog() }
    }

    /**
     * Makes the view reachable by D-pad and maps a key-down of DPAD_CENTER or ENTER to
     * performClick, consuming the key. Any exception from the action becomes a toast instead of a
     * crash.
     */
    private fun click(id: Int, action: () -> Unit) {
        findViewById<View?>(id)?.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { try { action() } catch (t: Throwable) { Toast.makeText(this@ClassicThemeActivity, t.message ?: "Erro", Toast.LENGTH_SHORT).show() } }
            setOnKeyListener { _, keyCode, event -> if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) { performClick(); true } else false }
        }
    }

    private fun setupCards() {
        // Card positions 0–4 map to the same movie indexes that populateHighlights uses for
        // posters and titles.
        listOf(R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5).forEachIndexed { index, id ->
            findViewById<CardView?>(id)?.setOnClickListener { openMovieByIndex(index) }
        }
    }

    /**
     * Each dataset is cache-first; fetched results are written both to this activity and to
     * DataHolder so later screens can reuse them.
     */
    private fun loadData() {
        if (DataHolder.liveCategories.isNotEmpty()) {
            liveCategories = DataHolder.liveCategories
            updateCategoryAdapter()
        } else {
            repository.loadLiveCategories(dns, user, pass) { cats ->
                runOnUiThread {
                    liveCategories = cats
                    DataHolder.liveCategories = cats
                    updateCategoryAdapter()
                }
            }
        }

        if (DataHolder.liveStreams.isNotEmpty()) {
            liveStreams = DataHolder.liveStreams
        } else {
            // Streams are only stored here; the channel list is built when a category is picked,
            // from whatever liveStreams holds at that moment.
            repository.loadLiveStreams(dns, user, pass) { streams ->
                runOnUiThread {
                    liveStreams = streams
                    DataHolder.liveStreams = streams
                }
            }
        }

        if (DataHolder.allMovies.isEmpty()) {
            repository.loadVodStreams(dns, user, pass, "0") { movies ->
                runOnUiThread {
                    DataHolder.allMovies = movies
                    populateHighlights()
                }
            }
        } else {
            populateHighlights()
        }
    }

    private fun updateCategoryAdapter() {
        val cats = mutableListOf<Category>()
        cats.add(Category("-1", "Favoritos ⭐"))
        cats.add(Category("0", "Todos os Canais"))
        cats.addAll(liveCategories)

        rvCategories?.adapter = CategoryAdapter(cats) { cat ->
            currentCategoryId = cat.categoryId
            tvSelectedCategory?.text = cat.categoryName
            updateLiveList(cat.categoryId)
            showChannelList()
        }
    }

    /**
     * Filters by favorites ("-1"), all ("0") or an exact categoryId, groups the result, and wires
     * focus to preview and click to handleChannelOk.
     */
    private fun updateLiveList(categoryId: String) {
        val filtered = when (categoryId) {
            "-1" -> liveStreams.filter { FavoriteManager.isFavorite(this, it.streamId) }
            "0" -> liveStreams
            else -> liveStreams.filter { it.categoryId == categoryId }
        }

        val groups = ChannelGrouping.group(filtered)

        rvChannels?.adapter = GroupedChannelAdapter(
            groups = groups,
            onChannelClick = { group -> handleChannelOk(group) },
            qualityLabelProvider = { group -> ChannelGrouping.qualitySummary(group.variants) },
            onFocused = { group -> playPreviewForGroup(group) }
        )

        // Starts a preview of the first group 90 ms after the adapter is set, posted on the list
        // so it runs after the new adapter is in place.
        if (groups.isNotEmpty()) {
            rvChannels?.postDelayed({ playPreviewForGroup(groups.first()) }, 90)
        }
    }

    private fun showLive() {
        mainGrid?.visibility = View.GONE
        tvLayout?.visibility = View.VISIBLE
        showCategoryList()
    }

    /**
     * Resets the header text and swaps the lists; focus is requested in a post so it runs after
     * the visibility change.
     */
    private fun showCategoryList() {
        tvSelectedCategory?.text = "Escolha uma categoria"
        rvChannels?.visibility = View.GONE
        rvCategories?.visibility = View.VISIBLE
        // Builds the adapter on first show, when loadData has not produced one yet.
        if (rvCategories?.adapter == null) updateCategoryAdapter()
        rvCategories?.post { rvCategories?.requestFocus() }
    }

    private fun showChannelList() {
        rvCategories?.visibility = View.GONE
        rvChannels?.visibility = View.VISIBLE
        rvChannels?.post { rvChannels?.requestFocus() }
    }


    /**
     * Groups are keyed by displayName. Example: OK at t=1000 ms stores the key; OK on the same
     * group at t=1600 gives 600 < 900 and opens fullscreen. OK at t=2000 instead gives 1000 ≥ 900,
     * which counts as a new first OK and restarts the timer.
     */
    private fun handleChannelOk(group: ChannelGroup) {
        val now = System.currentTimeMillis()
        val key = group.displayName

        val isDoubleOk = lastOkGroupKey == key && now - lastOkTime < 900

        if (isDoubleOk) {
            openChannelGroupFullscreen(group)
        } else {
            lastOkGroupKey = key
            lastOkTime = now
            // Primeiro OK apenas garante o som/preview daquele canal.
            playPreviewForGroup(group)
            // Não abre tela cheia no primeiro OK.
        }
    }

    /**
     * Only the primary variant's stream id and the group's display name are passed to the
     * fullscreen player.
     */
    private fun openChannelGroupFullscreen(group: ChannelGroup) {
        val intent = Intent(this, TvPlayerActivity::class.java)
        intent.putExtra("STREAM_ID", group.primary.streamId)
        intent.putExtra("CHANNEL_NAME", group.displayName)
        startActivity(intent)
    }

    private fun initPreviewPlayer() {
        // Media is fetched through the app's streaming OkHttp client rather than a default HTTP
        // stack.
        val okHttpClient = UnitVApp.instance.networkManager.streamingOkHttpClient
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient as okhttp3.Call.Factory)
        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)
        previewPlayer = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()
        previewPlayer?.volume = 1f
        previewPlayerView = findViewById<PlayerView?>(R.id.player_view)
        previewPlayerView?.player = previewPlayer
        previewPlayer?.addListener(object : Player.Listener {
            // Playback errors only change the status text; the player is not reset, so the next
            // preview request can still play.
            override fun onPlayerError(error: PlaybackException) {
                findViewById<TextView?>(R.id.tv_current_program)?.text = "Prévia indisponível neste canal"
            }
        })
    }

    /**
     * Labels update immediately, but loading waits 45 ms and any earlier pending start is
     * cancelled, so rapid focus moves load only the last group.
     */
    private fun playPreviewForGroup(group: ChannelGroup) {
        previewGroup = group
        findViewById<TextView?>(R.id.tv_channel_name)?.text = group.displayName
        findViewById<TextView?>(R.id.tv_preview_channel_overlay)?.text = group.displayName
        findViewById<TextView?>(R.id.tv_current_program)?.text = "Prévia automática em AUTO • áudio ativo"
        previewRunnable?.let { handler.removeCallbacks(it) }
        previewRunnable = Runnable {
            findViewById<View?>(R.id.player_loading)?.visibility = View.VISIBLE
            // Adaptive quality candidates come first; when there are none, the plain live URL
            // candidates are used. Only the first URL is tried.
            val variants = ChannelQualityHelper.buildAdaptiveCandidates(dns, user, pass, group.primary, liveStreams)
            val urls = variants.ifEmpty { StreamUrlHelper.buildLiveCandidates(dns, user, pass, group.primary.streamId) }
            val url = urls.firstOrNull()
            if (url == null) {
                findViewById<View?>(R.id.player_loading)?.visibility = View.GONE
                return@Runnable
            }
            try {
                previewPlayer?.volume = 1f
                previewPlayer?.setMediaItem(MediaItem.fromUri(url))
                previewPlayer?.prepare()
                previewPlayer?.playWhenReady = true
                // Hides the loading indicator 250 ms after prepare is called, not when playback
                // actually begins.
                handler.postDelayed({ findViewById<View?>(R.id.player_loading)?.visibility = View.GONE }, 250)
            } catch (_: Throwable) {
                findViewById<View?>(R.id.player_loading)?.visibility = View.GONE
            }
        }
        previewRunnable?.let { handler.postDelayed(it, 45) }
    }

    /**
     * Fills at most five slots; with fewer movies, the remaining slots keep their previous
     * content. The first non-blank backdrop is preferred, otherwise the stream icon.
     */
    private fun populateHighlights() {
        val movies = DataHolder.allMovies.take(5)
        val posterIds = listOf(R.id.poster1, R.id.poster2, R.id.poster3, R.id.poster4, R.id.poster5)
        val titleIds = listOf(R.id.tv_title1, R.id.tv_title2, R.id.tv_title3, R.id.tv_title4, R.id.tv_title5)
        movies.forEachIndexed { index, movie ->
            findViewById<TextView?>(titleIds[index])?.text = movie.name
            val poster = movie.backdropPath?.firstOrNull()?.takeIf { it.isNotBlank() } ?: movie.streamIcon
            try { Glide.with(this).load(poster).placeholder(android.R.drawable.ic_menu_gallery).into(findViewById<ImageView>(posterIds[index])) } catch (_: Throwable) {}
        }
    }

    /**
     * A card with no matching movie, for example before movies load, opens the full movie category
     * instead. Missing container defaults to "mp4" and a missing category to "".
     */
    private fun openMovieByIndex(index: Int) {
        val movie = DataHolder.allMovies.getOrNull(index)
        if (movie == null) {
            openMovieCategory("0", "Filmes")
            return
        }
        val intent = Intent(this, MovieDetailsActivity::class.java)
        intent.putExtra("STREAM_ID", movie.streamId)
        intent.putExtra("MOVIE_NAME", movie.name)
        intent.putExtra("STREAM_ICON", movie.streamIcon)
        intent.putExtra("CONTAINER", movie.containerExtension ?: "mp4")
        intent.putExtra("CATEGORY_ID", movie.categoryId ?: "")
        startActivity(intent)
    }

    private fun showHighlights() {
        tvLayout?.visibility = View.GONE
        mainGrid?.visibility = View.VISIBLE
        populateHighlights()
    }

    private fun openMovieCategory(categoryId: String, title: String) {
        val intent = Intent(this, MovieCategoryActivity::class.java)
        intent.putExtra("CATEGORY_ID", categoryId)
        intent.putExtra("CATEGORY_NAME", title)
        startActivity(intent)
    }

    private fun openSeriesCategory(categoryId: String, title: String) {
        val intent = Intent(this, SeriesCategoryActivity::class.java)
        intent.putExtra("CATEGORY_ID", categoryId)
        intent.putExtra("CATEGORY_NAME", title)
        startActivity(intent)
    }

    /**
     * Takes the first VOD category whose name contains the keyword case-insensitively; an empty or
     * unmatched list yields "0".
     */
    private fun findVodCategoryId(keyword: String): String {
        return DataHolder.vodCategories.firstOrNull { it.categoryName.contains(keyword, true) }?.categoryId ?: "0"
    }

    private fun showThemeDialog() {
        AlertDialog.Builder(this)
            .setTitle("Tema do aplicativo")
            .setItems(arrayOf("UnitV Pro", "UnitV Pro Clássico", "UnitV Pro Plus")) { dialog, which ->
                dialog.dismiss()
                // Only the first choice switches themes; both other choices just show the
                // already-active toast.
                if (which == 0) {
                    startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
                    finish()
                } else {
                    Toast.makeText(this, "Tema clássico já está ativo", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun showProfile() {
        AlertDialog.Builder(this)
            .setTitle("Perfil")
            .setMessage("Usuário: $user\nServidor: ${dns.trimEnd('/')}")
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showGlobalMessage() {
        val msg = DataHolder.globalMessage
        if (msg.isNullOrBlank()) Toast.makeText(this, "Nenhum aviso no momento", Toast.LENGTH_SHORT).show()
        else AlertDialog.Builder(this).setTitle("Aviso").setMessage(msg).setPositiveButton("OK", null).show()
    }

    override fun onBackPressed() {
        // From the channel list, back returns to the category list; from the categories or
        // highlights, it does the default back action.
        if (rvChannels?.visibility == View.VISIBLE) showCategoryList() else super.onBackPressed()
    }

    override fun onStop() {
        // Pauses the preview while the screen is not visible but keeps the player and its media
        // item.
        previewPlayer?.playWhenReady = false
        super.onStop()
    }

    override fun onDestroy() {
        // Clears the clock loop and any pending preview start before the player is released, so no
        // callback can reach the released player.
        handler.removeCallbacksAndMessages(null)
        previewRunnable?.let { handler.removeCallbacks(it) }
        previewPlayer?.release()
        previewPlayer = null
        super.onDestroy()
    }
}
