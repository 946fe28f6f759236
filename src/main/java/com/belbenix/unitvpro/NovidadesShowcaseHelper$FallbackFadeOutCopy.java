package com.belbenix.unitvpro;

import android.view.View;

/** Outer of NovidadesShowcaseHelper$FallbackFadeOutCopyRunnable: what the fallback fade-out captured. */
final class NovidadesShowcaseHelper$FallbackFadeOutCopy {
    final View fb;

    NovidadesShowcaseHelper$FallbackFadeOutCopy(View fb) {
        this.fb = fb;
    }
}
