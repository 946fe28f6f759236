package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$StepScrollRunnable: what the one-card step scroll captured. */
final class NovidadesStripHelper$StepScroll {
    final View card;
    final int delta;
    final HorizontalScrollView hsv;

    NovidadesStripHelper$StepScroll(View card, int delta, HorizontalScrollView hsv) {
        this.card = card;
        this.delta = delta;
        this.hsv = hsv;
    }
}
