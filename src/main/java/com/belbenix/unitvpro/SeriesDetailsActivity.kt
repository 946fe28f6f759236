/*
 * Shows one series from an Xtream-style panel: it plays episodes in a small embedded ExoPlayer,
 * lists them in groups, and offers random suggested series, a favorite toggle and a full-screen
 * player. onCreate reads the panel credentials, binds the views and builds the player, then starts
 * fetchSeriesInfo and fetchSuggestedSeries; their callbacks fill the text views and the three
 * horizontal lists. fetchSeriesInfo fills episodesMap and the seasons labels.
 * resolveEpisodesForSeason turns a label back into episodes, and playEpisode builds the stream URL
 * that openFullScreen later hands on. Choosing a suggested series reloads this same screen by
 * resetting the current-series fields and repeating those fetches.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivity : AppCompatActivity() {

    private val repository = UnitVApp.instance.repository
    /**
     * Stays -1 when the launching intent has no SERIES_ID extra; public so code outside the class
     * can read the series being shown.
     */
    @JvmField var currentSeriesId: Int = -1
    /**
     * Empty until playEpisode runs; openFullScreen refuses to open while it is empty, and choosing
     * a suggested series empties it again.
     */
    private var currentStreamUrl: String = ""
    /**
     * The id of the playing episode, compared with each row's id by EpisodesAdapter to choose its
     * highlighted background.
     */
    private var currentEpisodeId: String = ""
    /**
     * Panel address and credentials from XTREAM_PREFS; every API call and stream URL here is built
     * from them, so they are read before any fetch starts.
     */
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""

    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    private lateinit var pbMiniLoading: ProgressBar
    private lateinit var ivBg: ImageView
    lateinit var tvTitle: TextView
    private lateinit var tvRating: TextView
    lateinit var tvSubtitle: TextView
    private lateinit var tvSeasonCount: TextView
    private lateinit var tvGenresList: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvCast: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnFavorite: TextView
    
    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var rvSuggested: RecyclerView

    private var player: ExoPlayer? = null
    private var fullSynopsis: String = ""
    @JvmField var seasons: MutableList<String> = mutableListOf()
    /**
     * Episodes keyed by the panel's season key, as a string; filled by fetchSeriesInfo and emptied
     * by showInfoFailure.
     */
    private var episodesMap: Map<String, List<Episode>> = emptyMap()
    private var currentCategoryId: String? = null
    private var currentCover: String? = null
    private var isFavorite = false
    /** Sequence of the latest TMDB request; the UI runnables drop results of older ones. */
    @JvmField var tmdbUiSeq = 0
    @JvmField var tmdbLogoUrl: String? = null
    /**
     * Stays -1 until resolveEffectiveSeriesTmdbId finds a positive id.
     */
    @JvmField var seriesTmdbId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_details)

        // Read before initUI and the fetches, since fetchSeriesInfo and fetchSuggestedSeries build
        // their requests from these values.
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        currentDns = prefs.getString("DNS", "") ?: ""
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        // Must run before any code below touches a view, because the view fields are lateinit and
        // only assigned there.
        initUI()
        
        currentSeriesId = intent.getIntExtra("SERIES_ID", -1)
        currentCategoryId = intent.getStringExtra("CATEGORY_ID")
        val sName = intent.getStringExtra("SERIES_NAME") ?: ""
        currentCover = intent.getStringExtra("SERIES_COVER")
        
        // The favorite flag is read from HistoryManager once here; after that the click handler
        // flips it locally in step with toggleFavorite.
        isFavorite = HistoryManager.isFavorite(this, currentSeriesId, ContentType.SERIES)
        updateFavoriteUI()

        loadSeries(sName, currentCover)
        fetchSeriesInfo()
        fetchSuggestedSeries()
        MovieDetailsHeroPrefetchHelper.onSeriesDetailsOpen(this, currentSeriesId, sName)
        MovieDetailsFocusHelper.wireSeriesActionsFocus(this)
        
        // Every opening of the screen, including reopening the same series, is recorded in history
        // with the category it came from.
        HistoryManager.addToHistory(this, HistoryItem(currentSeriesId, sName, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
    }

    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view)
        ivPlaceholder = findViewById(R.id.iv_player_placeholder)
        ivPlayIcon = findViewById(R.id.iv_play_icon_center)
        pbMiniLoading = findViewById(R.id.pb_mini_loading)
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        tvTitle = findViewById(R.id.tv_title)
        tvRating = findViewById(R.id.tv_rating)
        tvSubtitle = findViewById(R.id.tv_subtitle)
        tvSeasonCount = findViewById(R.id.tv_season_count)
        tvGenresList = findViewById(R.id.tv_genres_list)
        tvDirector = findViewById(R.id.tv_director)
        tvCast = findViewById(R.id.tv_cast)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnFavorite = findViewById(R.id.btn_favorite)

        rvSeasons = findViewById(R.id.rv_seasons)
        rvEpisodes = findViewById(R.id.rv_episodes)
        rvSuggested = findViewById(R.id.rv_suggested)

        // All three lists scroll sideways.
        rvSeasons.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvEpisodes.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvSuggested.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        findViewById<View>(R.id.card_player).setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.btn_full_screen).setOnClickListener { openFullScreen() }
        findViewById<View>(R.id.btn_seasons).setOnClickListener { SeriesSeasonsDialog(this).show() }
        
        btnFavorite.setOnClickListener {
            // The local flag is flipped and the star redrawn before the stored favorite is
            // toggled, so the icon changes even before the toast appears.
            isFavorite = !isFavorite
            updateFavoriteUI()
            HistoryManager.toggleFavorite(this, HistoryItem(
                currentSeriesId,
                tvTitle.text.toString(),
                currentCover,
                ContentType.SERIES,
                categoryId = currentCategoryId
            ))
            val msg = if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }

        // Every media request from the embedded player goes through the app's streaming OkHttp
        // client and sends this fixed browser User-Agent.
        val okHttpClient = UnitVApp.instance.networkManager.streamingOkHttpClient
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")

        // DefaultMediaSourceFactory chooses the source type from each URI and fetches its data
        // through the OkHttp factory above.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        playerView.player = player
        
        // The centre play icon is hidden only while playing, and the small spinner is shown only
        // in the buffering state.
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE
            }
            override fun onPlaybackStateChanged(state: Int) {
                pbMiniLoading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Matches case-insensitive substrings, so a name such as "Series XXX Special" counts. With a
     * null categoryId, or an id missing from DataHolder.seriesCategories, only the name is
     * checked.
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val adultKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { name.contains(it, ignoreCase = true) }) return true
        if (categoryId != null) {
            val category = DataHolder.seriesCategories.find { it.categoryId == categoryId }
            if (category != null && adultKeywords.any { category.categoryName.contains(it, ignoreCase = true) }) return true
        }
        return false
    }

    private fun updateFavoriteUI() {
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0)
    }

    /**
     * Shows the title and cover before the info request answers; the cover fills both the player
     * placeholder and the background.
     */
    private fun loadSeries(name: String?, cover: String?) {
        tvTitle.text = name
        Glide.with(this).load(cover).centerCrop().into(ivPlaceholder)
        Glide.with(this).load(cover).centerCrop().into(ivBg)
        ivPlaceholder.visibility = View.VISIBLE
        ivPlayIcon.visibility = View.VISIBLE
    }

    private fun fetchSeriesInfo() {
        val api = repository.getXtreamApi(currentDns)
        // Retrofit runs these callbacks on the main thread on Android, so the views are set
        // directly. A non-2xx response or a network failure goes to showInfoFailure; a successful
        // response with a null body or info falls back to the default texts.
        api.getSeriesInfo(currentUser, currentPass, "get_series_info", currentSeriesId).enqueue(object : Callback<SeriesInfoResponse> {
            override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                if (response.isSuccessful) {
                    val info = response.body()?.info
                    tvRating.text = info?.rating ?: "0.0"
                    // The country and the word Series are fixed text; only the release date comes
                    // from the panel.
                    tvSubtitle.text = "Brazil | ${info?.releaseDate ?: "N/A"} | Series"
                    tvGenresList.text = info?.genre ?: "N/A"
                    tvDirector.text = "Director : ${info?.director ?: "N/A"}"
                    tvCast.text = "Cast : ${info?.cast ?: "N/A"}"
                    fullSynopsis = info?.plot ?: "Sem sinopse disponível."
                    tvSynopsis.text = "Synopsis : $fullSynopsis"

                    // seasons is cleared in place instead of replaced, so the list already given
                    // to SeasonsAdapter stays the same object.
                    episodesMap = response.body()?.episodes ?: emptyMap()
                    seasons.clear()
                    
                    // Lógica para agrupar episódios por intervalos de 20
                    val allEpisodes = episodesMap.values.flatten().sortedBy { it.episodeNum }
                    if (allEpisodes.isNotEmpty()) {
                        val chunkSize = 20
                        // Episodes are grouped into labels of 20 by position. With 45 episodes the
                        // labels are "1-20", "21-40" and "41-45", the last one holding only the
                        // remainder.
                        for (i in 0 until allEpisodes.size step chunkSize) {
                            val start = i + 1
                            val end = minOf(i + chunkSize, allEpisodes.size)
                            seasons.add("$start-$end")
                        }
                    } else {
                        // Only when no episode exists at all are the raw season keys used as
                        // labels, ordered numerically, with non-numeric keys sorting as 0.
                        seasons = episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 }.toMutableList()
                    }

                    // Counts season keys and all episodes, so three seasons holding 45 episodes
                    // read "S3 - E45".
                    tvSeasonCount.text = "S${episodesMap.size} - E${allEpisodes.size}"
                    updateSeasonsAdapter()
                    // The first label is loaded right away; it matches SeasonsAdapter, which
                    // starts with position 0 selected.
                    if (seasons.isNotEmpty()) updateEpisodesAdapter(seasons[0])
                    // Runs on both paths where the body is present or absent; info may be null
                    // here.
                    DetailsEnrichmentStarter.afterSeriesInfoLoaded(this@SeriesDetailsActivity, info)
                } else {
                    showInfoFailure()
                }
            }
            // When the request fails, the screen keeps the title and cover set by loadSeries and
            // shows the fallback texts with no episodes.
            override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) { showInfoFailure() }
        })
    }

    private fun updateSeasonsAdapter() {
        // A new adapter is built on every call, which resets its highlighted row to the first
        // label.
        rvSeasons.adapter = SeasonsAdapter(seasons, { range -> updateEpisodesAdapter(range) })
    }

    private fun updateEpisodesAdapter(range: String) {
        // The episode rows come from resolveEpisodesForSeason, and tapping a row starts playback
        // in the embedded player.
        rvEpisodes.adapter = EpisodesAdapter(resolveEpisodesForSeason(range), { episode -> playEpisode(episode) })
    }

    /**
     * Clears every field fetchSeriesInfo would have set, so a failed reload after choosing a
     * suggested series shows none of the previous series' data.
     */
    private fun showInfoFailure() {
        tvRating.text = "0.0"
        tvSubtitle.text = "Brazil | N/A | Series"
        tvGenresList.text = "N/A"
        tvDirector.text = "Director : N/A"
        tvCast.text = "Cast : N/A"
        fullSynopsis = "Sem sinopse disponível."
        tvSynopsis.text = "Synopsis : $fullSynopsis"
        episodesMap = emptyMap()
        seasons.clear()
        updateSeasonsAdapter()
        // Set directly with an empty list because, with no labels left, there is nothing to pass
        // to updateEpisodesAdapter.
        rvEpisodes.adapter = EpisodesAdapter(emptyList(), { episode -> playEpisode(episode) })
        Toast.makeText(this, "Falha ao carregar episódios", Toast.LENGTH_SHORT).show()
    }

    fun resolveEpisodesForSeason(range: String): List<Episode> {
        // Season keys are sorted numerically, with non-numeric keys treated as 0, and within each
        // season episodes are sorted by episode number before all of them are joined.
        val allEpisodes = episodesMap.entries.sortedBy { it.key.toIntOrNull() ?: 0 }.flatMap { e -> e.value.sortedBy { it.episodeNum } }
        // A label with "-" is one of the ranges built in fetchSeriesInfo. The range is inclusive
        // and counts positions in the list ordered by season, then episode number. Any other
        // label is looked up as a season key.
        return if (range.contains("-")) {
            val parts = range.split("-")
            val start = parts[0].toInt()
            val end = parts[1].toInt()
            // For "21-40" this drops the first 20 episodes and takes the next 20; for "41-45" on
            // 45 episodes it drops 40 and takes 5.
            allEpisodes.drop(start - 1).take(end - start + 1)
        } else {
            episodesMap[range] ?: emptyList()
        }
    }

    /**
     * Public wrapper, so code outside the class can start an episode through the private
     * playEpisode.
     */
    fun playEpisodeFromModal(episode: Episode) = playEpisode(episode)

    private fun playEpisode(episode: Episode) {
        currentEpisodeId = episode.id ?: ""
        // The URL has the form dns/series/user/pass/id.extension; when the episode has no
        // container extension it ends in .mp4.
        currentStreamUrl = "$currentDns/series/$currentUser/$currentPass/${episode.id}.${episode.containerExtension ?: "mp4"}"
        // Replaces whatever was playing, and playWhenReady starts playback as soon as it is
        // prepared; the cover placeholder is hidden so the video shows.
        player?.setMediaItem(MediaItem.fromUri(currentStreamUrl))
        player?.prepare()
        player?.playWhenReady = true
        ivPlaceholder.visibility = View.GONE
    }

    /**
     * Pre-increments and returns the new value, so the first request gets 1 and each later request
     * makes every earlier number stale.
     */
    fun incrementSeriesDetailsTmdbSeq(): Int = ++tmdbUiSeq

    private fun togglePlayback() {
        // A no-op before any episode has been prepared, because play on an empty player has
        // nothing to start.
        player?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    private fun openFullScreen() {
        if (currentStreamUrl.isEmpty()) {
            Toast.makeText(this, "Selecione um episódio primeiro", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", currentStreamUrl)
            // Takes the text after the last dot of the stream URL, which playEpisode always ends
            // with the container extension; "mp4" is used only if there is no dot.
            val extension = currentStreamUrl.substringAfterLast('.', "mp4")
            putStringArrayListExtra("VIDEO_URLS", ArrayList(StreamUrlHelper.buildVodCandidates(currentStreamUrl, extension)))
            putExtra("PREFERRED_CONTAINER", extension)
            putExtra("PROGRESS_KEY", PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId))
            // Full screen resumes from the embedded player's position, or from 0 when there is no
            // player.
            putExtra("START_POSITION", player?.currentPosition ?: 0L)
        }
        startActivity(intent)
    }

    private fun fetchSuggestedSeries() {
        // Two nested loads: categories first to know which ones are anime, then the series of the
        // current category, or of "0" when no category came with the intent.
        repository.loadSeriesCategories(currentDns, currentUser, currentPass) { categories ->
            val animeKeywords = listOf("Anime", "Crunchyroll")
            val animeCategories = categories.filter { cat -> animeKeywords.any { cat.categoryName.contains(it, ignoreCase = true) } }
            val animeIds = animeCategories.map { it.categoryId }
            // True only when the current category is itself one of the anime categories; with a
            // null category it is always false.
            val isAnimeContext = currentCategoryId != null && animeIds.contains(currentCategoryId)

            repository.loadSeries(currentDns, currentUser, currentPass, currentCategoryId ?: "0") { allSeries ->
                val filtered = if (isAnimeContext) {
                    allSeries.filter { it.categoryId != null && animeIds.contains(it.categoryId) }
                } else {
                    allSeries.filter { !isAdultContent(it.name ?: "", it.categoryId) }
                }

                // A fresh random pick of at most 15 each time, so suggestions change whenever this
                // runs.
                val randomSuggestions = filtered.shuffled().take(15)

                // The adapter is swapped on the main thread because RecyclerView may only be
                // changed from it.
                runOnUiThread {
                    rvSuggested.adapter = SuggestedSeriesAdapter(randomSuggestions)
                }
            }
        }
    }

    inner class SeasonsAdapter(private val list: List<String>, val onClick: (String) -> Unit,
                               private val inModal: Boolean = false, private val episodesRv: RecyclerView? = null) : RecyclerView.Adapter<SeasonsAdapter.VH>() {
        /**
         * Starts at 0 to match the first label that fetchSeriesInfo loads on its own.
         */
        private var selectedPos = 0
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tv_season_name) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = list[position]
            // The selected row gets the first colour and every other row the second.
            holder.tv.setTextColor(if (selectedPos == position) 0xFFD32F2F.toInt() else 0xFFFFFFFF.toInt())
            // In the seasons modal the selected row is marked, and RIGHT moves into the episodes.
            if (inModal) holder.itemView.isSelected = selectedPos == position
            // With an episodes list supplied, the D-pad key listener is attached to every row.
            if (episodesRv != null) holder.itemView.setOnKeyListener(DpadSeasonKeyListener(episodesRv))
            holder.itemView.setOnClickListener { 
                val old = selectedPos
                selectedPos = holder.adapterPosition
                // Both the old and the new rows are rebound, so the highlight moves without
                // redrawing the whole list.
                notifyItemChanged(old)
                notifyItemChanged(selectedPos)
                onClick(list[position]) 
            }
        }
        override fun getItemCount() = list.size
    }

    inner class EpisodesAdapter(private val list: List<Episode>, val onClick: (Episode) -> Unit,
                                private val inModal: Boolean = false, private val seasonsRv: RecyclerView? = null) : RecyclerView.Adapter<EpisodesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { 
            val tv: TextView = v.findViewById(R.id.tv_episode_num)
            val btn: View = v.findViewById(R.id.layout_episode_item)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))
        
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.episodeNum.toString()
            
            // A row is highlighted when its id equals the playing episode's id, so it survives
            // switching labels and coming back.
            val isSelected = item.id == currentEpisodeId
            if (isSelected) {
                holder.btn.setBackgroundResource(R.drawable.bg_episode_selected_selector)
            } else {
                holder.btn.setBackgroundResource(R.drawable.bg_episode_normal_selector)
            }
            
            // In the seasons modal LEFT moves back to the seasons.
            if (inModal && seasonsRv != null) holder.btn.setOnKeyListener(DpadEpisodeKeyListener(seasonsRv))
            holder.btn.setOnClickListener { 
                // onClick runs first, so currentEpisodeId is already updated when
                // notifyDataSetChanged rebinds every row and moves the highlight.
                onClick(item) 
                notifyDataSetChanged()
            }
        }
        override fun getItemCount() = list.size
    }

    companion object {
        /** Starts the TMDB backdrop, title, synopsis and logo lookup for this screen off the main thread. */
        @JvmStatic
        fun startTmdbMeta(activity: FragmentActivity, iv: ImageView, title: String?, isMovie: Boolean, existingCover: String?,
                          tvTitle: TextView?, tvSyn: TextView?, year: Int, tmdb: Int) {
            // Starts a new plain thread for every call; the runnable gets the views it fills.
            Thread(TmdbBackdropMetaRunnable.create(activity, iv, title, isMovie, existingCover, tvTitle, tvSyn, year, tmdb)).start()
        }

        /** The series title as TMDB is searched for it. */
        @JvmStatic
        fun resolveLogoSearchTitle(act: SeriesDetailsActivity, info: SeriesInfo): String =
            TmdbQueryHelper.cleanTitleForSearch(act.tvTitle.text.toString())

        /**
         * An empty string when the panel gives no release date.
         */
        @JvmStatic
        fun resolveLogoSearchReleaseDate(info: SeriesInfo): String = info.releaseDate ?: ""

        /** The series' TMDB id: the panel's, else the one the catalogue gave it; kept in seriesTmdbId. */
        @JvmStatic
        fun resolveEffectiveSeriesTmdbId(act: SeriesDetailsActivity, info: SeriesInfo): Int {
            // A missing or non-positive panel id falls back to SeriesTmdbCache; when neither is
            // positive, that value is returned and seriesTmdbId keeps its old value.
            val fromInfo = info.tmdbId ?: -1
            val id = if (fromInfo > 0) fromInfo else SeriesTmdbCache.getTmdbIdForSeries(act.currentSeriesId)
            if (id > 0) act.seriesTmdbId = id
            return id
        }
    }

    inner class SuggestedSeriesAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SuggestedSeriesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            Glide.with(holder.itemView.context).load(item.cover).into(holder.iv)
            holder.itemView.setOnClickListener {
                // The screen reloads in place: the current-series fields are replaced and the
                // stream URL and episode id cleared before the same steps onCreate runs are
                // repeated.
                currentSeriesId = item.seriesId
                currentStreamUrl = ""
                currentEpisodeId = ""
                currentCategoryId = item.categoryId
                currentCover = item.cover
                // The favorite flag is read again, because the new series may be stored as a
                // favorite or not.
                isFavorite = HistoryManager.isFavorite(this@SeriesDetailsActivity, currentSeriesId, ContentType.SERIES)
                updateFavoriteUI()
                loadSeries(item.name, item.cover)
                fetchSeriesInfo()
                fetchSuggestedSeries()
                HistoryManager.addToHistory(this@SeriesDetailsActivity, HistoryItem(currentSeriesId, item.name, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
            }
        }
        override fun getItemCount() = list.size
    }

    /**
     * Playback pauses whenever the screen leaves the foreground; the player is released only in
     * onDestroy, after which it is not used again.
     */
    override fun onPause() { super.onPause(); player?.pause() }
    override fun onDestroy() { super.onDestroy(); player?.release() }
}
