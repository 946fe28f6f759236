/*
 * Finds a TMDB id for the title on a details screen and passes it to DetailsEnrichmentStarter, all
 * on a new background thread started by startInThread. run first looks up a cached id keyed by the
 * stream or series id read from the activity's intent. Only when that gives no positive id does it
 * call TmdbMovieSearchHelper.searchTmdbId with the title and year. Title, year and display values
 * are fixed in final fields at construction, while the intent is read only when run starts.
 */
package com.belbenix.unitvpro;

import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

public final class TmdbSearchEnrichmentRunnable implements Runnable {

    private static final String TAG = "TmdbSearch";

    private final FragmentActivity activity;
    private final TextView tvSubtitle;
    private final boolean isMovie;
    private final String title;
    private final int year;
    private final String releaseDate;
    private final String durationXtream;
    private final String typeLabel;

    public TmdbSearchEnrichmentRunnable(
            @NonNull FragmentActivity activity,
            @NonNull TextView tvSubtitle,
            boolean isMovie,
            @Nullable String title,
            int year,
            @Nullable String releaseDate,
            @Nullable String durationXtream,
            @NonNull String typeLabel) {
        this.activity = activity;
        this.tvSubtitle = tvSubtitle;
        this.isMovie = isMovie;
        this.title = title;
        this.year = year;
        this.releaseDate = releaseDate;
        this.durationXtream = durationXtream;
        this.typeLabel = typeLabel;
    }

    public static void startInThread(
            @NonNull FragmentActivity activity,
            @NonNull TextView tvSubtitle,
            boolean isMovie,
            @Nullable String title,
            int year,
            @Nullable String releaseDate,
            @Nullable String durationXtream,
            @NonNull String typeLabel) {
        // Each call creates and starts its own thread, with no queue or cancellation. The thread
        // keeps references to the activity and TextView until run returns.
        new Thread(new TmdbSearchEnrichmentRunnable(
                activity, tvSubtitle, isMovie, title, year, releaseDate, durationXtream, typeLabel))
                .start();
    }

    @Override
    public void run() {
        // A blank title stops the run before any cache lookup or search; the warning is the only
        // output.
        if (title == null || title.trim().isEmpty()) {
            Log.w(TAG, "skip empty title");
            return;
        }
        // Read outside the try block. A missing or non-positive extra yields -1, which makes the
        // cache lookup return -1 without consulting the cache.
        int contentId = resolveContentId();
        try {
            int tmdbId = resolveCachedTmdbId(contentId);
            if (tmdbId > 0) {
                startEnrichment(tmdbId);
                return;
            }
            String cleanedTitle = TmdbQueryHelper.cleanTitleForSearch(title);
            tmdbId = TmdbMovieSearchHelper.searchTmdbId(isMovie, title, year);
            Log.i(TAG, "picked tmdbId=" + tmdbId + " title=" + cleanedTitle + " year=" + year);
            // A non-positive id from the search ends the run without starting enrichment.
            if (tmdbId <= 0) {
                return;
            }
            startEnrichment(tmdbId);
        } catch (Exception e) {
            Log.w(TAG, "search fail: " + e.getMessage());
        }
    }

    private int resolveContentId() {
        if (activity == null || activity.getIntent() == null) {
            return -1;
        }
        if (isMovie) {
            // Movies and series use different extra keys; both default to -1 when the extra is
            // absent.
            return activity.getIntent().getIntExtra("STREAM_ID", -1);
        }
        return activity.getIntent().getIntExtra("SERIES_ID", -1);
    }

    private int resolveCachedTmdbId(int contentId) {
        if (contentId <= 0) {
            return -1;
        }
        return isMovie
                ? SuggestStreamMetaCache.getMovieTmdbId(contentId)
                : SuggestStreamMetaCache.getSeriesTmdbId(contentId);
    }

    /**
     * Called on the background thread, passing the TMDB id along with the release date, duration
     * and type label captured at construction.
     */
    private void startEnrichment(int tmdbId) {
        DetailsEnrichmentStarter.start(
                activity, tvSubtitle, isMovie, tmdbId, releaseDate, durationXtream, typeLabel);
    }
}
