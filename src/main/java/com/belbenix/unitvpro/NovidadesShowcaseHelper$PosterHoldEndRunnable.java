package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$3$1 implements Runnable {
    final NovidadesShowcaseHelper$3 outer;

    NovidadesShowcaseHelper$3$1(NovidadesShowcaseHelper$3 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Does nothing when sPosterHoldSlot no longer holds the slot that was captured when this was
        // posted.
        if (NovidadesShowcaseHelper.sPosterHoldSlot != this.outer.slot) {
            return;
        }
        NovidadesShowcaseHelper.endPosterHoldPreview(this.outer.act, this.outer.displayIdx);
    }
}
