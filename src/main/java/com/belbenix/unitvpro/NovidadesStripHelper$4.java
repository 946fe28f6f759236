package com.belbenix.unitvpro;

import android.view.View;
import android.widget.ScrollView;

/** Outer of NovidadesStripHelper$4$1: what the vertical card scroll captured. */
final class NovidadesStripHelper$4 {
    final ScrollView val$scroll;
    final View val$card;
    final int val$expandedWidthPx;
    final int val$expandedHeightPx;
    final boolean val$smooth;

    NovidadesStripHelper$4(ScrollView scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.val$scroll = scroll;
        this.val$card = card;
        this.val$expandedWidthPx = expandedWidthPx;
        this.val$expandedHeightPx = expandedHeightPx;
        this.val$smooth = smooth;
    }
}
