/*
 * Click handler for the OSD menu button: it opens the channel overlay through the activity, then
 * hides the OSD and cancels its pending timers.
 */
package com.belbenix.unitvpro;

import android.view.View;

class OsdMenuClick implements View.OnClickListener {
    private final TvPlayerActivity activity;

    OsdMenuClick(TvPlayerActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        TvPlayerActivity a = activity;
        if (a == null) return;
        a.openChannelOverlayFromOsd();
        TvPlayerOsdController.hide(a);
    }
}
