package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$12$1: what the scroll to the clone card captured. */
final class NovidadesStripHelper$12 {
    final View scroll;
    final View cloneCard;
    final HorizontalScrollView hsv;

    NovidadesStripHelper$12(View scroll, View cloneCard, HorizontalScrollView hsv) {
        this.scroll = scroll;
        this.cloneCard = cloneCard;
        this.hsv = hsv;
    }
}
