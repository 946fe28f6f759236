/*
 * Turns a list of LiveStream into focusable RecyclerView rows, each showing a 1-based number, the
 * name from AdaptiveChannelHelper, a logo loaded with Glide and a star from FavoriteManager.
 * Clicks go to the caller's callbacks. The adapter keeps the last clicked stream id and time
 * across all rows, so it can tell a double click from a single one. Each bind also sets key and
 * focus listeners that handle D-pad movement and switch the name between a two-line ellipsis and a
 * single-line marquee.
 */
package com.belbenix.unitvpro

import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

/**
 * The two optional callbacks may be null; without onChannelDoubleClick, every click reaches
 * onChannelClick.
 */
class ChannelAdapter(
    private var channels: List<LiveStream>,
    private val onChannelClick: (LiveStream) -> Unit,
    private val onFavoriteToggle: ((LiveStream) -> Unit)? = null,
    private val onChannelDoubleClick: ((LiveStream) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {
    /**
     * These are shared by all rows, so a click on a different channel breaks the pairing for the
     * previous one.
     */
    private var lastClickAt = 0L
    private var lastClickStreamId = -1

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
        val tvNumber: TextView = view.findViewById(R.id.tv_channel_number)
        val tvName: TextView = view.findViewById(R.id.tv_channel_name)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        v.isFocusable = true
        v.isClickable = true
        return ChannelViewHolder(v)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        // The number comes from the list position, not from the data; position 0 shows "1".
        holder.tvNumber.text = (position + 1).toString()
        val displayName = AdaptiveChannelHelper.displayName(channel.name)

        holder.tvName.text = displayName
        // Longer names get smaller text: 49 characters give 9.5f, 40 give 10.5f, 31 give 11.2f and
        // 30 give 12f.
        holder.tvName.textSize = when {
            displayName.length > 48 -> 9.5f
            displayName.length > 38 -> 10.5f
            displayName.length > 30 -> 11.2f
            else -> 12f
        }
        holder.tvName.maxLines = 2
        holder.tvName.ellipsize = TextUtils.TruncateAt.END

        // This clears any marquee selection a recycled row kept from an earlier focus.
        holder.tvName.isSelected = false

        Glide.with(holder.itemView.context)
            .load(channel.streamIcon)
            .placeholder(R.drawable.ultimate_live_channel_default_icon)
            .into(holder.ivLogo)

        val context = holder.itemView.context
        // The star is read from storage on every bind, so notifyItemChanged after a toggle shows
        // the new state.
        val isFav = FavoriteManager.isFavorite(context, channel.streamId)
        holder.ivFavorite.setImageResource(if (isFav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
        
        holder.ivFavorite.setOnClickListener {
            FavoriteManager.toggleFavorite(context, channel.streamId)
            notifyItemChanged(position) // Recargar para actualizar la UI
            onFavoriteToggle?.invoke(channel)
        }

        // A second click on the same channel within 1200 ms counts as a double click
        holder.itemView.setOnClickListener {
            val now = System.currentTimeMillis()
            // Clicks on stream 5 at 1000 ms and 2100 ms are 1100 ms apart, so the second is a
            // double; a third at 2500 also counts, because lastClickAt moves on each click.
            val isDoubleOk = lastClickStreamId == channel.streamId && now - lastClickAt <= 1200L
            lastClickStreamId = channel.streamId
            lastClickAt = now
            if (isDoubleOk && onChannelDoubleClick != null) onChannelDoubleClick.invoke(channel) else onChannelClick(channel)
        }
        // D-pad up/down moves focus to the neighbouring row after scrolling it into view
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val rv = holder.itemView.parent as? RecyclerView ?: return@setOnKeyListener false
            // This is the current adapter position, since the position captured at bind may be
            // stale after changes.
            val current = holder.bindingAdapterPosition
            if (current == RecyclerView.NO_POSITION) return@setOnKeyListener false
            var handled = false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // On the last row the target is the row itself, yet the key is still consumed,
                    // so focus stays in the list.
                    val target = (current + 1).coerceAtMost(itemCount - 1)
                    rv.scrollToPosition(target)
                    // The post waits for the scroll to lay out the target's view holder before
                    // asking it for focus.
                    rv.post { rv.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
                    handled = true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // On row 0, UP returns false, so the system's own focus search decides where
                    // focus goes.
                    if (current > 0) {
                        val target = current - 1
                        rv.scrollToPosition(target)
                        rv.post { rv.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
                        handled = true
                    }
                }
            }
            handled
        }

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_category_active)
                // Only names over 28 characters scroll; a marquee runs only while the TextView is
                // selected, and -1 repeats it forever.
                if (displayName.length > 28) {
                    holder.tvName.isSingleLine = true
                    holder.tvName.ellipsize = TextUtils.TruncateAt.MARQUEE
                    holder.tvName.marqueeRepeatLimit = -1
                    holder.tvName.isSelected = true
                }
            } else {
                v.setBackgroundResource(0) // Quitar fondo al perder foco
                // This restores the same two-line end ellipsis that bind sets.
                holder.tvName.isSelected = false
                holder.tvName.isSingleLine = false
                holder.tvName.maxLines = 2
                holder.tvName.ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    /**
     * This replaces the whole list and rebinds every row, without diffing.
     */
    fun updateList(newList: List<LiveStream>) {
        channels = newList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = channels.size
}
