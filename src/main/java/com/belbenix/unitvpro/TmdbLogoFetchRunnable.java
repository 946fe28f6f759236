/*
 * Looks up a TMDB logo path by id through TmdbBackdropMetaRunnable.fetchLogoForKind and hands it
 * to TmdbBackdropMetaRunnable.postLogoUi for display. Before that, on the movie or series details
 * screen, it stores the path with SuggestedPreviewLogoRunnable.putCachedLogo, keyed by kind and
 * that screen's current stream or series id.
 */
package com.belbenix.unitvpro;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class TmdbLogoFetchRunnable implements Runnable {
    private final FragmentActivity activity;
    private final boolean isMovie;
    private final int tmdbId;

    public TmdbLogoFetchRunnable(FragmentActivity activity, boolean isMovie, int tmdbId) {
        this.activity = activity;
        this.isMovie = isMovie;
        this.tmdbId = tmdbId;
    }

    @Override
    public void run() {
        if (tmdbId <= 0) {
            return;
        }
        Log.i("TmdbLogoSeries", "TmdbLogoFetchRunnable id=" + tmdbId);
        String logoPath = TmdbBackdropMetaRunnable.fetchLogoForKind(isMovie, tmdbId);
        // A null or empty path means no logo was found, so nothing is cached or shown.
        if (logoPath == null) {
            return;
        }
        if (logoPath.length() == 0) {
            return;
        }
        FragmentActivity act = activity;
        boolean kind = isMovie;
        // Any other activity type skips the cache but still gets the logo posted.
        if (act instanceof MovieDetailsActivity) {
            MovieDetailsActivity m = (MovieDetailsActivity) act;
            SuggestedPreviewLogoRunnable.putCachedLogo(kind, m.currentStreamId, logoPath);
        } else if (act instanceof SeriesDetailsActivity) {
            SeriesDetailsActivity s = (SeriesDetailsActivity) act;
            SuggestedPreviewLogoRunnable.putCachedLogo(kind, s.currentSeriesId, logoPath);
        }
        Log.i("TmdbLogoSeries", "details: showing logo");
        TmdbBackdropMetaRunnable.postLogoUi(act, logoPath);
    }
}
