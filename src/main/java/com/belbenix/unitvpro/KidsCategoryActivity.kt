/*
 * Shows a five-column grid of movies taken from the shared DataHolder catalog and opens the
 * details screen for the one tapped. onCreate picks the list once. It uses the movies of the first
 * VOD category whose name contains "INFANTIL" or "KIDS", or, when there is no such category, the
 * movies whose title contains "Desenho". KidsMoviesAdapter shows each VodStream's name and poster
 * and passes its fields as extras to MovieDetailsActivity.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class KidsCategoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kids_category)

        findViewById<View>(R.id.btn_back_kids).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rv_kids_movies)
        rv.layoutManager = GridLayoutManager(this, 5)

        // When the catalog is not loaded, no adapter is set and the grid stays empty; nothing in
        // this screen fills it later.
        if (DataHolder.isDataLoaded()) {
            // find returns only the first matching category, and the match ignores case, so "Kids"
            // or "infantil" both qualify.
            val catKids = DataHolder.vodCategories.find {
                it.categoryName.contains("INFANTIL", true) || it.categoryName.contains("KIDS", true)
            }

            val kidsMovies = if (catKids != null) {
                DataHolder.allMovies.filter { it.categoryId == catKids.categoryId }
            } else {
                // No kids category: fall back to matching cartoons by title
                DataHolder.allMovies.filter { it.name.contains("Desenho", true) }
            }

            // An empty result still gets an adapter, which simply has zero items.
            rv.adapter = KidsMoviesAdapter(kidsMovies)
        }
    }

    inner class KidsMoviesAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<KidsMoviesAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name

            // Glide shows the system gallery icon until the poster arrives.
            Glide.with(holder.itemView.context)
                .load(item.streamIcon)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            // The listener is set again on every bind, so a recycled row always opens the movie it
            // now shows.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@KidsCategoryActivity, MovieDetailsActivity::class.java)
                intent.putExtra("STREAM_ID", item.streamId)
                intent.putExtra("MOVIE_NAME", item.name)
                intent.putExtra("STREAM_ICON", item.streamIcon)
                intent.putExtra("CONTAINER", item.containerExtension)
                intent.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(intent)
            }
        }

        override fun getItemCount() = list.size
    }
}
