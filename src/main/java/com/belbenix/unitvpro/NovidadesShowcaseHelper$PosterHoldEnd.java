package com.belbenix.unitvpro;

import android.app.Activity;

/** Outer of NovidadesShowcaseHelper$PosterHoldEndRunnable: what the end of a poster hold captured. */
final class NovidadesShowcaseHelper$PosterHoldEnd {
    final Activity act;
    final int slot;
    final int displayIdx;

    NovidadesShowcaseHelper$PosterHoldEnd(Activity act, int slot, int displayIdx) {
        this.act = act;
        this.slot = slot;
        this.displayIdx = displayIdx;
    }
}
