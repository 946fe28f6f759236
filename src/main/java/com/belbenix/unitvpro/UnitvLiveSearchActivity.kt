/*
 * A live channel search driven by an on-screen keyboard. Each key tap edits the query string,
 * shows it, and calls filter, which matches against DataHolder.liveStreams and installs a fresh
 * adapter with the results. Tapping a result returns its streamId to the caller as the activity
 * result and closes the screen. The back button and the back key both close the screen without
 * setting a result.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class UnitvLiveSearchActivity : AppCompatActivity() {

    private lateinit var queryView: TextView
    private lateinit var totalView: TextView
    private lateinit var keyboard: GridLayout
    private lateinit var rv: RecyclerView

    /**
     * Holds the whole search text; queryView only mirrors it after each key tap.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_unitv_live_search)

        queryView = findViewById(R.id.tv_live_search_query)
        totalView = findViewById(R.id.tv_live_search_total)
        keyboard = findViewById(R.id.grid_live_keyboard)
        rv = findViewById(R.id.rv_live_search_results)

        rv.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btn_live_search_back).setOnClickListener { finish() }

        setupKeyboard()
        // The query is empty at start, so the list opens with the first 60 channels.
        filter()
    }

    private fun setupKeyboard() {
        val keys = listOf(
            "1","2","3","4","5","6","7","8","9","0",
            "A","B","C","D","E","F","G","H","I","J",
            "K","L","M","N","O","P","Q","R","S","T",
            "U","V","W","X","Y","Z","Espaço","Apagar","Limpar"
        )

        for (key in keys) {
            val tv = TextView(this).apply {
                text = key
                textSize = 18f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                setBackgroundResource(R.drawable.bg_unitv_keyboard_key)
                // Converts 50 dp to pixels, for example 50 × 2.0 density = 100 px per key.
                val h = (50 * resources.displayMetrics.density).toInt()
                layoutParams = GridLayout.LayoutParams().apply {
                    // Zero width with a column weight of 1f makes the keys in a row share the grid
                    // width evenly.
                    width = 0
                    height = h
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(4, 4, 4, 4)
                }
            }
            tv.setOnClickListener {
                // Apagar only trims when there is text, so an empty query stays empty. Espaço
                // appends a space, Limpar clears everything, and any other key appends its own
                // label.
                when (key) {
                    "Apagar" -> if (query.isNotEmpty()) query = query.dropLast(1)
                    "Limpar" -> query = ""
                    "Espaço" -> query += " "
                    else -> query += key
                }
                queryView.text = query
                filter()
            }
            keyboard.addView(tv)
        }
    }

    private fun filter() {
        // Trimming means a trailing Espaço does not change the matches, so "GLOBO " searches
        // "GLOBO". A query of only spaces counts as blank and shows the default list.
        val q = query.trim()
        // A blank query shows the first 60 channels. Otherwise it keeps channels whose name
        // contains the text in any case, capped at 100.
        val filtered = if (q.isBlank()) {
            DataHolder.liveStreams.take(60)
        } else {
            DataHolder.liveStreams.filter { it.name.contains(q, ignoreCase = true) }.take(100)
        }

        // The count is the size of the capped list, so 250 matches still show 100.
        totalView.text = "Buscar canais • ${filtered.size}"
        // A new adapter replaces the old one on every keystroke instead of updating it in place.
        rv.adapter = Adapter(filtered)
    }

    inner class Adapter(private val items: List<LiveStream>) : RecyclerView.Adapter<Adapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = itemView.findViewById(R.id.iv_channel_logo)
            val name: TextView = itemView.findViewById(R.id.tv_channel_name)
            val num: TextView = itemView.findViewById(R.id.tv_channel_number)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = layoutInflater.inflate(R.layout.item_channel, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = AdaptiveChannelHelper.displayName(item.name)
            // The 1-based index within the current results, not a number stored on the stream.
            holder.num.text = (position + 1).toString()

            Glide.with(this@UnitvLiveSearchActivity)
                .load(item.streamIcon)
                .placeholder(R.drawable.unitv_live_channel_default_icon)
                .into(holder.img)

            // Return the chosen channel to the caller
            holder.itemView.setOnClickListener {
                setResult(RESULT_OK, Intent().putExtra("STREAM_ID", item.streamId))
                finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key so the default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
