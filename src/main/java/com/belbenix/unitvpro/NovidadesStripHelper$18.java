package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesStripHelper$18$1: what the card centring scroll captured. */
final class NovidadesStripHelper$18 {
    final View scroll;
    final View card;
    final int expandedWidthPx;
    final int expandedHeightPx;
    final boolean smooth;

    NovidadesStripHelper$18(View scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.scroll = scroll;
        this.card = card;
        this.expandedWidthPx = expandedWidthPx;
        this.expandedHeightPx = expandedHeightPx;
        this.smooth = smooth;
    }
}
