package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesStripHelper$17$1: what the card centring scroll captured. */
final class NovidadesStripHelper$17 {
    final View val$scroll;
    final View val$card;
    final int val$expandedWidthPx;
    final int val$expandedHeightPx;
    final boolean val$smooth;

    NovidadesStripHelper$17(View scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.val$scroll = scroll;
        this.val$card = card;
        this.val$expandedWidthPx = expandedWidthPx;
        this.val$expandedHeightPx = expandedHeightPx;
        this.val$smooth = smooth;
    }
}
