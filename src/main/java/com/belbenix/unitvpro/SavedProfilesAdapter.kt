/*
 * Binds a fixed list of saved profiles to tiles that show a name, a badge for the active profile
 * and a colored avatar. The active tile is found by comparing each profile's stableKey() with the
 * key passed in. That tile is dimmed, not focusable and ignores taps, while other tiles hand the
 * chosen profile to onSelect. The avatar gradient is picked from the stable key's hash, so a
 * profile gets the same colors on every bind.
 */
package com.belbenix.unitvpro

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SavedProfilesAdapter(
    private val profiles: List<SavedUserProfile>,
    private val currentStableKey: String?,
    private val onSelect: (SavedUserProfile) -> Unit
) : RecyclerView.Adapter<SavedProfilesAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val flAvatar: FrameLayout = view.findViewById(R.id.fl_avatar)
        val tvName: TextView = view.findViewById(R.id.tv_profile_name)
        val tvCurrent: TextView = view.findViewById(R.id.tv_current_badge)
    }

    /** Gradientes (início, fim) para o avatar do perfil. */
    private val gradientColors = arrayOf(
        intArrayOf(0xFF42A5F5.toInt(), 0xFF1565C0.toInt()),
        intArrayOf(0xFFFFCA28.toInt(), 0xFFF57F17.toInt()),
        intArrayOf(0xFF66BB6A.toInt(), 0xFF1B5E20.toInt()),
        intArrayOf(0xFFAB47BC.toInt(), 0xFF4A148C.toInt()),
        intArrayOf(0xFFEF5350.toInt(), 0xFFB71C1C.toInt()),
        intArrayOf(0xFF26C6DA.toInt(), 0xFF006064.toInt()),
        intArrayOf(0xFFFF7043.toInt(), 0xFFBF360C.toInt()),
        intArrayOf(0xFF7E57C2.toInt(), 0xFF311B92.toInt())
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_profile_netflix_tile, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = profiles[position]
        holder.tvName.text = p.displayNameForTile()
        // A null current key marks no tile as active.
        val isCurrent = currentStableKey != null && p.stableKey() == currentStableKey
        holder.tvCurrent.visibility = if (isCurrent) View.VISIBLE else View.GONE
        applyAvatarGradient(holder.flAvatar, p.stableKey())
        holder.itemView.contentDescription = p.displayName
        // The listener is set again on every bind because holders are recycled, and its own
        // isCurrent check makes a direct click call on the active tile do nothing.
        holder.itemView.setOnClickListener { if (!isCurrent) onSelect(p) }
        // Bloqueia entrar no perfil já ativo.
        holder.itemView.isClickable = !isCurrent
        holder.itemView.isFocusable = !isCurrent
        // With focus in touch mode off, a touch acts at once instead of first moving focus to the
        // tile.
        holder.itemView.isFocusableInTouchMode = false
        holder.itemView.alpha = if (isCurrent) 0.72f else 1f
    }

    override fun getItemCount(): Int = profiles.size

    private fun applyAvatarGradient(target: FrameLayout, stableKey: String) {
        val ctx = target.context
        // Masking the sign bit keeps the hash non-negative, so the index falls in 0 until
        // gradientColors.size. For example, a hash of -5 becomes 2147483643, and 2147483643 % 8 =
        // 3.
        val idx = (stableKey.hashCode() and 0x7fffffff) % gradientColors.size
        val pair = gradientColors[idx]
        val bg = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(pair[0], pair[1])
        ).apply {
            // Converts 6dp to pixels for the screen density, for example 12 px at density 2.0.
            cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6f, ctx.resources.displayMetrics
            )
        }
        target.background = bg
    }
}
