/*
 * Resolves a logo URL from the id, title and release date through
 * TmdbBackdropMetaRunnable.resolveLogoUrl and passes it to postLogoUi for the given activity.
 * Unlike TmdbLogoFetchRunnable, it caches nothing and does not itself skip non-positive ids.
 */
package com.belbenix.unitvpro;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class TmdbLogoResolveFetchRunnable implements Runnable {
    private final FragmentActivity activity;
    private final boolean isMovie;
    private final int tmdbId;
    private final String title;
    private final String releaseDate;

    public TmdbLogoResolveFetchRunnable(FragmentActivity activity, boolean isMovie, int tmdbId, String title, String releaseDate) {
        this.activity = activity;
        this.isMovie = isMovie;
        this.tmdbId = tmdbId;
        this.title = title;
        this.releaseDate = releaseDate;
    }

    @Override
    public void run() {
        Log.d("TmdbLogoSeries", "logo fetch start title=" + title + " release=" + releaseDate);
        String logoPath = TmdbBackdropMetaRunnable.resolveLogoUrl(isMovie, tmdbId, title, releaseDate);
        // An empty result is only logged, and the UI is left as it is.
        if (logoPath == null || logoPath.length() == 0) {
            Log.w("TmdbLogoSeries", "resolve empty id=" + tmdbId + " title=" + title);
            return;
        }
        Log.d("TmdbLogoSeries", "resolve ok, posting logo UI");
        TmdbBackdropMetaRunnable.postLogoUi(activity, logoPath);
    }
}
