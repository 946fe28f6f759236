package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$3$1 implements Runnable {
    final NovidadesShowcaseHelper$3 outer;

    NovidadesShowcaseHelper$3$1(NovidadesShowcaseHelper$3 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Does nothing when access$1500 no longer returns the slot that was captured when this was
        // posted.
        if (NovidadesShowcaseHelper.access$1500() != this.outer.val$slot) {
            return;
        }
        NovidadesShowcaseHelper.endPosterHoldPreview(this.outer.val$act, this.outer.val$displayIdx);
    }
}
