/*
 * Requests focus on the view given to the constructor when run; run() reads only that view, not
 * the NovidadesShowcaseHelper$FocusRequest it holds.
 */
package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$FocusRequestRunnable implements Runnable {
    final NovidadesShowcaseHelper$FocusRequest outer;
    final View view;

    NovidadesShowcaseHelper$FocusRequestRunnable(NovidadesShowcaseHelper$FocusRequest outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void run() {
        this.view.requestFocus();
    }
}
