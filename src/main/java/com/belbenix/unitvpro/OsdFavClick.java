/*
 * Click handler for the OSD favorite button: it toggles the current channel's favorite state
 * through the activity, then restarts the 5 s hide countdown.
 */
package com.belbenix.unitvpro;

import android.view.View;

class OsdFavClick implements View.OnClickListener {
    private final TvPlayerActivity activity;

    OsdFavClick(TvPlayerActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        TvPlayerActivity a = activity;
        if (a == null) return;
        a.toggleOsdFavorite();
        TvPlayerOsdController.scheduleHide(a);
    }
}
