/*
 * Warms suggestion thumbnails for up to the first twelve movies or series of a list, using a
 * shared three-thread pool. For each item not seen before, the display URL is resolved on the
 * calling thread. The queued task then either preloads that image or, when the URL is not usable,
 * asks SuggestedPosterFetchRunnable to fetch a TMDB backdrop by name and by a year from
 * TmdbQueryHelper. Keys are only ever added to a synchronized set, so each item is scheduled at
 * most once.
 */
package com.belbenix.unitvpro;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Preloads suggestion thumbnails, or prefetches TMDB backdrops, for the first items of a list. */
public final class SuggestedWarmupHelper {

    /**
     * Caps the items warmed per call. Example: a list of 30 warms indices 0 to 11.
     */
    private static final int MAX_ITEMS = 12;
    private static final ExecutorService WARM_POOL = Executors.newFixedThreadPool(3);
    /**
     * Keys are m: or s: plus the id, so a movie and a series with the same number stay distinct.
     * Access goes through the lock of markWarming.
     */
    private static final Set<String> WARMED = new HashSet<>();

    private SuggestedWarmupHelper() {}

    public static void warmMovies(Context context, List<VodStream> movies) {
        if (context == null || movies == null || movies.isEmpty()) {
            return;
        }
        // The application context is set on XtreamImageUrl before any URL is resolved, and it is
        // the context captured by the queued tasks.
        Context app = context.getApplicationContext();
        XtreamImageUrl.setAppContext(app);
        int limit = Math.min(movies.size(), MAX_ITEMS);
        for (int i = 0; i < limit; i++) {
            VodStream vod = movies.get(i);
            if (vod != null) {
                scheduleMovie(app, vod);
            }
        }
    }

    public static void warmSeries(Context context, List<SeriesStream> series) {
        if (context == null || series == null || series.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        XtreamImageUrl.setAppContext(app);
        int limit = Math.min(series.size(), MAX_ITEMS);
        for (int i = 0; i < limit; i++) {
            SeriesStream s = series.get(i);
            if (s != null) {
                scheduleSeries(app, s);
            }
        }
    }

    private static void scheduleMovie(Context app, VodStream vod) {
        int id = vod.getStreamId();
        // The item is marked before its task runs, so a later call skips it even if the fetch
        // fails.
        if (!markWarming("m:" + id)) {
            return;
        }
        String url = SuggestedThumbHelper.resolveMovieSuggestUrl(vod);
        WARM_POOL.execute(() -> {
            if (SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) {
                SuggestedPosterFetchRunnable.preloadImage(app, url);
                return;
            }
            // Movies always pass -1 as the TMDB id, leaving the lookup to name and year.
            int tmdbId = -1;
            String vodName = vod.getName() != null ? vod.getName() : "";
            SuggestedPosterFetchRunnable.prefetchBackdrop(app, true, id, tmdbId,
                    TmdbQueryHelper.resolveSearchYear(vodName, ""), vodName);
        });
    }

    private static void scheduleSeries(Context app, SeriesStream series) {
        int id = series.getSeriesId();
        if (!markWarming("s:" + id)) {
            return;
        }
        String url = SuggestedThumbHelper.resolveSeriesSuggestUrl(series);
        WARM_POOL.execute(() -> {
            if (SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) {
                SuggestedPosterFetchRunnable.preloadImage(app, url);
                return;
            }
            // Series pass the id from resolveSeriesTmdbId, which is read from the caches on the
            // worker thread.
            int tmdbId = SuggestedThumbHelper.resolveSeriesTmdbId(series);
            String seriesName = series.getName() != null ? series.getName() : "";
            SuggestedPosterFetchRunnable.prefetchBackdrop(app, false, id, tmdbId,
                    TmdbQueryHelper.resolveSearchYear(seriesName, ""), seriesName);
        });
    }

    /**
     * Returns true only for the first caller with a given key. Being synchronized makes the check
     * and the add atomic across pool and caller threads.
     */
    private static synchronized boolean markWarming(String key) {
        if (WARMED.contains(key)) {
            return false;
        }
        WARMED.add(key);
        return true;
    }
}
