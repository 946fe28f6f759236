/*
 * Runnable that, when run, gets from computeScrollXToCenterCard the X that centres the owner's
 * clone card, passing -1 as the width, and smooth-scrolls owner.hsv to that X.
 */
package com.belbenix.unitvpro;

class NovidadesStripHelper$CloneCardScrollRunnable implements Runnable {
    final NovidadesStripHelper$CloneCardScroll owner;

    NovidadesStripHelper$CloneCardScrollRunnable(NovidadesStripHelper$CloneCardScroll owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.scroll, owner.cloneCard, -1);
        NovidadesStripHelper.smoothScrollHorizontalTo(owner.hsv, target);
    }
}
