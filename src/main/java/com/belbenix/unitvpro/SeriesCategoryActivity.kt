/*
 * Shows a series browsing screen with a sidebar of series categories and a five-column poster grid
 * of the series in the selected category. On creation it reads the saved server and login values
 * from shared preferences and takes the starting category from the intent. It then fills the
 * sidebar from DataHolder and asks the repository for that category's series. Each result is shown
 * on the UI thread only if its category is still the selected one, and names containing XXX or
 * Adultos must pass a numeric PIN dialog first. Key listeners move D-pad focus between the search
 * button, the sidebar and the grid, and tapping a poster opens SeriesDetailsActivity.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class SeriesCategoryActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * The shared repository comes from the application singleton, so this field needs
     * UnitVApp.instance to be set before the activity is built.
     */
    private val repository = UnitVApp.instance.repository

    /**
     * These three values are read once in onCreate and passed on every loadSeries call; a missing
     * preference becomes an empty string rather than null.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""
    /**
     * Holds the category the user most recently picked; loadSeriesForCategory compares each async
     * result against it to drop stale responses.
     */
    private var selectedCategoryId: String = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_series_categories_list)
        rvSeries = findViewById(R.id.rv_series_list)
        tvPath = findViewById(R.id.tv_series_category_path)
        
        // The spinner is built in code and appended as the last child of the grid's parent, so
        // where it appears depends on that parent's layout type.
        progressBar = ProgressBar(this)
        (rvSeries.parent as ViewGroup).addView(progressBar)
        progressBar.visibility = View.GONE


        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }
        
        val btnSearchSeries = findViewById<View>(R.id.btn_series_search)
        btnSearchSeries.isFocusable = true
        btnSearchSeries.isFocusableInTouchMode = false
        btnSearchSeries.isClickable = true
        
        // Click Listener
        btnSearchSeries.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        // D-Pad Center / Enter trigger the click
        btnSearchSeries.setOnKeyListener { _, keyCode, event ->
             if (event.action == KeyEvent.ACTION_DOWN) {
                 if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                     btnSearchSeries.performClick()
                     true
                 } else false
             } else false
        }
        
        // Focus Visual Feedback
        btnSearchSeries.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.setBackgroundResource(R.drawable.bg_category_active) 
            else v.setBackgroundResource(0)
        }

        // Without the extras, the category id falls back to "0" and the path label to the generic
        // word Categorias.
        selectedCategoryId = intent.getStringExtra("CATEGORY_ID") ?: "0"
        val categoryName = intent.getStringExtra("CATEGORY_NAME") ?: "Categorias"

        tvPath.text = "Séries > $categoryName"

        setupCategories(DataHolder.seriesCategories)

        // Categorias adultas/XXX pedem senha antes de carregar
        if (categoryName.contains("XXX", ignoreCase = true) || categoryName.contains("Adultos", ignoreCase = true)) {
            // A wrong PIN here closes the whole activity, because onCancel is given and calls
            // finish; opening a category from the sidebar passes an empty onCancel instead.
            showPasswordDialog(onSuccess = {
                loadSeriesForCategory(selectedCategoryId)
            }, onCancel = {
                finish() // Fecha activity se a senha estiver incorreta
            })
        } else {
            loadSeriesForCategory(selectedCategoryId)
        }

        // With five columns, item 7 sits in the second row, second column.
        rvSeries.layoutManager = GridLayoutManager(this, 5)
        // Pressing left while the grid holds key focus sends focus back to the category sidebar
        // and consumes the key.
        rvSeries.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                rvCategories.requestFocus(); true
            } else false
        }
    }

        private fun setupCategories(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)

        rvCategories.setOnKeyListener { _, keyCode, event ->
            var consumed = false
            if (event.action == KeyEvent.ACTION_DOWN) {
                 if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                     // If at top, jump to search
                     val layoutManager = rvCategories.layoutManager as? LinearLayoutManager
                     // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
                     // visible, so the check below treats both -1 and 0 as being at the top.
                     val first = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
                     if (first <= 0) {
                          val searchBtn = findViewById<View>(R.id.btn_series_search)
                          searchBtn.requestFocus()
                          consumed = true
                     }
                 }
            }
            consumed
        }

        // Each click builds the open action first so it can run either right away or only after a
        // correct PIN.
        rvCategories.adapter = SeriesCategorySidebarAdapter(categories) { cat ->
            val open = {
                selectedCategoryId = cat.categoryId
                tvPath.text = "Séries > ${cat.categoryName}"
                loadSeriesForCategory(selectedCategoryId)
            }
            // Categorias adultas/XXX pedem senha antes de carregar
            if (isAdultCategory(cat.categoryName)) showPasswordDialog(onSuccess = open, onCancel = {}) else open()
        }
    }

    /**
     * The match is a case-insensitive substring test, so a name such as "Séries xxx Premium"
     * counts as adult; a null name never does.
     */
    private fun isAdultCategory(name: String?): Boolean =
        name != null && (name.contains("XXX", ignoreCase = true) || name.contains("Adultos", ignoreCase = true))

    private fun loadSeriesForCategory(categoryId: String) {
        progressBar.visibility = View.VISIBLE
        // Requests can overlap when the user switches categories quickly, so the callback captures
        // its own categoryId for the check on the UI thread.
        repository.loadSeries(dns, user, pass, categoryId) { series ->
            runOnUiThread {
                // A stale result returns before hiding the spinner; the request for the current
                // category hides it when its own result arrives.
                if (categoryId != selectedCategoryId) return@runOnUiThread
                progressBar.visibility = View.GONE
                rvSeries.adapter = SeriesListAdapter(series)
            }
        }
    }

    /**
     * If onCancel is null, a wrong PIN finishes the activity; if it is given, only onCancel runs.
     */
    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Área Restrita")
        val input = EditText(this)
        // Numeric PIN input, masked
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        builder.setView(input)
        builder.setPositiveButton("OK") { _, _ ->
            val prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
            // The PIN is kept apart from the login values in APP_PREFS, and a literal default is
            // used when none is saved; the check is exact string equality.
            val storedPass = prefs.getString("ADULT_PASS", "0000")
            if (input.text.toString() == storedPass) {
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                // onCancel?.invoke() yields Unit when onCancel is present, so the elvis branch and
                // finish() run only when onCancel is null.
                onCancel?.invoke() ?: finish()
            }
        }
        builder.show()
    }

    inner class SeriesCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<SeriesCategorySidebarAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * This cast holds because onCreateViewHolder always builds a bare TextView as the item
             * view.
             */
            val tv: TextView = v as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context)

            tv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Padding is given in dp and converted to pixels; at density 2.0 this is 24 px
            // vertical and 32 px horizontal.
            val padding = (12 * tv.resources.displayMetrics.density).toInt()
            val paddingH = (16 * tv.resources.displayMetrics.density).toInt()
            tv.setPadding(paddingH, padding, paddingH, padding)
            tv.textSize = 16f
            tv.setTextColor(ContextCompat.getColor(tv.context, R.color.text_secondary))

            tv.isFocusable = true
            tv.isClickable = true
            tv.background = ContextCompat.getDrawable(tv.context, R.drawable.bg_item_selector)
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.categoryName
            // Listeners are set again on every bind so that a recycled view acts on the item now
            // bound to it.
            holder.itemView.setOnClickListener { onClick(item) }

            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                val tvItem = holder.tv
                if (hasFocus) {
                    tvItem.setTextColor(ContextCompat.getColor(v.context, R.color.white))
                } else {
                    tvItem.setTextColor(ContextCompat.getColor(v.context, R.color.text_secondary))
                }
            }
        }
        override fun getItemCount() = list.size
    }

    inner class SeriesListAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SeriesListAdapter.VH>() {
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
            // The placeholder shows while a cover loads and whenever item.cover is null.
            Glide.with(holder.itemView.context)
                .load(item.cover)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            // Click opens the details activity
            holder.itemView.setOnClickListener {
                 val intent = Intent(this@SeriesCategoryActivity, SeriesDetailsActivity::class.java)
                 intent.putExtra("SERIES_ID", item.seriesId)
                 intent.putExtra("SERIES_NAME", item.name)
                 intent.putExtra("SERIES_COVER", item.cover)
                 // categoryId may be null, in which case the extra is stored as a null string.
                 intent.putExtra("CATEGORY_ID", item.categoryId)
                 startActivity(intent)
            }
        }
        override fun getItemCount() = list.size
    }
}
