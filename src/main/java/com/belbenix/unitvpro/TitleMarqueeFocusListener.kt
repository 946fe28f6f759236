package com.belbenix.unitvpro

import android.view.View
import android.widget.TextView

/**
 * Scroll horizontal do título (marquee) ao entrar/sair do foco.
 */
class TitleMarqueeFocusListener(private val tv: TextView) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // A TextView marquee scrolls only while selected, so selection follows focus.
        tv.isSelected = hasFocus
    }
}
