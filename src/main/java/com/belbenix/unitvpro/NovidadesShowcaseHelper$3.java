package com.belbenix.unitvpro;

import android.app.Activity;

/** Outer of NovidadesShowcaseHelper$3$1: what the end of a poster hold captured. */
final class NovidadesShowcaseHelper$3 {
    final Activity val$act;
    final int val$slot;
    final int val$displayIdx;

    NovidadesShowcaseHelper$3(Activity act, int slot, int displayIdx) {
        this.val$act = act;
        this.val$slot = slot;
        this.val$displayIdx = displayIdx;
    }
}
