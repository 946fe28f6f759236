/*
 * Posted to the UI thread when the YouTube search ends without a usable stream. It resets the
 * activity's YouTube failure state, removes the loading view tagged yt_loading and shows a short
 * toast saying no stream was found. The loading view is looked up first in the whole window, then
 * among the children of md_player's parent.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

class GameMatchDetailsActivity$YoutubeLoadingHideRunnable implements Runnable {
    private final Activity activity;

    public GameMatchDetailsActivity$YoutubeLoadingHideRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        Activity activity = this.activity;
        if (activity != null) {
            if (activity instanceof GameMatchDetailsActivity) {
                ((GameMatchDetailsActivity) activity).resetYoutubeFailureState();
            }
            // Searching from the decor view finds a loading view whether it was added on top of
            // the window or inside the content.
            View loading = activity.getWindow().getDecorView().findViewWithTag("yt_loading");
            if (loading != null) {
                ViewParent parent = loading.getParent();
                // A view without a parent is not on screen. This return also skips the toast.
                if (parent == null) {
                    return;
                }
                ((ViewGroup) parent).removeView(loading);
            } else {
                // Fall back to the loading view placed next to the player
                View player = activity.findViewById(R.id.md_player);
                // Every return on this path also skips the toast, so the toast appears only after
                // a loading view was actually removed.
                if (player == null) {
                    return;
                }
                ViewParent playerParent = player.getParent();
                if (playerParent == null) {
                    return;
                }
                ViewGroup contentRoot = (ViewGroup) playerParent;
                View playerLoading = contentRoot.findViewWithTag("yt_loading");
                if (playerLoading == null) {
                    return;
                }
                contentRoot.removeView(playerLoading);
            }
            Toast.makeText(activity, "Transmissão do YouTube não encontrada", Toast.LENGTH_SHORT).show();
        }
    }
}
