package com.belbenix.unitvpro;

class NovidadesStripHelper$13$1 implements Runnable {
    final NovidadesStripHelper$13 owner;

    NovidadesStripHelper$13$1(NovidadesStripHelper$13 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The target centers cloneCard, with -1 passed where an expanded width goes.
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.scroll, owner.cloneCard, -1);
        NovidadesStripHelper.smoothScrollHorizontalTo(owner.hsv, target);
    }
}
