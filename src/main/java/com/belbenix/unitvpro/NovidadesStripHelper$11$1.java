package com.belbenix.unitvpro;

class NovidadesStripHelper$11$1 implements Runnable {
    final NovidadesStripHelper$11 owner;

    NovidadesStripHelper$11$1(NovidadesStripHelper$11 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // This is the same target computation as the sibling runnables, with -1 as the third
        // argument.
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.scroll, owner.cloneCard, -1);
        NovidadesStripHelper.smoothScrollHorizontalTo(owner.hsv, target);
    }
}
