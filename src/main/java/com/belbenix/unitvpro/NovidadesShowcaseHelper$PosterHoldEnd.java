package com.belbenix.unitvpro;

import android.app.Activity;

/** Outer of NovidadesShowcaseHelper$3$1: what the end of a poster hold captured. */
final class NovidadesShowcaseHelper$3 {
    final Activity act;
    final int slot;
    final int displayIdx;

    NovidadesShowcaseHelper$3(Activity act, int slot, int displayIdx) {
        this.act = act;
        this.slot = slot;
        this.displayIdx = displayIdx;
    }
}
