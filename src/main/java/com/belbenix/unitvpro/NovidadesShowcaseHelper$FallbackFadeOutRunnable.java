package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$9$1 implements Runnable {
    final NovidadesShowcaseHelper$9 outer;

    NovidadesShowcaseHelper$9$1(NovidadesShowcaseHelper$9 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Restores full alpha after hiding, so the next time it is shown it is opaque.
        this.outer.fallback.setVisibility(View.GONE);
        this.outer.fallback.setAlpha(1.0F);
    }
}
