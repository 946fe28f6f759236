/*
 * Shows a list of channel groups as RecyclerView rows, each with a position number, name, optional
 * quality label, logo and favorite star. Binding reads each row's favorite state from
 * FavoriteManager by the primary channel's streamId. Star taps and long presses toggle that state,
 * rebind the row and tell the caller. Focus highlights the row and reports it, and updateList
 * swaps the whole list.
 */
package com.belbenix.unitvpro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class GroupedChannelAdapter(
    private var groups: List<ChannelGroup>,
    private val onChannelClick: (ChannelGroup) -> Unit,
    private val onFavoriteToggle: ((ChannelGroup) -> Unit)? = null,
    private val qualityLabelProvider: ((ChannelGroup) -> String?)? = null,
    private val onFocused: ((ChannelGroup) -> Unit)? = null
) : RecyclerView.Adapter<GroupedChannelAdapter.GroupedChannelViewHolder>() {

    class GroupedChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
        val tvNumber: TextView = view.findViewById(R.id.tv_channel_number)
        val tvName: TextView = view.findViewById(R.id.tv_channel_name)
        /**
         * Nullable because findViewById returns null when the inflated layout has no such view,
         * and binding then skips the label.
         */
        val tvQuality: TextView? = view.findViewById(R.id.tv_channel_quality)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupedChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return GroupedChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupedChannelViewHolder, position: Int) {
        val group = groups[position]
        val channel = group.primary

        // Shows the 1-based list position, not a channel number: position 0 shows "1".
        holder.tvNumber.text = (position + 1).toString()
        // With no provider or a null label the text is "", which hides the quality view.
        val qualityLabel = qualityLabelProvider?.invoke(group).orEmpty()
        holder.tvName.text = group.displayName
        holder.tvQuality?.apply {
            text = qualityLabel
            visibility = if (qualityLabel.isNotBlank()) View.VISIBLE else View.GONE
        }

        // The group icon wins; the channel's streamIcon is used only when icon is null.
        val logoToLoad = group.icon ?: channel.streamIcon
        Glide.with(holder.itemView.context)
            .load(logoToLoad)
            .placeholder(android.R.drawable.ic_menu_report_image)
            .into(holder.ivLogo)
        
        val isFav = FavoriteManager.isFavorite(holder.itemView.context, channel.streamId)
        holder.ivFavorite.setImageResource(if (isFav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
        
        holder.ivFavorite.setOnClickListener {
            FavoriteManager.toggleFavorite(holder.itemView.context, channel.streamId)
            // Rebinds this row so the star shows the new favorite state.
            notifyItemChanged(position)
            onFavoriteToggle?.invoke(group)
        }

        holder.itemView.setOnClickListener { onChannelClick(group) }

        holder.itemView.isLongClickable = true
        holder.itemView.setOnLongClickListener {
            FavoriteManager.toggleFavorite(holder.itemView.context, channel.streamId)
            notifyItemChanged(position)
            onFavoriteToggle?.invoke(group)
            // Returning true consumes the long press, so no click follows it.
            true
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.setBackgroundResource(R.drawable.bg_category_active)
                onFocused?.invoke(group)
            } else {
                // Resource id 0 clears the background.
                view.setBackgroundResource(0)
            }
        }
    }

    fun updateList(newList: List<ChannelGroup>) {
        groups = newList
        // Rebinds every row, since no diff of old and new lists is made.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = groups.size
}
