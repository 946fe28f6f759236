/*
 * Shows one VOD movie's details screen with a small inline preview player. onCreate reads the
 * Xtream credentials from shared preferences and the movie from the intent extras. loadMovie then
 * builds the stream URL, prepares the paused ExoPlayer and starts the get_vod_info request whose
 * callback fills the text views. Picking a suggestion reuses this activity: the adapter rewrites
 * the current* fields and calls loadMovie again, so callbacks compare their captured stream id
 * with currentStreamId before touching views. The full-screen button hands the URL, fallback
 * candidates and preview position to PlayerActivity; the preview pauses in onPause and is released
 * in onDestroy.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fields below describe the movie currently on screen and are overwritten whenever a
 * suggestion is picked, not only in onCreate.
 */
class MovieDetailsActivity : AppCompatActivity() {

    /**
     * Built in initUI; every use goes through ?. so a call made before initUI does nothing.
     */
    private var player: ExoPlayer? = null
    private val repository = UnitVApp.instance.repository
    
    @JvmField var currentStreamId = -1
    /**
     * Set by loadMovie as dns/movie/user/pass/id.container, e.g. id 42 with container mkv ends in
     * /42.mkv; the same string goes to PlayerActivity.
     */
    private var currentStreamUrl = ""
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    /**
     * Plot text without the "Synopsis : " prefix, written by both request callbacks.
     */
    private var fullSynopsis = ""
    private var isFavorite = false
    private var currentIcon: String? = null
    /** Sequence of the latest TMDB request; the UI runnables drop results of older ones. */
    @JvmField var tmdbUiSeq = 0
    @JvmField var tmdbLogoUrl: String? = null
    /**
     * Falls back to mp4 when the extra or the picked suggestion has no container extension.
     */
    private var currentContainer: String = "mp4"
    private var currentCategoryId: String = ""
    /**
     * Computed once in onCreate from the opening movie's category and read only by
     * fetchSuggestedMovies.
     */
    private var isKidsContent = false

    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    private lateinit var ivBg: ImageView
    lateinit var tvTitle: TextView
    private lateinit var tvRating: TextView
    lateinit var tvSubtitle: TextView
    private lateinit var tvGenresList: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvCast: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnLanguage: TextView
    private lateinit var btnResolution: TextView
    private lateinit var btnFavorite: TextView

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on for as long as this window is shown, also while the preview is
        // paused.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_details)

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        currentDns = prefs.getString("DNS", "") ?: ""
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        initUI()

        currentStreamId = intent.getIntExtra("STREAM_ID", -1)
        val initialName = intent.getStringExtra("MOVIE_NAME") ?: ""
        currentIcon = intent.getStringExtra("STREAM_ICON")
        currentContainer = intent.getStringExtra("CONTAINER") ?: "mp4"
        currentCategoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        
        // Verifica se é conteúdo infantil
        isKidsContent = isKidsCategory(currentCategoryId)

        // Read before updateFavoriteUI so the star matches the stored state from the first frame.
        isFavorite = HistoryManager.isFavorite(this, currentStreamId, ContentType.VOD)
        updateFavoriteUI()

        loadMovie(currentStreamId, initialName, currentIcon, currentContainer)
        fetchSuggestedMovies()
        MovieDetailsHeroPrefetchHelper.onMovieDetailsOpen(this, currentStreamId, initialName)
        MovieDetailsLayoutHelper.tuneAfterCreate(this)
        MovieDetailsFocusHelper.wireWatchActionsFocus(this)
        
