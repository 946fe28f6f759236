package com.belbenix.unitvpro;

/**
 * Focuses the first attached child of the episodes list, or the RecyclerView itself when nothing
 * is laid out yet.
 */
class FocusEpisodesRunnable implements Runnable {
    private final androidx.recyclerview.widget.RecyclerView rv;

    FocusEpisodesRunnable(androidx.recyclerview.widget.RecyclerView rv) {
        this.rv = rv;
    }

    @Override
    public void run() {
        if (rv.getChildCount() > 0) {
            rv.getChildAt(0).requestFocus();
        } else {
            rv.requestFocus();
        }
    }
}
