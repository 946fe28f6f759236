package com.belbenix.unitvpro;

class NovidadesStripHelper$18$1 implements Runnable {
    final NovidadesStripHelper$18 owner;

    NovidadesStripHelper$18$1(NovidadesStripHelper$18 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // All the work, including the smooth flag, is passed on to applyHorizontalScrollToCard.
        NovidadesStripHelper.applyHorizontalScrollToCard(
                owner.scroll, owner.card, owner.expandedWidthPx, owner.expandedHeightPx, owner.smooth);
    }
}
