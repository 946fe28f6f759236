package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesShowcaseHelper$FallbackFadeOutRunnable: what the fallback fade-out captured. */
final class NovidadesShowcaseHelper$FallbackFadeOut {
    final View fallback;

    NovidadesShowcaseHelper$FallbackFadeOut(View fallback) {
        this.fallback = fallback;
    }
}
