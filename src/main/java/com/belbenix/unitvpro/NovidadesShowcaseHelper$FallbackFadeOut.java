package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesShowcaseHelper$9$1: what the fallback fade-out captured. */
final class NovidadesShowcaseHelper$9 {
    final View fallback;

    NovidadesShowcaseHelper$9(View fallback) {
        this.fallback = fallback;
    }
}
