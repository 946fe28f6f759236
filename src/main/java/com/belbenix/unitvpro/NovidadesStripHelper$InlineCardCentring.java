/*
 * Carries what InlineCardCentringRunnable needs to centre a card in either a HorizontalScrollView
 * or a ScrollView, with the runtime type of scroll choosing the branch.
 */
package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesStripHelper$InlineCardCentringRunnable: what the card centring scroll captured. */
final class NovidadesStripHelper$InlineCardCentring {
    final View scroll;
    final View card;
    final int expandedWidthPx;
    /**
     * Only the ScrollView branch reads this, for its vertical target.
     */
    final int expandedHeightPx;
    final boolean smooth;

    NovidadesStripHelper$InlineCardCentring(View scroll, View card, int expandedWidthPx, int expandedHeightPx, boolean smooth) {
        this.scroll = scroll;
        this.card = card;
        this.expandedWidthPx = expandedWidthPx;
        this.expandedHeightPx = expandedHeightPx;
        this.smooth = smooth;
    }
}
