/*
 * Forwards every media3 playback state change, together with the activity it was built with, to
 * GameMatchPlayerHelper, which holds the actual handling.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import androidx.media3.common.Player;

class GameMatchDetailsActivity$IptvReadyListener implements Player.Listener {
    private final Activity activity;

    public GameMatchDetailsActivity$IptvReadyListener(Activity activity) {
        this.activity = activity;
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackStateChanged(int state) {
        GameMatchPlayerHelper.onPlaybackStateChanged(this.activity, state);
    }
}
