package com.belbenix.unitvpro;

class NovidadesShowcaseHelper$PosterHoldEndRunnable implements Runnable {
    final NovidadesShowcaseHelper$PosterHoldEnd outer;

    NovidadesShowcaseHelper$PosterHoldEndRunnable(NovidadesShowcaseHelper$PosterHoldEnd outer) {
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
