/*
 * Runnable holding a NovidadesStripHelper$CloneCardScrollSecondCopy. When run, it takes the X that
 * centres owner.cloneCard inside owner.scroll, passing -1 as the width, and animates owner.hsv
 * there with smoothScrollHorizontalTo.
 */
package com.belbenix.unitvpro;

class NovidadesStripHelper$CloneCardScrollSecondCopyRunnable implements Runnable {
    final NovidadesStripHelper$CloneCardScrollSecondCopy owner;

    NovidadesStripHelper$CloneCardScrollSecondCopyRunnable(NovidadesStripHelper$CloneCardScrollSecondCopy owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.scroll, owner.cloneCard, -1);
        NovidadesStripHelper.smoothScrollHorizontalTo(owner.hsv, target);
    }
}
