package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$2$1 implements Runnable {
    final NovidadesShowcaseHelper$2 outer;
    final View view;

    NovidadesShowcaseHelper$2$1(NovidadesShowcaseHelper$2 outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void run() {
        // Focuses the captured view at the time the posted work runs.
        this.view.requestFocus();
    }
}
