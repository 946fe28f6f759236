/*
 * Carries the same values as InlineCardCentring for InlineCardCentringCopyRunnable, whose run
 * takes the same steps.
 */
package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesStripHelper$InlineCardCentringCopyRunnable: what the card centring scroll captured. */
final class NovidadesStripHelper$InlineCardCentringCopy {
    final View scroll;
    final View card;
    final int expandedWidthPx;
    final int expandedHeightPx;
    /**
     * With false on a HorizontalScrollView, the runnable cancels and clears
     * sCarouselScrollAnimator before jumping with scrollTo.
     */
    final boolean smooth;

    NovidadesStripHelper$InlineCardCentringCopy(View scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.scroll = scroll;
        this.card = card;
        this.expandedWidthPx = expandedWidthPx;
        this.expandedHeightPx = expandedHeightPx;
        this.smooth = smooth;
    }
}
