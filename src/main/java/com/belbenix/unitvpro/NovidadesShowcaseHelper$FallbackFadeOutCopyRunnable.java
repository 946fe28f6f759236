package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$8$1 implements Runnable {
    final NovidadesShowcaseHelper$8 outer;

    NovidadesShowcaseHelper$8$1(NovidadesShowcaseHelper$8 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Restores full alpha after hiding, so the next time it is shown it is opaque.
        this.outer.fb.setVisibility(View.GONE);
        this.outer.fb.setAlpha(1.0F);
    }
}
