package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$10$1: what the one-card step scroll captured. */
final class NovidadesStripHelper$10 {
    final View val$card;
    final int val$delta;
    final HorizontalScrollView val$hsv;

    NovidadesStripHelper$10(View card, int delta, HorizontalScrollView hsv) {
        this.val$card = card;
        this.val$delta = delta;
        this.val$hsv = hsv;
    }
}
