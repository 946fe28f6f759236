/*
 * Shows a filterable grid of movies and series taken from DataHolder, with a type bar, a category
 * list built at runtime for the chosen type, and year and A–Z buttons. Each button handler changes
 * currentType, currentYear, selectedCategoryId and mode, then calls updateScopedMode,
 * populateDynamicCategories and applyFilter in that order. applyFilter either hides the grid so
 * only the category list shows, or rebuilds the result list and hands it to a new Adapter. Tapping
 * a poster opens the movie or series details screen, and the search button passes on the current
 * type and category.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class UnitvVodFilterActivity : AppCompatActivity() {

    /**
     * Common row for movies and series; orderKey drives the newest-first sort and container is
     * only filled for VOD items.
     */
    data class Item(
        val id: Int,
        val name: String,
        val image: String?,
        val type: ContentType,
        val categoryId: String?,
        val container: String? = null,
        val orderKey: Long = 0L
    )

    private lateinit var rv: RecyclerView
    private lateinit var title: TextView
    private lateinit var dynamicCategories: LinearLayout
    private lateinit var typeSection: View
    /**
     * One of the type keys used in typeButtons and label; "all" is the only value that keeps the
     * type bar visible.
     */
    private var currentType = "all"
    /**
     * Empty means no year filter and no A–Z re-sort.
     */
    private var currentYear = ""
    /**
     * Empty means the whole tab; otherwise the categoryId of the tapped chip, matched exactly
     * against each stream's categoryId.
     */
    private var selectedCategoryId = ""
    /**
     * "categories" hides the grid while no category is chosen; "content" shows results.
     */
    private var mode = "content"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_unitv_vod_filter)

        currentType = intent.getStringExtra("TYPE") ?: "all"
        currentYear = intent.getStringExtra("YEAR") ?: ""
        mode = intent.getStringExtra("MODE") ?: "content"

        rv = findViewById(R.id.rv_filter_results)
        title = findViewById(R.id.tv_filter_title)
        dynamicCategories = findViewById(R.id.filter_dynamic_categories)
        typeSection = findViewById(R.id.layout_filter_type_section)

        // Five poster columns per row.
        rv.layoutManager = GridLayoutManager(this, 5)

        findViewById<View>(R.id.btn_filter_back).setOnClickListener { finish() }
        // An empty category is passed as an empty string, not omitted.
        findViewById<View>(R.id.btn_filter_search).setOnClickListener {
            val i = Intent(this, UnitvVodSearchActivity::class.java)
            i.putExtra("TYPE", currentType)
            i.putExtra("CATEGORY_ID", selectedCategoryId)
            startActivity(i)
        }

        val typeButtons = mapOf(
            R.id.filter_type_all to "all",
            R.id.filter_type_movie to "movies",
            R.id.filter_type_series to "series",
            R.id.filter_type_kids to "kids",
            R.id.filter_type_anime to "anime",
            R.id.filter_type_novelas to "novelas"
        )

        // Each type button clears the category and switches to categories mode, so the grid hides
        // until a chip is tapped; for "all" the list holds only the whole-tab chip.
        for ((id, value) in typeButtons) {
            findViewById<View>(id).setOnClickListener {
                currentType = value
                selectedCategoryId = ""
                mode = "categories"
                updateScopedMode()
                populateDynamicCategories()
                applyFilter()
            }
        }

        // Year and A–Z buttons keep type and category, but when a type other than all has no
        // category chosen, updateScopedMode inside applyFilter turns mode back to categories and
        // the grid stays hidden.
        findViewById<View>(R.id.filter_year_2026).setOnClickListener {
            currentYear = "2026"
            mode = "content"
            applyFilter()
        }

        findViewById<View>(R.id.filter_year_2025).setOnClickListener {
            currentYear = "2025"
            mode = "content"
            applyFilter()
        }

        findViewById<View>(R.id.filter_order_az).setOnClickListener {
            currentYear = "AZ"
            mode = "content"
            applyFilter()
        }

        // Runs before populateDynamicCategories so the type bar visibility matches the type from
        // the intent; applyFilter repeats it.
        updateScopedMode()
        populateDynamicCategories()
        applyFilter()
    }

    private fun updateScopedMode() {
        typeSection.visibility = if (currentType == "all") View.VISIBLE else View.GONE
        // A specific type with no category always lands in categories mode, whatever mode was set
        // before.
        if (currentType != "all" && selectedCategoryId.isBlank()) mode = "categories"
    }

    private fun populateDynamicCategories() {
        dynamicCategories.removeAllViews()
        // Adult-named categories are dropped and at most 90 are listed, after the whole-tab chip
        // whose empty id means no category filter.
        val categories = categoriesForCurrentType().filter { !isAdult(it.categoryName) }.take(90)
        addCategoryButton("Todos da aba", "")
        for (category in categories) addCategoryButton(category.categoryName, category.categoryId)
    }

    /**
     * Movies and kids chips come from VOD categories, the rest from series categories; movies and
     * series exclude names that pass the kids, anime or novela checks, and "all" yields no chips.
     */
    private fun categoriesForCurrentType(): List<Category> = when (currentType) {
        "movies" -> DataHolder.vodCategories.filter { !isKidsCategory(it.categoryName) && !isAnimeCategory(it.categoryName) && !isNovelaCategory(it.categoryName) }
        "series" -> DataHolder.seriesCategories.filter { !isAnimeCategory(it.categoryName) && !isNovelaCategory(it.categoryName) && !isKidsCategory(it.categoryName) }
        "kids" -> DataHolder.vodCategories.filter { isKidsCategory(it.categoryName) }
        "anime" -> DataHolder.seriesCategories.filter { isAnimeCategory(it.categoryName) }
        "novelas" -> DataHolder.seriesCategories.filter { isNovelaCategory(it.categoryName) }
        else -> emptyList()
    }

    /**
     * Chip built in code, focusable for remote navigation, 42dp tall with a 7dp gap above.
     */
    private fun addCategoryButton(name: String, categoryId: String) {
        val btn = TextView(this)
        btn.text = name
        btn.textSize = 14f
        btn.setTextColor(Color.WHITE)
        btn.isFocusable = true
        btn.isClickable = true
        btn.maxLines = 2
        btn.ellipsize = TextUtils.TruncateAt.END
        btn.gravity = Gravity.CENTER_VERTICAL
        btn.setPadding(dp(14), 0, dp(14), 0)
        btn.setBackgroundResource(R.drawable.bg_unitv_original_filter_chip)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42))
        lp.topMargin = dp(7)
        btn.layoutParams = lp
        btn.setOnClickListener {
            selectedCategoryId = categoryId
            mode = "content"
            applyFilter()
        }
        dynamicCategories.addView(btn)
    }

    /**
     * Converts dp to pixels and truncates; at density 1.5, dp(14) gives 21.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun applyFilter() {
        updateScopedMode()
        // Nothing is loaded into the grid in this state; only the title changes.
        if (mode == "categories" && selectedCategoryId.isBlank()) {
            rv.visibility = View.GONE
            title.text = "Categorias: ${label(currentType)}"
            return
        }
        rv.visibility = View.VISIBLE
        val result = mutableListOf<Item>()

        // Movies are scanned for all, movies and kids; the other types skip them.
        if (currentType == "all" || currentType == "movies" || currentType == "kids") {
            DataHolder.allMovies.forEach { m ->
                val cat = DataHolder.vodCategories.firstOrNull { it.categoryId == m.categoryId }
                val catName = cat?.categoryName ?: ""
                val matchesType = when (currentType) {
                    "all" -> true
                    "movies" -> !isKidsCategory(catName) && !isAnimeCategory(catName) && !isNovelaCategory(catName)
                    "kids" -> isKidsCategory(catName)
                    else -> false
                }
                val matchesCategory = selectedCategoryId.isBlank() || m.categoryId == selectedCategoryId
                // Adult words are checked in both the title and the category name.
                if (matchesType && matchesCategory && !isAdult(m.name) && !isAdult(catName)) {
                    result.add(Item(m.streamId, m.name, m.streamIcon, ContentType.VOD, m.categoryId, m.containerExtension, vodOrderKey(m)))
                }
            }
        }

        if (currentType == "all" || currentType == "series" || currentType == "anime" || currentType == "novelas") {
            DataHolder.allSeries.forEach { s ->
                val cat = DataHolder.seriesCategories.firstOrNull { it.categoryId == s.categoryId }
                val catName = cat?.categoryName ?: ""
                // Anime and novelas also accept a series whose own name contains the word even
                // when its category does not; the movie side has no such name match.
                val matchesType = when (currentType) {
                    "all" -> true
                    "series" -> !isAnimeCategory(catName) && !isNovelaCategory(catName) && !isKidsCategory(catName)
                    "anime" -> isAnimeCategory(catName) || s.name.contains("anime", true)
                    "novelas" -> isNovelaCategory(catName) || s.name.contains("novela", true)
                    else -> false
                }
                val matchesCategory = selectedCategoryId.isBlank() || s.categoryId == selectedCategoryId
                if (matchesType && matchesCategory && !isAdult(s.name) && !isAdult(catName)) {
                    result.add(Item(s.seriesId, s.name, s.cover, ContentType.SERIES, s.categoryId, null, seriesOrderKey(s)))
                }
            }
        }

        // Newest first: a larger orderKey, usually the added timestamp, comes earlier.
        var finalList: List<Item> = result.sortedByDescending { it.orderKey }.toMutableList()
        // currentYear holds either a year filter or the "AZ" sort order
        if (currentYear in listOf("2026", "2025")) finalList = finalList.filter { it.name.contains(currentYear, true) }.toMutableList()
        // The year filter only looks for the year text in the name, and A–Z replaces the recency
        // order with a case-sensitive String sort.
        if (currentYear == "AZ") finalList = finalList.sortedBy { it.name }.toMutableList()
        val scope = if (selectedCategoryId.isBlank()) "Todos da aba" else "Categoria"
        // The count shown is the full match count, while the grid gets at most the first 180
        // items.
        title.text = "Filtro: ${label(currentType)} • $scope (${finalList.size})"
        // A fresh adapter is created on every filter change.
        rv.adapter = Adapter(finalList.take(180))
    }

    private fun label(t: String) = when (t) {
        "movies" -> "Filmes"
        "series" -> "Séries"
        "kids" -> "Kids"
        "anime" -> "Animes"
        "novelas" -> "Novelas"
        else -> "Todos"
    }

    /**
     * A numeric added value becomes the key, e.g. "1700000000"; a null or non-numeric value falls
     * back to the streamId.
     */
    private fun vodOrderKey(item: VodStream): Long = item.added?.toLongOrNull() ?: item.streamId.toLong()

    /**
     * Same fallback as vodOrderKey, using seriesId.
     */
    private fun seriesOrderKey(item: SeriesStream): Long = item.added?.toLongOrNull() ?: item.seriesId.toLong()

    /**
     * Case-insensitive substring match, so a name like "Desenhos Animados" counts as kids; null is
     * treated as empty.
     */
    private fun isKidsCategory(name: String?): Boolean = (name ?: "").let { it.contains("kids", true) || it.contains("infantil", true) || it.contains("criança", true) || it.contains("desenho", true) }

    private fun isAnimeCategory(name: String?): Boolean = (name ?: "").let { it.contains("anime", true) || it.contains("animes", true) }

    /**
     * Any name containing "globo" is also classed as novela.
     */
    private fun isNovelaCategory(name: String?): Boolean = (name ?: "").let { it.contains("novela", true) || it.contains("novelas", true) || it.contains("globo", true) }

    /**
     * Substring match, so longer words containing any listed term are also treated as adult.
     */
    private fun isAdult(name: String?): Boolean = listOf("adult", "xxx", "+18", "porno", "onlyfans").any { (name ?: "").contains(it, true) }

    /**
     * Movies go to MovieDetailsActivity with "mp4" when no container is known; every other type
     * goes to SeriesDetailsActivity.
     */
    private fun open(item: Item) {
        if (item.type == ContentType.VOD) {
            startActivity(Intent(this, MovieDetailsActivity::class.java).apply {
                putExtra("STREAM_ID", item.id)
                putExtra("MOVIE_NAME", item.name)
                putExtra("STREAM_ICON", item.image)
                putExtra("CONTAINER", item.container ?: "mp4")
                putExtra("CATEGORY_ID", item.categoryId)
            })
        } else {
            startActivity(Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("SERIES_ID", item.id)
                putExtra("SERIES_NAME", item.name)
                putExtra("SERIES_COVER", item.image)
                putExtra("CATEGORY_ID", item.categoryId)
            })
        }
    }

    inner class Adapter(private val items: List<Item>) : RecyclerView.Adapter<Adapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(layoutInflater.inflate(R.layout.item_unitv_vod_home_poster, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = item.name
            // Glide is tied to the activity's lifecycle, and the image URL may be null.
            Glide.with(this@UnitvVodFilterActivity).load(item.image).into(holder.img)
            holder.itemView.setOnClickListener { open(item) }
        }
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.iv_home_poster)
            val title: TextView = v.findViewById(R.id.tv_home_title)
        }
    }

    /**
     * The back key always closes this screen and consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(); return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
