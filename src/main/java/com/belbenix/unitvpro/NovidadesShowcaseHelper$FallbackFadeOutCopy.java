package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesShowcaseHelper$8$1: what the fallback fade-out captured. */
final class NovidadesShowcaseHelper$8 {
    final View fb;

    NovidadesShowcaseHelper$8(View fb) {
        this.fb = fb;
    }
}