        // Recorded with the name from the intent, since the details request may not have answered
        // yet.
        HistoryManager.addToHistory(this, HistoryItem(currentStreamId, initialName, currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId))
    }

    /**
     * True only when DataHolder.vodCategories holds a category with this exact id whose name
     * contains INFANTIL or KIDS in any case, e.g. "Filmes Kids"; an empty id returns false without
     * searching.
     */
    private fun isKidsCategory(categoryId: String): Boolean {
        if (categoryId.isEmpty()) return false
        val kidsCat = DataHolder.vodCategories.find { 
            (it.categoryId == categoryId) && 
            (it.categoryName.contains("INFANTIL", ignoreCase = true) || 
             it.categoryName.contains("KIDS", ignoreCase = true))
        }
        return kidsCat != null
    }
    
    /**
     * Checks the title first, then the name of the matching category; a null or unknown category
     * id leaves only the title check. Matching is by substring, so "Adultos" is already caught by
     * "Adulto".
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { name.contains(it, ignoreCase = true) }) return true
        if (categoryId != null) {
            val cat = DataHolder.vodCategories.find { it.categoryId == categoryId }
            if (cat != null && adultKeywords.any { cat.categoryName.contains(it, ignoreCase = true) }) return true
        }
        return false
    }

    @OptIn(UnstableApi::class)
    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view)
        ivPlaceholder = findViewById(R.id.iv_player_placeholder)
        ivPlayIcon = findViewById(R.id.iv_play_icon_center)
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        tvTitle = findViewById(R.id.tv_title)
        tvRating = findViewById(R.id.tv_rating)
        tvSubtitle = findViewById(R.id.tv_subtitle)
        tvGenresList = findViewById(R.id.tv_genres_list)
        tvDirector = findViewById(R.id.tv_director)
        tvCast = findViewById(R.id.tv_cast)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnLanguage = findViewById(R.id.btn_language)
        btnResolution = findViewById(R.id.btn_resolution)
        btnFavorite = findViewById(R.id.btn_favorite)

        findViewById<View>(R.id.card_player).setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.btn_full_screen).setOnClickListener { openFullScreen() }
        btnLanguage.setOnClickListener { Toast.makeText(this, "Linguagem: Pt", Toast.LENGTH_SHORT).show() }
        btnResolution.setOnClickListener { Toast.makeText(this, "Resolução: 720p", Toast.LENGTH_SHORT).show() }

        // The flag flips first so the star changes at once; toggleFavorite gets the title
        // currently shown, which may be the name returned by the details request.
        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            updateFavoriteUI()
            HistoryManager.toggleFavorite(this, HistoryItem(currentStreamId, tvTitle.text.toString(), currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId))
        }
        
        // Media requests of the preview go through this OkHttp client and carry the fixed user
        // agent below instead of the library default.
        val streamingClient = UnitVApp.instance.networkManager.getStreamingOkHttpClient()
        
        val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"
        
        val dataSourceFactory = OkHttpDataSource.Factory(streamingClient).setUserAgent(userAgent)
        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)
        player = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()
        playerView.player = player
        // Shows the center play icon whenever playback stops, whether by pause, end or error, and
        // hides it while playing.
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE }
        })
    }

    /**
     * Pre-increment, so the returned value is the new sequence number; a runnable holding a
     * smaller number knows a newer request has started.
     */
    fun incrementMovieDetailsTmdbSeq(): Int = ++tmdbUiSeq

    private fun updateFavoriteUI() {
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0)
    }

    /**
     * The player is prepared with playWhenReady false, so it buffers but starts only through
     * togglePlayback; the placeholder is shown again to cover the previous movie's last frame.
     */
    private fun loadMovie(streamId: Int, name: String, icon: String?, container: String) {
        currentStreamId = streamId
        // A TMDB answer still on its way for the movie shown before is dropped.
        tmdbUiSeq++
        currentStreamUrl = "$currentDns/movie/$currentUser/$currentPass/$streamId.$container"
        tvTitle.text = name
        ImageLoadHelper.loadPoster(ivPlaceholder, icon)
        ImageLoadHelper.loadPoster(ivBg, icon)
        ivPlaceholder.visibility = View.VISIBLE; ivPlayIcon.visibility = View.VISIBLE
        val mediaItem = MediaItem.fromUri(currentStreamUrl)
        player?.setMediaItem(mediaItem); player?.prepare(); player?.volume = 1.0f; player?.playWhenReady = false
        fetchMovieDetails()
    }

    /**
     * Pausing leaves the placeholder hidden; it comes back only when loadMovie runs for another
     * movie.
     */
    private fun togglePlayback() {
        player?.let { if (it.isPlaying) it.pause() else { it.play(); ivPlaceholder.visibility = View.GONE } }
    }

    private fun openFullScreen() {
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("VIDEO_URL", currentStreamUrl)
        intent.putStringArrayListExtra("VIDEO_URLS", ArrayList(StreamUrlHelper.buildVodCandidates(currentStreamUrl, currentContainer)))
        intent.putExtra("PREFERRED_CONTAINER", currentContainer)
        intent.putExtra("PROGRESS_KEY", PlaybackProgressStore.vodKey(currentStreamId))
        // Lets full screen continue from the preview's position; 0 when no player exists.
        intent.putExtra("START_POSITION", player?.currentPosition ?: 0L)
        startActivity(intent)
    }

    private fun fetchMovieDetails() {
        // Captured at request time so a late answer for a movie replaced by a suggestion is
        // ignored.
        val streamId = currentStreamId
        repository.getXtreamApi(currentDns).getVodInfo(currentUser, currentPass, "get_vod_info", streamId).enqueue(object : Callback<VodInfoResponse> {
            override fun onResponse(call: Call<VodInfoResponse>, response: Response<VodInfoResponse>) {
                // A non-successful response, or one for a movie no longer shown, leaves the texts
                // unchanged. A missing body or info fills in the defaults below.
                if (response.isSuccessful && streamId == currentStreamId) {
                    val info = response.body()?.info
                    // Each missing field falls back on its own, e.g. a missing release date gives
                    // "United States | N/A | Movie" while the other texts still show real data.
                    tvRating.text = info?.rating ?: "0.0"
                    tvSubtitle.text = "United States | ${info?.releaseDate ?: "N/A"} | Movie"
                    tvGenresList.text = info?.genre ?: "N/A"
                    tvDirector.text = "Director : ${info?.director ?: "N/A"}"
                    tvCast.text = "Cast : ${info?.cast ?: "N/A"}"
                    fullSynopsis = info?.plot ?: "Sem sinopse disponível."
                    tvSynopsis.text = "Synopsis : $fullSynopsis"
                    // Runs only for a successful answer about the movie still shown; info may be
                    // null here.
                    DetailsEnrichmentStarter.afterMovieInfoLoaded(this@MovieDetailsActivity, info)
                }
            }
            // Network or parsing failure: the same defaults as a missing body, plus a toast, and
            // no enrichment.
            override fun onFailure(call: Call<VodInfoResponse>, t: Throwable) {
                if (streamId == currentStreamId) {
                    tvRating.text = "0.0"
                    tvSubtitle.text = "United States | N/A | Movie"
                    tvGenresList.text = "N/A"
                    tvDirector.text = "Director : N/A"
                    tvCast.text = "Cast : N/A"
                    fullSynopsis = "Sem sinopse disponível."
                    tvSynopsis.text = "Synopsis : $fullSynopsis"
                    Toast.makeText(this@MovieDetailsActivity, "Falha ao carregar detalhes", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Runs only from onCreate; when DataHolder has no data the list keeps its layout manager but
     * gets no adapter and stays empty.
     */
    private fun fetchSuggestedMovies() {
        val rv = findViewById<RecyclerView>(R.id.rv_suggested)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        if (DataHolder.isDataLoaded()) {
            val allMovies = DataHolder.allMovies
            
            val filtered = if (isKidsContent) {
                // Conteúdo infantil: mostrar apenas filmes de categorias infantis
                val kidsCategories = DataHolder.vodCategories.filter { it.categoryName.contains("INFANTIL", true) || it.categoryName.contains("KIDS", true) }.map { it.categoryId }
                allMovies.filter { it.categoryId in kidsCategories }
            } else {
                // Conteúdo comum: remover conteúdo adulto
                allMovies.filter { 
                    // A null name becomes empty so only the category check can mark the movie as
                    // adult.
                    val name = it.getName() ?: ""
                    !isAdultContent(name, it.categoryId)
                }
            }

            // New random order on each call; take returns fewer than 15 when the filter leaves
            // fewer, and an empty list gives an empty adapter.
            val random = filtered.shuffled().take(15)
            rv.adapter = SuggestedAdapter(random)
        }
    }

    /**
     * Pausing here stops the preview from playing behind PlayerActivity or when the app goes to
     * the background.
     */
    override fun onPause() { super.onPause(); player?.pause() }
    /**
     * Back from the player, the watch button and progress show the position saved there.
     */
    override fun onResume() { super.onResume(); MovieDetailsWatchUiHelper.applyFromActivity(this) }
    /**
     * Releases the preview player's decoders and network resources.
     */
    override fun onDestroy() { super.onDestroy(); player?.release() }

    companion object {
        /** Starts the TMDB backdrop, title, synopsis and logo lookup for this screen off the main thread. */
        @JvmStatic
        fun startTmdbMeta(activity: FragmentActivity, iv: ImageView, title: String?, isMovie: Boolean, existingCover: String?,
                          tvTitle: TextView?, tvSyn: TextView?, year: Int, tmdb: Int) {
            // Each call starts a new plain thread; the runnable receives the views it will update.
            Thread(TmdbBackdropMetaRunnable.create(activity, iv, title, isMovie, existingCover, tvTitle, tvSyn, year, tmdb)).start()
        }
    }

    /**
     * Inner class, so its click handler can rewrite the activity's current* fields and call
     * loadMovie.
     */
    inner class SuggestedAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<SuggestedAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false))
        override fun onBindViewHolder(h: VH, pos: Int) {
            val m = list[pos]
            h.tv.text = m.getName()
            ImageLoadHelper.loadPoster(h.iv, m.getStreamIcon())
            // Fields are updated before loadMovie so the favorite star, history entry and later
            // full-screen launch all refer to the picked movie.
            h.itemView.setOnClickListener { 
                currentStreamId = m.getStreamId()
                currentIcon = m.getStreamIcon()
                currentContainer = m.getContainerExtension() ?: "mp4"
                currentCategoryId = m.categoryId ?: ""
                isFavorite = HistoryManager.isFavorite(this@MovieDetailsActivity, currentStreamId, ContentType.VOD)
                updateFavoriteUI()
                loadMovie(m.getStreamId(), m.getName(), m.getStreamIcon(), currentContainer)
                HistoryManager.addToHistory(this@MovieDetailsActivity, HistoryItem(currentStreamId, m.getName(), currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId))
            }
        }
        override fun getItemCount() = list.size
        /**
         * Holds the poster and name views looked up once per inflated item.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
    }
}
