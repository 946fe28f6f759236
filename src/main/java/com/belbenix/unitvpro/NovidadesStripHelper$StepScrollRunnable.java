package com.belbenix.unitvpro;

class NovidadesStripHelper$StepScrollRunnable implements Runnable {
    final NovidadesStripHelper$StepScroll owner;

    NovidadesStripHelper$StepScrollRunnable(NovidadesStripHelper$StepScroll owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int maxScroll = NovidadesStripHelper.carouselSlotStepPx(owner.card);
        // A max scroll of zero or less means the card cannot move, so clearCarouselRemapState runs
        // and no scroll is issued.
        if (maxScroll <= 0) {
            NovidadesStripHelper.clearCarouselRemapState();
            return;
        }

        // The sign of delta sets the direction: positive goes to maxScroll, otherwise to
        // -maxScroll.
        int target = owner.delta > 0 ? maxScroll : -maxScroll;
        NovidadesStripHelper.smoothScrollHorizontalBy(owner.hsv, target, NovidadesStripHelper.sPendingRemapMiddleSlot, NovidadesStripHelper.sPendingRemapEdgeSlot);
    }
}
