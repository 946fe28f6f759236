/*
 * Builds a search screen over the live channels, movies and series held in DataHolder, leaving out
 * any entry whose name or category name contains an adult keyword. onCreate copies that data into
 * allItems once. After that, every edit of the search field, on-screen key press or refresh calls
 * performSearch, which filters by case-insensitive substring and installs a new adapter on a
 * five-column grid. Tapping a result opens a details screen for movies and series, or goes back to
 * MainActivity to play a channel.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class SearchActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView

    private lateinit var tvTotal: TextView
    private lateinit var keyboardGrid: GridLayout

    /**
     * Filled once in onCreate, so later changes to DataHolder do not appear until the activity is
     * created again.
     */
    private val allItems = mutableListOf<SearchItem>()
    /**
     * Replaced by a new list on each non-empty query and cleared in place on an empty one.
     */
    private var filteredResults = mutableListOf<SearchItem>()

    /**
     * id holds streamId for live and VOD entries and seriesId for series; container is only set
     * for VOD.
     */
    data class SearchItem(
        val id: Int,
        val name: String,
        val icon: String?,
        val type: ContentType,
        val container: String? = null,
        val categoryId: String? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        etSearch = findViewById(R.id.et_search)
        rvResults = findViewById(R.id.rv_search_results)

        tvTotal = findViewById(R.id.tv_total_results)
        keyboardGrid = findViewById(R.id.keyboard_grid)

        rvResults.layoutManager = GridLayoutManager(this, 5)

        // Must run before any search, since performSearch only reads allItems.
        prepareSearchData()
        setupKeyboard()

        // The watcher also fires for the text that the on-screen keys append or set, so each key
        // press already searches.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Emptying the field leaves no results and shows "Total: 0".
        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            etSearch.text.clear()
            performSearch("")
        }
    }

    /**
     * Checks the name first, then the name of the first category with a matching id across all
     * three category lists. For example, "Canal xxx HD" matches "XXX" ignoring case and is
     * excluded. A null categoryId skips the category check.
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val keywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        if (keywords.any { name.contains(it, ignoreCase = true) }) return true
        if (categoryId != null) {
            // The three lists are joined again for every item checked.
            val cat = (DataHolder.liveCategories + DataHolder.vodCategories + DataHolder.seriesCategories)
                .find { it.categoryId == categoryId }
            if (cat != null && keywords.any { cat.categoryName.contains(it, ignoreCase = true) }) return true
        }
        return false
    }

    /**
     * Adds live channels, then movies, then series; the filter keeps this order, so results follow
     * it. Entries with a null name get a placeholder label, which can itself be searched.
     */
    private fun prepareSearchData() {
        allItems.clear()
        DataHolder.liveStreams.forEach { 
            val name = it.name ?: "Unknown Channel"
            if (!isAdultContent(name, it.categoryId)) {
                allItems.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.LIVE, categoryId = it.categoryId)) 
            }
        }
        DataHolder.allMovies.forEach { 
            val name = it.name ?: "Unknown Movie"
            if (!isAdultContent(name, it.categoryId)) {
                allItems.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.VOD, it.containerExtension, it.categoryId)) 
            }
        }
        DataHolder.allSeries.forEach { 
            val name = it.name ?: "Unknown Series"
            if (!isAdultContent(name, it.categoryId)) {
                allItems.add(SearchItem(it.seriesId, name, it.cover, ContentType.SERIES, categoryId = it.categoryId)) 
            }
        }
    }

    /**
     * Only direct children of the grid are wired. TextView keys act by their label, and an
     * ImageView acts as backspace.
     */
    private fun setupKeyboard() {
        for (i in 0 until keyboardGrid.childCount) {
            val view = keyboardGrid.getChildAt(i)
            view.setOnClickListener {
                if (view is TextView) {
                    val text = view.text.toString()
                    // "___" inserts a space, "123" does nothing, "Search" reruns the current text,
                    // and any other label is appended.
                    when (text) {
                        "___" -> etSearch.append(" ")
                        "123" -> {}
                        "Search" -> performSearch(etSearch.text.toString())
                        else -> etSearch.append(text)
                    }
                } else if (view is ImageView) {
                    // Delete button
                    val txt = etSearch.text.toString()
                    if (txt.isNotEmpty()) {
                        // Drops the last character, and the next line puts the cursor back at the
                        // end.
                        etSearch.setText(txt.substring(0, txt.length - 1))
                        etSearch.setSelection(etSearch.text.length)
                    }
                }
            }
        }
    }

    private fun performSearch(query: String) {
        // An empty query shows no results rather than everything. For example, "news" matches both
        // "BBC News" and "NEWSMAX".
        if (query.isEmpty()) {
            filteredResults.clear()
        } else {
            filteredResults = allItems.filter { it.name.contains(query, ignoreCase = true) }.toMutableList()
        }
        tvTotal.text = "Total: ${filteredResults.size}"
        // A new adapter is built for each search instead of updating the old one.
        rvResults.adapter = SearchAdapter(filteredResults)
    }

    inner class SearchAdapter(private val list: List<SearchItem>) : RecyclerView.Adapter<SearchAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Nullable lookups leave a row without an image or title if the layout lacks that id.
             */
            val iv: ImageView? = v.findViewById(R.id.poster_image)
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv?.text = item.name
            val ctx = holder.itemView.context
            
            holder.iv?.let { imageView ->
                Glide.with(ctx)
                     .load(item.icon)
                     .placeholder(android.R.drawable.ic_menu_gallery)
                     .into(imageView)
            }

            holder.itemView.setOnClickListener {
                when (item.type) {
                    ContentType.VOD -> {
                        val intent = Intent(ctx, MovieDetailsActivity::class.java)
                        intent.putExtra("STREAM_ID", item.id)
                        intent.putExtra("MOVIE_NAME", item.name)
                        intent.putExtra("STREAM_ICON", item.icon)
                        // Falls back to "mp4" when the movie has no container extension.
                        intent.putExtra("CONTAINER", item.container ?: "mp4")
                        intent.putExtra("CATEGORY_ID", item.categoryId)
                        ctx.startActivity(intent)
                    }
                    ContentType.SERIES -> {
                        val intent = Intent(ctx, SeriesDetailsActivity::class.java)
                        intent.putExtra("SERIES_ID", item.id)
                        intent.putExtra("SERIES_NAME", item.name)
                        intent.putExtra("SERIES_COVER", item.icon)
                        intent.putExtra("CATEGORY_ID", item.categoryId)
                        ctx.startActivity(intent)
                    }
                    ContentType.LIVE -> {
                        val intent = Intent(ctx, MainActivity::class.java)
                        // With these flags, an existing MainActivity in the task comes to the
                        // front and the activities above it, this one included, are closed.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("PLAY_CHANNEL_ID", item.id)
                        ctx.startActivity(intent)
                    }
                }
            }
        }

        /**
         * Counts the list captured when this adapter was made.
         */
        override fun getItemCount() = list.size
    }
}
