package com.belbenix.unitvpro;

class NovidadesStripHelper$10$1 implements Runnable {
    final NovidadesStripHelper$10 owner;

    NovidadesStripHelper$10$1(NovidadesStripHelper$10 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int maxScroll = NovidadesStripHelper.access$800(owner.val$card);
        // A max scroll of zero or less means the card cannot move, so access$900 runs and no
        // scroll is issued.
        if (maxScroll <= 0) {
            NovidadesStripHelper.access$900();
            return;
        }

        // The sign of delta sets the direction: positive goes to maxScroll, otherwise to
        // -maxScroll.
        int target = owner.val$delta > 0 ? maxScroll : -maxScroll;
        NovidadesStripHelper.access$1200(owner.val$hsv, target, NovidadesStripHelper.access$1000(), NovidadesStripHelper.access$1100());
    }
}
