/*
 * Carries the arguments for a deferred vertical scroll that reveals a card;
 * VerticalCardScrollRunnable computes the Y target from the card and both expanded sizes.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.ScrollView;

/** Outer of NovidadesStripHelper$VerticalCardScrollRunnable: what the vertical card scroll captured. */
final class NovidadesStripHelper$VerticalCardScroll {
    final ScrollView scroll;
    final View card;
    final int expandedWidthPx;
    final int expandedHeightPx;
    /**
     * True animates with smoothScrollTo, while false jumps with scrollTo.
     */
    final boolean smooth;

    NovidadesStripHelper$VerticalCardScroll(ScrollView scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.scroll = scroll;
        this.card = card;
        this.expandedWidthPx = expandedWidthPx;
        this.expandedHeightPx = expandedHeightPx;
        this.smooth = smooth;
    }
}
