/*
 * Shows the fetched logo inside the player view on the main thread and hides the text it replaces.
 * It stops early when the activity is finishing or destroyed, the URL is empty, or the player view
 * or logo view is missing, so a result arriving after the player closed changes nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Applies TMDB logo to PlayerActivity VOD OSD on the main thread.
 */
public class PlayerVodLogoUiRunnable implements Runnable {

    private final PlayerActivity activity;
    private final String logoUrl;
    private final boolean hasSubtitle;

    public PlayerVodLogoUiRunnable(PlayerActivity activity, String logoUrl, boolean hasSubtitle) {
        this.activity = activity;
        this.logoUrl = logoUrl;
        this.hasSubtitle = hasSubtitle;
    }

    @Override
    public void run() {
        // Needed because the fetch finishes later; Glide.with rejects a destroyed activity.
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        if (logoUrl == null || logoUrl.length() == 0) return;

        View pv = activity.playerView;
        if (pv == null) return;
        ImageView logoView = pv.findViewById(R.id.iv_vod_logo);
        if (logoView == null) return;

        Log.d("TmdbLogoSeries", "player: showing logo");
        logoView.setVisibility(View.VISIBLE);
        // With a subtitle only the title line is hidden so the subtitle stays visible; without one
        // the whole text block is hidden.
        if (hasSubtitle) {
            View titleView = pv.findViewById(R.id.tv_vod_title);
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        } else {
            View info = activity.playerView.findViewById(R.id.layout_vod_text_info);
            if (info != null) info.setVisibility(View.GONE);
        }
        Glide.with((Activity) activity).load(logoUrl).into(logoView);
    }
}
