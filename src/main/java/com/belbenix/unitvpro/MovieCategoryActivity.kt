/*
 * Screen with a sidebar of VOD categories and a grid of that category's movies. Credentials are
 * read from XTREAM_PREFS once in onCreate; the sidebar list comes from DataHolder, and each pick
 * loads movies through repository.loadVodStreams. selectedCategoryId is shared by the click
 * handler and the load callback, so only the answer for the latest pick is shown. A movie click
 * opens MovieDetailsActivity with the same extras the history screen sends for VOD items.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Movies of one VOD category: the category list on the left, the movie grid on the right.
 * Extras CATEGORY_ID ("0" = all movies) and CATEGORY_NAME.
 */
class MovieCategoryActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Read at construction, before onCreate, so the application instance must already exist.
     */
    private val repository = UnitVApp.instance.repository

    private var dns = ""
    private var user = ""
    private var pass = ""
    /**
     * Defaults to "0", the all-movies category.
     */
    private var selectedCategoryId: String = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this screen is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_category)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_movie_categories)
        rvMovies = findViewById(R.id.rv_movie_list)
        tvPath = findViewById(R.id.tv_movie_category_path)

        // Built in code and added to the grid's parent, so where it appears depends on that
        // parent's layout.
        progressBar = ProgressBar(this)
        (rvMovies.parent as ViewGroup).addView(progressBar)
        progressBar.visibility = View.GONE

        findViewById<View>(R.id.btn_back_movies).setOnClickListener { finish() }

        selectedCategoryId = intent.getStringExtra("CATEGORY_ID") ?: "0"
        val categoryName = intent.getStringExtra("CATEGORY_NAME") ?: "Categorias"
        tvPath.text = "Filmes > $categoryName"

        // Categories come from memory only; an empty list gives an empty sidebar while the grid
        // still loads.
        setupCategories(DataHolder.vodCategories)
        rvMovies.layoutManager = GridLayoutManager(this, 5)
        loadMoviesForCategory(selectedCategoryId)

        // D-pad left moves focus to the sidebar and consumes the key; every other key returns
        // false and keeps its normal handling.
        rvMovies.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                rvCategories.requestFocus(); true
            } else false
        }
    }

    private fun setupCategories(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = MovieCategorySidebarAdapter(categories) { cat ->
            selectedCategoryId = cat.categoryId
            tvPath.text = "Filmes > ${cat.categoryName}"
            loadMoviesForCategory(selectedCategoryId)
        }
    }

    private fun loadMoviesForCategory(categoryId: String) {
        progressBar.visibility = View.VISIBLE
        repository.loadVodStreams(dns, user, pass, categoryId) { movies ->
            runOnUiThread {
                // With pick A then pick B, a late answer for A finds selectedCategoryId set to B
                // and is dropped, leaving the progress bar up for B.
                if (categoryId != selectedCategoryId) return@runOnUiThread
                progressBar.visibility = View.GONE
                // Each load installs a new adapter, replacing the previous grid contents.
                rvMovies.adapter = MovieListAdapter(movies)
            }
        }
    }

    inner class MovieCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<MovieCategorySidebarAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The row view is the TextView itself, built in onCreateViewHolder.
             */
            val tv: TextView = v as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context)
            tv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // 12dp vertical and 16dp horizontal padding scaled to pixels; at density 2.0 they are
            // 24 and 32 px.
            val padding = (12 * tv.resources.displayMetrics.density).toInt()
            val paddingH = (16 * tv.resources.displayMetrics.density).toInt()
            tv.setPadding(paddingH, padding, paddingH, padding)
            tv.textSize = 16f
            tv.setTextColor(ContextCompat.getColor(tv.context, R.color.text_secondary))
            // Focusable and clickable so D-pad selection and OK presses reach the click listener.
            tv.isFocusable = true
            tv.isClickable = true
            // The selector background shows which row has focus.
            tv.background = ContextCompat.getDrawable(tv.context, R.drawable.bg_item_selector)
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.categoryName
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = list.size
    }

    inner class MovieListAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<MovieListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Non-null lookups: item_kids_movie must contain iv_poster and tv_name.
             */
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            Glide.with(holder.itemView.context)
                .load(item.streamIcon)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            holder.itemView.setOnClickListener {
                val intent = Intent(this@MovieCategoryActivity, MovieDetailsActivity::class.java)
                intent.putExtra("STREAM_ID", item.streamId)
                intent.putExtra("MOVIE_NAME", item.name)
                intent.putExtra("STREAM_ICON", item.streamIcon)
                // A missing container falls back to mp4.
                intent.putExtra("CONTAINER", item.containerExtension ?: "mp4")
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
        }

        override fun getItemCount() = list.size
    }
}
