/*
 * Mirrors VerticalCardScroll for VerticalCardScrollCopyRunnable; scroll is typed ScrollView, so no
 * type check comes before scrolling, unlike the inline centring carriers.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.ScrollView;

/** Outer of NovidadesStripHelper$VerticalCardScrollCopyRunnable: what the vertical card scroll captured. */
final class NovidadesStripHelper$VerticalCardScrollCopy {
    final ScrollView scroll;
    final View card;
    final int expandedWidthPx;
    /**
     * Both expanded sizes go to computeScrollYToRevealCard together with the card view.
     */
    final int expandedHeightPx;
    final boolean smooth;

    NovidadesStripHelper$VerticalCardScrollCopy(ScrollView scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.scroll = scroll;
        this.card = card;
        this.expandedWidthPx = expandedWidthPx;
        this.expandedHeightPx = expandedHeightPx;
        this.smooth = smooth;
    }
}
