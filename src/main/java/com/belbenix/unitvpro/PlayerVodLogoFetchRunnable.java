/*
 * Looks up a logo URL for a movie or series on whatever thread runs it, then hands any non-empty
 * result to a PlayerVodLogoUiRunnable posted to the main looper. A null or empty URL ends the task
 * with nothing posted, so the OSD text is left as it is.
 */
package com.belbenix.unitvpro;

import android.os.Handler;
import android.os.Looper;

/**
 * Fetches TMDB logo off the main thread for PlayerActivity VOD OSD.
 */
public class PlayerVodLogoFetchRunnable implements Runnable {

    private final PlayerActivity activity;
    private final boolean isMovie;
    private final int tmdbId;
    private final String title;
    private final boolean hasSubtitle;

    public PlayerVodLogoFetchRunnable(PlayerActivity activity, boolean isMovie, int tmdbId, String title, boolean hasSubtitle) {
        this.activity = activity;
        this.isMovie = isMovie;
        this.tmdbId = tmdbId;
        this.title = title;
        this.hasSubtitle = hasSubtitle;
    }

    @Override
    public void run() {
        String logoUrl = TmdbBackdropMetaRunnable.resolveLogoUrl(isMovie, tmdbId, title, "");
        if (logoUrl == null || logoUrl.length() == 0) return;

        // The UI runnable is posted rather than run here because it touches views, which must
        // happen on the main thread.
        new Handler(Looper.getMainLooper()).post(new PlayerVodLogoUiRunnable(activity, logoUrl, hasSubtitle));
    }
}
