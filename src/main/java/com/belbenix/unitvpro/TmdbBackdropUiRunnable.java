/*
 * Loads a backdrop image into an ImageView with Glide when run on the main thread. It first checks
 * that the activity is still alive and, on the two details screens, that the request still matches
 * the activity's current tmdbUiSeq. A runnable whose sequence number has been superseded returns
 * without touching the view, so a slow earlier load cannot overwrite a newer backdrop.
 */
package com.belbenix.unitvpro;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public class TmdbBackdropUiRunnable implements Runnable {
    private final FragmentActivity activity;
    private final ImageView target;
    private final String imageUrl;
    private final int requestSeq;

    public TmdbBackdropUiRunnable(FragmentActivity activity, ImageView target, String imageUrl, int requestSeq) {
        this.activity = activity;
        this.target = target;
        this.imageUrl = imageUrl;
        this.requestSeq = requestSeq;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        // Only the movie and series details activities carry a sequence number; any other activity
        // skips this staleness check and goes straight to the target and URL checks.
        if (activity instanceof MovieDetailsActivity) {
            MovieDetailsActivity m = (MovieDetailsActivity) activity;
            if (requestSeq != m.tmdbUiSeq) {
                return;
            }
        } else if (activity instanceof SeriesDetailsActivity) {
            SeriesDetailsActivity s = (SeriesDetailsActivity) activity;
            if (requestSeq != s.tmdbUiSeq) {
                return;
            }
        }
        if (target == null) {
            return;
        }
        if (imageUrl == null) {
            return;
        }
        if (imageUrl.length() == 0) {
            return;
        }
        // fitCenter scales the whole image to fit inside the view bounds without cropping it.
        Glide.with(activity).load(imageUrl).fitCenter().into(target);
    }
}
