/*
 * Writes a computed subtitle into the subtitle view of the details screen. It skips the update
 * when the activity is finishing or the view is missing.
 */
package com.belbenix.unitvpro;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class DetailsSubtitleUiRunnable implements Runnable {
    private final FragmentActivity activity;
    private final TextView tvSubtitle;
    private final String subtitle;
    private final int requestSeq;

    public DetailsSubtitleUiRunnable(FragmentActivity activity, TextView tvSubtitle, String subtitle, int requestSeq) {
        this.activity = activity;
        this.tvSubtitle = tvSubtitle;
        this.subtitle = subtitle;
        this.requestSeq = requestSeq;
    }

    @Override
    public void run() {
        if (this.activity.isFinishing() | this.tvSubtitle == null) {
            return;
        }

        // A null or empty result leaves the current subtitle text in place.
        if (this.subtitle != null && this.subtitle.length() > 0) {
            this.tvSubtitle.setText(this.subtitle);
        }

    }
}
