/*
 * Key handler for the seasons list: a right D-pad press moves focus into the episodes list by
 * posting a FocusEpisodesRunnable.
 */
package com.belbenix.unitvpro;

class DpadSeasonKeyListener implements android.view.View.OnKeyListener {
    private final androidx.recyclerview.widget.RecyclerView episodesRv;

    DpadSeasonKeyListener(androidx.recyclerview.widget.RecyclerView episodesRv) {
        this.episodesRv = episodesRv;
    }

    @Override
    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        // Key-up and every other action return false unhandled, so only the press triggers the
        // focus move.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Posting defers the focus change until the current key event has finished
            // dispatching.
            episodesRv.post(new FocusEpisodesRunnable(episodesRv));
            return true;
        }
        return false;
    }
}
