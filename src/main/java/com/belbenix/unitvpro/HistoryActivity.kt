/*
 * Shows either the watch history or the favourites read from HistoryManager in a five-column grid,
 * and reopens an item in the screen that matches its content type. showingFavorites remembers
 * which list is on screen, so onResume reloads that same list. Each show reads HistoryManager
 * again and installs a new adapter. Tapping a card calls open, which builds an Intent with the
 * extras each destination reads.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Watch history (newest first) and favourites kept by HistoryManager; an item opens where it was
 * watched from.
 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var rvContent: RecyclerView
    /**
     * Starts false, so the history list is the first one shown.
     */
    private var showingFavorites = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        rvContent = findViewById(R.id.rv_history_content)
        rvContent.layoutManager = GridLayoutManager(this, 5)

        findViewById<View>(R.id.btn_side_history).setOnClickListener { show(false) }
        findViewById<View>(R.id.btn_side_favorites).setOnClickListener { show(true) }
        // Clears only the history, then switches to it even if favourites were on screen.
        findViewById<View>(R.id.btn_clear).setOnClickListener {
            HistoryManager.clearHistory(this)
            show(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so an item watched meanwhile moves to the front.
        show(showingFavorites)
    }

    private fun show(favorites: Boolean) {
        showingFavorites = favorites
        // Read fresh on each call, so changes made elsewhere appear after onResume.
        val items = if (favorites) HistoryManager.getFavorites(this) else HistoryManager.getHistory(this)
        rvContent.adapter = HistoryAdapter(items)
    }

    private fun open(item: HistoryItem) {
        // As an expression over an enum this when must cover every ContentType, so a new type
        // needs a branch here before it compiles.
        val intent = when (item.type) {
            ContentType.VOD -> Intent(this, MovieDetailsActivity::class.java).apply {
                putExtra("STREAM_ID", item.id)
                putExtra("MOVIE_NAME", item.name)
                putExtra("STREAM_ICON", item.icon)
                // A missing container falls back to mp4, the same default the movie grid uses.
                putExtra("CONTAINER", item.container ?: "mp4")
                putExtra("CATEGORY_ID", item.categoryId)
            }
            ContentType.SERIES -> Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("SERIES_ID", item.id)
                putExtra("SERIES_NAME", item.name)
                putExtra("SERIES_COVER", item.icon)
                putExtra("CATEGORY_ID", item.categoryId)
            }
            ContentType.LIVE -> Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity, closing the
                // screens above it, and hands it the channel id instead of stacking a new Home.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("PLAY_CHANNEL_ID", item.id)
            }
        }
        startActivity(intent)
    }

    /**
     * Inner so the click handler can reach the activity's open.
     */
    inner class HistoryAdapter(private val list: List<HistoryItem>) : RecyclerView.Adapter<HistoryAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Nullable lookups: a card missing either view is still bound without failing.
             */
            val iv: ImageView? = v.findViewById(R.id.poster_image)
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // A null name shows as empty text.
            holder.tv?.text = item.name ?: ""
            holder.iv?.let {
                Glide.with(it.context).load(item.icon).placeholder(android.R.drawable.ic_menu_gallery).into(it)
            }
            holder.itemView.setOnClickListener { open(item) }
        }

        override fun getItemCount() = list.size
    }
}
