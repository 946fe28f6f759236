/*
 * Builds a video-on-demand home screen for one content kind, chosen by the TYPE extra (movies when
 * it is absent). onCreate binds the views, wires buttons that open the search, filter and details
 * screens with that type, then fills a banner and two horizontal poster rows. The fill step takes
 * movie or series data from DataHolder, filters it by keywords in the category names, hides adult
 * titles and sorts the rest newest first. It shows one random item in the banner and lists the
 * others, plus a continue row built from PlaybackResumeManager progress. The banner and every
 * poster open the same details launcher, which branches on the item's class.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class UnitvVodHomeActivity : AppCompatActivity() {
    /**
     * The content kind. onCreate overwrites it before any view work, so populate and every
     * launched intent read the final value.
     */
    private var type = "movies"
    private lateinit var ivBanner: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvBannerTitle: TextView
    private lateinit var tvBannerLabel: TextView
    private lateinit var rvVertical: RecyclerView
    private lateinit var rvContinue: RecyclerView
    private lateinit var cardBanner: View
    /**
     * Holds the item that populateMovies or populateSeries picked for the banner: a VodStream, a
     * SeriesStream, or null when the filtered list is empty. The banner click passes it to
     * openItem, which does nothing for null.
     */
    private var bannerItem: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_unitv_vod_home)
        // This must run before populate, because the title, data source and filters all branch on
        // type. An unknown value such as "docs" falls through to the movie path, with title FILMES
        // and no category filtering.
        type = intent.getStringExtra("TYPE") ?: "movies"
        // bindViews must come first: setupActions and populate read the lateinit fields, and
        // touching them before assignment throws UninitializedPropertyAccessException.
        bindViews()
        setupActions()
        populate()
    }

    private fun bindViews() {
        ivBanner = findViewById(R.id.iv_vod_banner)
        tvTitle = findViewById(R.id.tv_vod_home_title)
        tvBannerTitle = findViewById(R.id.tv_vod_banner_title)
        tvBannerLabel = findViewById(R.id.tv_vod_banner_label)
        rvVertical = findViewById(R.id.rv_vod_vertical_posters)
        rvContinue = findViewById(R.id.rv_vod_continue)
        cardBanner = findViewById(R.id.card_vod_banner)

        // Both rows scroll sideways. Without a layout manager, RecyclerView lays out no items.
        rvVertical.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvContinue.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    private fun setupActions() {
        findViewById<View>(R.id.btn_vod_home_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_vod_home_search).setOnClickListener {
            // Forwarding TYPE keeps search scoped to the same content kind as this screen.
            startActivity(Intent(this, UnitvVodSearchActivity::class.java).putExtra("TYPE", type))
        }
        findViewById<View>(R.id.btn_vod_home_filter).setOnClickListener {
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("MODE", "categories"))
        }
        tvTitle.setOnClickListener {
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("MODE", "categories"))
        }
        // Reads bannerItem only at click time, so it opens whatever populate last stored.
        cardBanner.setOnClickListener { openItem(bannerItem) }

        // Botões de filtros rápidos.
        findViewById<View>(R.id.btn_vod_all).setOnClickListener {
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("MODE", "categories"))
        }

        findViewById<View>(R.id.btn_vod_genre).setOnClickListener {
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("MODE", "categories"))
        }

        findViewById<View>(R.id.btn_vod_year).setOnClickListener {
            // Opens the filter screen with a fixed YEAR string and no MODE extra, unlike the other
            // filter buttons.
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("YEAR", "2026"))
        }

        findViewById<View>(R.id.btn_vod_cinema).setOnClickListener {
            // Opens search prefilled with a QUERY instead of the filter screen.
            startActivity(Intent(this, UnitvVodSearchActivity::class.java).putExtra("TYPE", type).putExtra("QUERY", "cinema"))
        }

        findViewById<View>(R.id.btn_vod_recent).setOnClickListener {
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("MODE", "content"))
        }

        findViewById<View>(R.id.btn_vod_more_categories).setOnClickListener {
            startActivity(Intent(this, UnitvVodFilterActivity::class.java).putExtra("TYPE", type).putExtra("MODE", "categories"))
        }
    }

    private fun populate() {
        // Maps the type to its heading. For example, "anime" gives ANIMES and "kids" gives KIDS.
        tvTitle.text = when (type) {
            "series" -> "SÉRIES"
            "kids" -> "KIDS"
            "anime" -> "ANIMES"
            "novelas" -> "NOVELAS"
            else -> "FILMES"
        }
        tvBannerLabel.text = tvTitle.text

        // Series, anime and novelas come from the series catalogue. Movies, kids and any other
        // type come from the movie catalogue.
        when (type) {
            "series", "anime", "novelas" -> populateSeries()
            else -> populateMovies()
        }
    }

    private fun populateMovies() {
        // Adult titles are dropped by name before any category check.
        var items = DataHolder.allMovies.filter { !isAdultName(it.name) }
        items = items.filter { movie ->
            val cat = DataHolder.vodCategories.find { it.categoryId == movie.categoryId }?.categoryName.orEmpty()
            when (type) {
                "kids" -> isKidsCategory(cat) || movie.name.contains("desenho", true)
                "movies" -> !isKidsCategory(cat) && !isAnimeCategory(cat) && !isNovelaCategory(cat)
                else -> true
            }
        }.sortedByDescending { it.vodOrderKey() }

        // Shuffling a copy picks a random banner on each populate, whatever the sort order. The
        // sorted items list stays unchanged for the rows below.
        val bestBanner = items.shuffled().firstOrNull()
        bannerItem = bestBanner
        if (bestBanner != null) {
            tvBannerTitle.text = bestBanner.name
            loadImage(bestBanner.backdropPath?.firstOrNull() ?: bestBanner.streamIcon, ivBanner)
        }

        // The progress key is "vod_" plus the stream id. Stream 42, for example, is checked as
        // "vod_42".
        val continueItems = items.filter { PlaybackResumeManager.hasProgress(this, "vod_${it.streamId}") }
        // Removes the banner's item from the main row so it is not shown twice, then caps the row
        // at 14 posters.
        rvVertical.adapter = VodPosterAdapter(items.filter { it.streamId != bestBanner?.streamId }.take(14), type)
        rvContinue.adapter = VodPosterAdapter(continueItems.take(10), type)
        // The continue heading and its row hide together when nothing has saved progress.
        findViewById<TextView>(R.id.tv_vod_continue_title).visibility = if (continueItems.isEmpty()) View.GONE else View.VISIBLE
        rvContinue.visibility = if (continueItems.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun populateSeries() {
        val cats = DataHolder.seriesCategories
        var items = DataHolder.allSeries.filter { serie ->
            val cat = cats.find { it.categoryId == serie.categoryId }?.categoryName.orEmpty()
            when (type) {
                "anime" -> isAnimeCategory(cat) || serie.name.contains("anime", true)
                "novelas" -> isNovelaCategory(cat) || serie.name.contains("novela", true)
                "series" -> !isAnimeCategory(cat) && !isNovelaCategory(cat) && !isKidsCategory(cat) && !isAdultName(cat)
                else -> !isAdultName(cat)
            }
        }.filter { !isAdultName(it.name) }.sortedByDescending { it.seriesOrderKey() }

        val bestBanner = items.shuffled().firstOrNull()
        bannerItem = bestBanner
        if (bestBanner != null) {
            tvBannerTitle.text = bestBanner.name
            loadImage(bestBanner.cover, ivBanner)
        }

        // Series progress is matched by key prefix, because each saved key also carries more after
        // the series id.
        val savedSeries = PlaybackResumeManager.savedKeys(this)
        // The trailing underscore matters. For series 7 the prefix is "series_7_", which does not
        // match a key starting "series_70_".
        val recentlyWatched = items.filter { serie -> savedSeries.any { it.startsWith("series_${serie.seriesId}_") } }

        // Same banner exclusion and 14-item cap as the movie path, keyed on seriesId.
        rvVertical.adapter = SeriesPosterAdapter(items.filter { it.seriesId != bestBanner?.seriesId }.take(14), type)
        rvContinue.adapter = SeriesPosterAdapter(recentlyWatched.take(10), type)
        findViewById<TextView>(R.id.tv_vod_continue_title).visibility = if (recentlyWatched.isEmpty()) View.GONE else View.VISIBLE
        rvContinue.visibility = if (recentlyWatched.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Accepts the untyped banner item or a poster item. Anything that is neither a VodStream nor a
     * SeriesStream, including null, starts nothing.
     */
    private fun openItem(item: Any?) {
        when (item) {
            is VodStream -> startActivity(Intent(this, MovieDetailsActivity::class.java)
                .putExtra("STREAM_ID", item.streamId)
                .putExtra("MOVIE_NAME", item.name)
                .putExtra("STREAM_ICON", item.streamIcon)
                .putExtra("CONTAINER", item.containerExtension)
                .putExtra("CATEGORY_ID", item.categoryId))
            is SeriesStream -> startActivity(Intent(this, SeriesDetailsActivity::class.java)
                .putExtra("SERIES_ID", item.seriesId)
                .putExtra("SERIES_NAME", item.name)
                .putExtra("SERIES_COVER", item.cover)
                .putExtra("CATEGORY_ID", item.categoryId))
        }
    }

    /**
     * Binds each category name to a chip and hands the tapped Category to the click callback.
     */
    inner class CategoryChipAdapter(private val cats: List<com.belbenix.unitvpro.Category>, val click: (com.belbenix.unitvpro.Category) -> Unit) :
        RecyclerView.Adapter<CategoryChipAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(layoutInflater.inflate(R.layout.item_unitv_vod_home_category, parent, false))
        }
        override fun getItemCount() = cats.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val cat = cats[position]
            holder.tv.text = cat.categoryName
            holder.itemView.setOnClickListener { click(cat) }
        }
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_category_name)
        }
    }

    /**
     * An inner class so that binding can call the activity's loadImage and openItem. Posters use
     * streamIcon, while the banner prefers the first backdrop.
     */
    inner class VodPosterAdapter(private val items: List<VodStream>, private val sourceType: String) : RecyclerView.Adapter<VodPosterAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(layoutInflater.inflate(R.layout.item_unitv_vod_home_poster, parent, false))
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = item.name
            loadImage(item.streamIcon, holder.img)
            holder.itemView.setOnClickListener { openItem(item) }
        }
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.iv_home_poster)
            val title: TextView = v.findViewById(R.id.tv_home_title)
        }
    }

    /**
     * Mirrors VodPosterAdapter for series, using cover as the poster image.
     */
    inner class SeriesPosterAdapter(private val items: List<SeriesStream>, private val sourceType: String) : RecyclerView.Adapter<SeriesPosterAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(layoutInflater.inflate(R.layout.item_unitv_vod_home_poster, parent, false))
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = item.name
            loadImage(item.cover, holder.img)
            holder.itemView.setOnClickListener { openItem(item) }
        }
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.iv_home_poster)
            val title: TextView = v.findViewById(R.id.tv_home_title)
        }
    }

    /**
     * Uses the added value when it parses as a Long. Otherwise it falls back to the id: added
     * "abc" or null with streamId 42 gives key 42.
     */
    private fun VodStream.vodOrderKey(): Long = added?.toLongOrNull() ?: streamId.toLong()
    private fun SeriesStream.seriesOrderKey(): Long = added?.toLongOrNull() ?: seriesId.toLong()
    /**
     * Null-safe, case-insensitive substring test, so "Desenhos Animados" counts as kids.
     */
    private fun isKidsCategory(name: String?): Boolean = (name ?: "").let { it.contains("kids", true) || it.contains("infantil", true) || it.contains("criança", true) || it.contains("desenho", true) }
    private fun isAnimeCategory(name: String?): Boolean = (name ?: "").contains("anime", true) || (name ?: "").contains("animes", true)
    /**
     * Also treats any name containing "globo" as a novela category.
     */
    private fun isNovelaCategory(name: String?): Boolean = (name ?: "").let { it.contains("novela", true) || it.contains("novelas", true) || it.contains("globo", true) }
    /**
     * Substring matching is broad: "Adulto" matches "adult", and any title containing "+18" is
     * hidden.
     */
    private fun isAdultName(name: String?): Boolean = (name ?: "").let { listOf("adult", "xxx", "+18", "porno", "erótico", "onlyfans").any { tag -> it.contains(tag, true) } }
    private fun loadImage(url: String?, image: ImageView) {
        // Glide ties the request to this activity's lifecycle. The same panel drawable shows while
        // loading and when loading fails.
        Glide.with(this).load(url).placeholder(R.drawable.bg_unitv_original_glass_panel).error(R.drawable.bg_unitv_original_glass_panel).into(image)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back finishes the screen directly and returns true to consume the key.
            KeyEvent.KEYCODE_BACK -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
