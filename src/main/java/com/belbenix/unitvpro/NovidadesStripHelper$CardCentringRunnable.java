/*
 * Runnable that keeps a NovidadesStripHelper$CardCentring and, when run, hands its scroll view,
 * card, expanded width and height, and smooth flag to applyHorizontalScrollToCard.
 */
package com.belbenix.unitvpro;

class NovidadesStripHelper$CardCentringRunnable implements Runnable {
    final NovidadesStripHelper$CardCentring owner;

    NovidadesStripHelper$CardCentringRunnable(NovidadesStripHelper$CardCentring owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        NovidadesStripHelper.applyHorizontalScrollToCard(
                owner.scroll, owner.card, owner.expandedWidthPx, owner.expandedHeightPx, owner.smooth);
    }
}
