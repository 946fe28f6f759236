package com.belbenix.unitvpro

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * List of channels with explicit D-Pad navigation between rows.
 */
class ChannelFocusRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        // Keep focus on a descendant (channel row), not on the RV container.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        preserveFocusAfterLayout = true
        itemAnimator = null
    }

    /**
     * Moves focus one row up or down for a vertical D-Pad key; up from the first row goes to the
     * category button. Returns whether the key was handled.
     */
    fun handleVerticalDpad(keyCode: Int): Boolean {
        val focused = findFocus() ?: return false
        val root = rowForFocus(focused) ?: return false
        val pos = getChildAdapterPosition(root)
        val count = adapter?.itemCount ?: 0
        if (pos == NO_POSITION || count <= 0) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (pos > 0) {
                    moveFocusToAdapterPosition(pos - 1)
                    true
                } else {
                    (context as? Activity)?.findViewById<View>(R.id.btn_select_category)?.requestFocus()
                    true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (pos < count - 1) {
                    moveFocusToAdapterPosition(pos + 1)
                    true
                } else {
                    true
                }
            }
            else -> false
        }
    }

    private fun moveFocusToAdapterPosition(adapterPosition: Int) {
        scrollToPosition(adapterPosition)
        post {
            requestFocusChannelRowAt(adapterPosition)
            post {
                if (findFocus() == null) {
                    requestFocusChannelRowAt(adapterPosition)
                }
            }
        }
    }

    private fun requestFocusChannelRowAt(adapterPosition: Int) {
        channelRowFor(findViewHolderForAdapterPosition(adapterPosition))?.requestFocus()
    }

    private fun channelRowFor(vh: ViewHolder?): View? {
        return vh?.itemView?.findViewById(R.id.channel_row)
    }

    /**
     * Keeps vertical focus moves on channel rows: up may only leave the list for the category
     * button or the visible category list, down stays inside the list. Otherwise focus is moved
     * to the neighbouring channel row.
     */
    override fun focusSearch(focused: View, direction: Int): View? {
        val candidate = super.focusSearch(focused, direction)
        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) return candidate
        val rootFocused = rowForFocus(focused) ?: return candidate
        val pos = getChildAdapterPosition(rootFocused)
        if (pos == NO_POSITION) return candidate

        val allowed = when (direction) {
            View.FOCUS_UP -> allowedForUp(candidate)
            View.FOCUS_DOWN -> allowedForDown(candidate)
            else -> true
        }
        if (allowed) return candidate

        val count = adapter?.itemCount ?: 0
        if (pos == NO_POSITION || count <= 0) return candidate

        return when (direction) {
            View.FOCUS_UP -> {
                if (pos > 0) {
                    moveFocusToAdapterPosition(pos - 1)
                    // The target row if it is already laid out, else stay on the current view.
                    channelRowFor(findViewHolderForAdapterPosition(pos - 1)) ?: focused
                } else {
                    (context as? Activity)?.findViewById<View>(R.id.btn_select_category) ?: focused
                }
            }
            View.FOCUS_DOWN -> {
                if (pos >= count - 1) {
                    focused
                } else {
                    moveFocusToAdapterPosition(pos + 1)
                    channelRowFor(findViewHolderForAdapterPosition(pos + 1)) ?: focused
                }
            }
            else -> candidate
        }
    }

    private fun insideRv(v: View?): Boolean = v != null && v.isViewDescendantOf(this)

    private fun allowedForUp(v: View?): Boolean {
        if (v == null) return true
        if (insideRv(v)) return true
        if (v.id == R.id.btn_select_category) return true
        val act = context as? Activity
        val rvCat = act?.findViewById<View>(R.id.rv_categories)
        return rvCat != null && rvCat.visibility == View.VISIBLE && v.isViewDescendantOf(rvCat)
    }

    private fun allowedForDown(v: View?): Boolean {
        if (v == null) return true
        return insideRv(v)
    }

    /** Finds the item view holding the focus, also when the focused view is the RecyclerView itself. */
    private fun rowForFocus(focused: View): View? {
        val item = findContainingItemView(focused)
        if (item != null) return item
        if (focused === this) {
            val child = focusedChild ?: return null
            return findContainingItemView(child) ?: child
        }
        return null
    }

    private fun View.isViewDescendantOf(ancestor: View): Boolean {
        var p: View? = this
        while (p != null) {
            if (p === ancestor) return true
            p = p.parent as? View
        }
        return false
    }
}
