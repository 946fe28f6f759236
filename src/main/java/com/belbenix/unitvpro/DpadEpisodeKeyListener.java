/*
 * Key handler for the episodes list: a left D-pad press hands focus back to the seasons list by
 * posting a FocusSeasonsRunnable.
 */
package com.belbenix.unitvpro;

class DpadEpisodeKeyListener implements android.view.View.OnKeyListener {
    private final androidx.recyclerview.widget.RecyclerView seasonsRv;

    DpadEpisodeKeyListener(androidx.recyclerview.widget.RecyclerView seasonsRv) {
        this.seasonsRv = seasonsRv;
    }

    @Override
    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        // Key-up and every other action return false unhandled, so only the press triggers the
        // focus move.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            // Posting defers the focus change until the current key event has finished
            // dispatching.
            seasonsRv.post(new FocusSeasonsRunnable(seasonsRv));
            return true;
        }
        return false;
    }
}
