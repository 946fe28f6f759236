/*
 * Hides the fb view of its NovidadesShowcaseHelper$FallbackFadeOutCopy and sets its alpha back to
 * 1, so the view is fully opaque if later made visible.
 */
package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$FallbackFadeOutCopyRunnable implements Runnable {
    final NovidadesShowcaseHelper$FallbackFadeOutCopy outer;

    NovidadesShowcaseHelper$FallbackFadeOutCopyRunnable(NovidadesShowcaseHelper$FallbackFadeOutCopy outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.fb.setVisibility(View.GONE);
        this.outer.fb.setAlpha(1.0F);
    }
}
