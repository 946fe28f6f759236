/*
 * When run, changes the loading message to a still-searching notice, but only while the yt_loading
 * view is still in the window. A late post after the search has finished therefore changes
 * nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class GameMatchDetailsActivity$YoutubeSlowRunnable implements Runnable {
    private final Activity activity;

    public GameMatchDetailsActivity$YoutubeSlowRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        TextView tv;
        Activity activity = this.activity;
        if (activity != null) {
            View decor = activity.getWindow().getDecorView();
            if (decor.findViewWithTag("yt_loading") != null && (tv = (TextView) decor.findViewWithTag("yt_loading_msg")) != null) {
                tv.setText("Ainda buscando... a API pode estar demorando");
            }
        }
    }
}
