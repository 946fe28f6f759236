/*
 * Centres a clone card on a deferred run: the scroll X is measured against the captured scroll
 * view, then applied to the captured HorizontalScrollView as an animated scroll.
 */
package com.belbenix.unitvpro;

class NovidadesStripHelper$CloneCardScrollCopyRunnable implements Runnable {
    final NovidadesStripHelper$CloneCardScrollCopy owner;

    NovidadesStripHelper$CloneCardScrollCopyRunnable(NovidadesStripHelper$CloneCardScrollCopy owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The target centers cloneCard, with -1 passed where an expanded width goes.
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.scroll, owner.cloneCard, -1);
        NovidadesStripHelper.smoothScrollHorizontalTo(owner.hsv, target);
    }
}
