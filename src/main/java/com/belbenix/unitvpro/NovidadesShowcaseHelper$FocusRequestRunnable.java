package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$1$1 implements Runnable {
    final NovidadesShowcaseHelper$1 outer;
    final View view;

    NovidadesShowcaseHelper$1$1(NovidadesShowcaseHelper$1 outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void run() {
        // Focuses the captured view at the time the posted work runs.
        this.view.requestFocus();
    }
}
