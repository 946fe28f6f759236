/*
 * Runs a movie and series search screen driven by an on-screen keyboard. onCreate reads the TYPE,
 * CATEGORY_ID and QUERY extras, builds allItems once from DataHolder, sorts it newest first and
 * then builds the key grid. Each key press or the delete and clear buttons edits query and calls
 * filter, which swaps in a new adapter with a capped list of matches. Tapping a poster opens the
 * movie or series details screen, passing the item's fields as extras.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class UnitvVodSearchActivity : AppCompatActivity() {

    /**
     * One row type for both movies and series; container is only filled for VOD, and orderKey is
     * the value sortByNewest ranks by.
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

    private lateinit var queryView: TextView
    private lateinit var totalView: TextView
    private lateinit var keyboard: GridLayout
    private lateinit var rv: RecyclerView
    private var type: String = "all"
    /**
     * Blank means no category restriction; otherwise only streams whose categoryId equals it are
     * kept.
     */
    private var categoryIdFilter: String = ""

    private var query: String = ""
    /**
     * Reassigned by sortByNewest rather than sorted in place, so any reference taken earlier sees
     * the unsorted list.
     */
    private var allItems: MutableList<Item> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_unitv_vod_search)
        type = intent.getStringExtra("TYPE") ?: "all"
        categoryIdFilter = intent.getStringExtra("CATEGORY_ID") ?: ""
        query = intent.getStringExtra("QUERY") ?: ""

        queryView = findViewById(R.id.tv_vod_search_query)
        totalView = findViewById(R.id.tv_vod_search_total)
        keyboard = findViewById(R.id.grid_vod_keyboard)
        rv = findViewById(R.id.rv_vod_search_results)
        rv.layoutManager = GridLayoutManager(this, 5)

        findViewById<View>(R.id.btn_vod_search_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_vod_search_delete).setOnClickListener {
            // Guarded so deleting from an empty query does nothing; this mirrors the on-screen
            // "Apagar" key.
            if (query.isNotEmpty()) query = query.dropLast(1)
            queryView.text = query
            filter()
        }
        findViewById<View>(R.id.btn_vod_search_clear).setOnClickListener {
            query = ""
            queryView.text = query
            filter()
        }

        // Order matters: filter shows the first 80 items for an empty query, which are the newest
        // only after sortByNewest has run.
        prepareData()
        sortByNewest()
        setupKeyboard()
        queryView.text = query
        filter()
    }

    private fun prepareData() {
        allItems.clear()

        if (type in listOf("all", "movies", "kids")) {
            // The category name comes from a linear scan of vodCategories per stream and is empty
            // when nothing matches, so such a stream counts as a plain movie and is kept for
            // "kids" only if its title contains "desenho".
            DataHolder.allMovies.forEach { stream ->
                val categoryName = DataHolder.vodCategories.firstOrNull { it.categoryId == stream.categoryId }?.categoryName.orEmpty()
                val matches = when (type) {
                    "movies" -> !isKidsCategory(categoryName) && !isAnimeCategory(categoryName) && !isNovelaCategory(categoryName)
                    "kids" -> isKidsCategory(categoryName) || stream.name.contains("desenho", ignoreCase = true)
                    else -> true
                }
                val categoryMatches = categoryIdFilter.isBlank() || stream.categoryId == categoryIdFilter
                // Adult words are checked in both the title and the category name for every scope.
                if (matches && categoryMatches && !isAdult(stream.name) && !isAdult(categoryName)) {
                    allItems.add(Item(stream.streamId, stream.name, stream.streamIcon, ContentType.VOD, stream.categoryId, stream.containerExtension, vodOrderKey(stream)))
                }
            }
        }

        if (type in listOf("all", "series", "anime", "novelas")) {
            DataHolder.allSeries.forEach { stream ->
                val categoryName = DataHolder.seriesCategories.firstOrNull { it.categoryId == stream.categoryId }?.categoryName.orEmpty()
                // "series" drops anime, novela and kids categories, while "anime" and "novelas"
                // also accept a stream whose title contains the keyword.
                val matches = when (type) {
                    "series" -> !isAnimeCategory(categoryName) && !isNovelaCategory(categoryName) && !isKidsCategory(categoryName)
                    "anime" -> isAnimeCategory(categoryName) || stream.name.contains("anime", ignoreCase = true)
                    "novelas" -> isNovelaCategory(categoryName) || stream.name.contains("novela", ignoreCase = true)
                    else -> true
                }
                val categoryMatches = categoryIdFilter.isBlank() || stream.categoryId == categoryIdFilter
                if (matches && categoryMatches && !isAdult(stream.name) && !isAdult(categoryName)) {
                    allItems.add(Item(stream.seriesId, stream.name, stream.cover, ContentType.SERIES, stream.categoryId, null, seriesOrderKey(stream)))
                }
            }
        }
    }

    private fun sortByNewest() {
        // Highest key first; for example, an item whose added is "2000" comes before one whose
        // added is null and falls back to id 500. The sort is stable, so ties keep insertion
        // order, with movies before series.
        allItems = allItems.sortedByDescending { it.orderKey }.toMutableList()
    }

    private fun setupKeyboard() {
        // The labels "Espaço", "Apagar" and "Limpar" are matched by exact text in the click
        // handler, so renaming one here means changing it there too. Letters are appended in upper
        // case, which filter tolerates because it ignores case.
        val keys = listOf(
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "Espaço", "Apagar", "Limpar"
        )
        keys.forEach { key ->
            val button = makeKey(key)
            button.setOnClickListener {
                when (key) {
                    "Apagar" -> if (query.isNotEmpty()) query = query.dropLast(1)
                    "Limpar" -> query = ""
                    "Espaço" -> query += " "
                    else -> query += key
                }
                queryView.text = query
                filter()
            }
            keyboard.addView(button)
        }
    }

    private fun makeKey(label: String): TextView {
        val wrap = TextView(this).apply {
            text = label
            textSize = 18f
            setTextColor(android.graphics.Color.WHITE)
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.bg_unitv_keyboard_key)
        }
        // The height is 52dp converted to pixels, while the margins below are raw pixels.
        val height = (52 * wrap.resources.displayMetrics.density).toInt()
        val lp = GridLayout.LayoutParams().apply {
            // Zero width with a column weight of 1 makes every key take an equal share of the row
            // width.
            width = 0
            this.height = height
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            setMargins(4, 4, 4, 4)
        }
        wrap.layoutParams = lp
        return wrap
    }

    private fun filter() {
        val term = query.trim()
        // Trimming means a query of only spaces shows the default 80 items; for example, "AVA "
        // searches for "AVA" as a case-insensitive substring, with results capped at 120.
        val filtered = if (term.isBlank()) allItems.take(80) else allItems.filter { it.name.contains(term, ignoreCase = true) }.take(120)
        totalView.text = "${scopeLabel()} • Resultados: ${filtered.size}"
        // A fresh adapter is set on every change, which also resets the scroll position.
        rv.adapter = Adapter(filtered)
    }

    private fun scopeLabel(): String = when (type) {
        "movies" -> "Filmes"
        "series" -> "Séries"
        "kids" -> "Kids"
        "anime" -> "Animes"
        "novelas" -> "Novelas"
        else -> "Todos"
    }

    /**
     * added must parse as a whole number; when it is null or not numeric, the stream id is used as
     * the sort key instead.
     */
    private fun vodOrderKey(item: VodStream): Long = item.added?.toLongOrNull() ?: item.streamId.toLong()
    private fun seriesOrderKey(item: SeriesStream): Long = item.added?.toLongOrNull() ?: item.seriesId.toLong()

    /**
     * Each check is a case-insensitive substring match, and a null name counts as empty.
     */
    private fun isKidsCategory(name: String?): Boolean {
        val n = name.orEmpty()
        return n.contains("kids", true) || n.contains("infantil", true) || n.contains("criança", true) || n.contains("desenho", true)
    }

    private fun isAnimeCategory(name: String?): Boolean = name.orEmpty().contains("anime", true) || name.orEmpty().contains("animes", true)
    private fun isNovelaCategory(name: String?): Boolean {
        val n = name.orEmpty()
        // Any category containing "globo" is also treated as novelas.
        return n.contains("novela", true) || n.contains("novelas", true) || n.contains("globo", true)
    }

    private fun isAdult(name: String?): Boolean {
        val n = name.orEmpty()
        // A substring match, so any name that contains one of these words, in any case, is
        // excluded.
        return listOf("adult", "xxx", "+18", "porno", "onlyfans").any { n.contains(it, true) }
    }

    /**
     * Holds a fixed list; filter replaces the whole adapter rather than updating this one.
     */
    inner class Adapter(private val items: List<Item>) : RecyclerView.Adapter<Adapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.iv_home_poster)
            val title: TextView = v.findViewById(R.id.tv_home_title)
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): Holder {
            val view = layoutInflater.inflate(R.layout.item_unitv_vod_home_poster, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = item.name
            // Loads are tied to the activity, so they stop when it is destroyed.
            Glide.with(this@UnitvVodSearchActivity).load(item.image).into(holder.img)
            holder.itemView.setOnClickListener { open(item) }
        }
    }

    private fun open(item: Item) {
        // Any type other than VOD is opened as a series.
        if (item.type == ContentType.VOD) {
            startActivity(Intent(this, MovieDetailsActivity::class.java).apply {
                putExtra("STREAM_ID", item.id)
                putExtra("MOVIE_NAME", item.name)
                putExtra("STREAM_ICON", item.image)
                // Falls back to "mp4" when the stream has no container extension.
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

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the screen at once and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true }
        return super.onKeyDown(keyCode, event)
    }
}
