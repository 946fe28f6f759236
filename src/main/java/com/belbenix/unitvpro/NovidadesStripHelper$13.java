package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$13$1: what the scroll to the clone card captured. */
final class NovidadesStripHelper$13 {
    final View val$scroll;
    final View val$cloneCard;
    final HorizontalScrollView val$hsv;

    NovidadesStripHelper$13(View scroll, View cloneCard, HorizontalScrollView hsv) {
        this.val$scroll = scroll;
        this.val$cloneCard = cloneCard;
        this.val$hsv = hsv;
    }
}
