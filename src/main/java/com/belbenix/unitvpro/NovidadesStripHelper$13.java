package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$13$1: what the scroll to the clone card captured. */
final class NovidadesStripHelper$13 {
    final View scroll;
    final View cloneCard;
    final HorizontalScrollView hsv;

    NovidadesStripHelper$13(View scroll, View cloneCard, HorizontalScrollView hsv) {
        this.scroll = scroll;
        this.cloneCard = cloneCard;
        this.hsv = hsv;
    }
}
