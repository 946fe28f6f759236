package com.belbenix.unitvpro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * One row per live category; a click hands the category to [onCategoryClick].
 */
class CategoryAdapter(
    private val categories: List<Category>,
    private val onCategoryClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_category_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        v.isFocusable = true
        v.isClickable = true
        return CategoryViewHolder(v)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.tvName.text = category.categoryName
        holder.itemView.setOnClickListener { onCategoryClick(category) }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.bg_category_active else 0)
        }
    }

    /** The category on a row (MainTvExpandOverlayHelper scrolls the list to one). */
    fun getItem(position: Int): Category = categories[position]

    override fun getItemCount(): Int = categories.size
}
