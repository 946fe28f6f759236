/*
 * When run, refreshes the player overlay from the activity's current gameMatch. It does nothing
 * once the activity is finishing or has no match, so a post that arrives after the screen closes
 * has no effect.
 */
package com.belbenix.unitvpro;

import org.json.JSONObject;

class GameMatchDetailsActivity$OverlayCountdownRunnable implements Runnable {
    final GameMatchDetailsActivity activity;

    GameMatchDetailsActivity$OverlayCountdownRunnable(GameMatchDetailsActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.activity == null || this.activity.isFinishing() || this.activity.gameMatch == null) {
            return;
        }
        this.activity.updatePlayerOverlay(this.activity.gameMatch);
    }
}
