/*
 * Gives initial focus to the first attached seasons child; show() posts it with a delay, and it
 * does nothing if no children are laid out yet.
 */
package com.belbenix.unitvpro;

class RequestSeasonFocusRunnable implements Runnable {
    private final androidx.recyclerview.widget.RecyclerView rv;

    RequestSeasonFocusRunnable(androidx.recyclerview.widget.RecyclerView rv) {
        this.rv = rv;
    }

    @Override
    public void run() {
        if (rv.getChildCount() > 0) {
            rv.getChildAt(0).requestFocus();
        }
    }
}
