package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$10$1: what the one-card step scroll captured. */
final class NovidadesStripHelper$10 {
    final View card;
    final int delta;
    final HorizontalScrollView hsv;

    NovidadesStripHelper$10(View card, int delta, HorizontalScrollView hsv) {
        this.card = card;
        this.delta = delta;
        this.hsv = hsv;
    }
}
