/*
 * Requests focus on the view given to the constructor when run; run() reads only that view, not
 * the NovidadesShowcaseHelper$FocusRequestCopy it holds.
 */
package com.belbenix.unitvpro;

import android.view.View;

class NovidadesShowcaseHelper$FocusRequestCopyRunnable implements Runnable {
    final NovidadesShowcaseHelper$FocusRequestCopy outer;
    final View view;

    NovidadesShowcaseHelper$FocusRequestCopyRunnable(NovidadesShowcaseHelper$FocusRequestCopy outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void run() {
        this.view.requestFocus();
    }
}
