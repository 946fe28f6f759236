/*
 * Hides the fallback view of its NovidadesShowcaseHelper$FallbackFadeOut and sets its alpha back
 * to 1, so the view is fully opaque if later made visible.
 */
package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$FallbackFadeOutRunnable implements Runnable {
    final NovidadesShowcaseHelper$FallbackFadeOut outer;

    NovidadesShowcaseHelper$FallbackFadeOutRunnable(NovidadesShowcaseHelper$FallbackFadeOut outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.fallback.setVisibility(View.GONE);
        this.outer.fallback.setAlpha(1.0F);
    }
}
