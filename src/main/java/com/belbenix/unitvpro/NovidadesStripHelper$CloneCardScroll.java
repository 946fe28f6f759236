package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$CloneCardScrollRunnable: what the scroll to the clone card captured. */
final class NovidadesStripHelper$CloneCardScroll {
    final View scroll;
    final View cloneCard;
    final HorizontalScrollView hsv;

    NovidadesStripHelper$CloneCardScroll(View scroll, View cloneCard, HorizontalScrollView hsv) {
        this.scroll = scroll;
        this.cloneCard = cloneCard;
        this.hsv = hsv;
    }
}
