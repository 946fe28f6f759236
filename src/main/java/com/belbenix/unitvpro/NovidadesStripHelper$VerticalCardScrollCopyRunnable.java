/*
 * Runnable that moves owner.scroll vertically so the owner's card is revealed.
 * computeScrollYToRevealCard supplies the Y from the card and its expanded width and height. The
 * smooth flag chooses smoothScrollTo or scrollTo, and X is held at 0.
 */
package com.belbenix.unitvpro;

class NovidadesStripHelper$VerticalCardScrollCopyRunnable implements Runnable {
    final NovidadesStripHelper$VerticalCardScrollCopy owner;

    NovidadesStripHelper$VerticalCardScrollCopyRunnable(NovidadesStripHelper$VerticalCardScrollCopy owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int targetScroll = NovidadesStripHelper.computeScrollYToRevealCard(owner.scroll, owner.card, owner.expandedWidthPx, owner.expandedHeightPx);
        if (owner.smooth) {
            owner.scroll.smoothScrollTo(0, targetScroll);
        } else {
            owner.scroll.scrollTo(0, targetScroll);
        }
    }
}
