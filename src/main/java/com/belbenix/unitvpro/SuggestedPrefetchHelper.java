/*
 * Picks "More like this" movie and series suggestions for a details screen and then warms their
 * logos, images and TMDB meta so the suggestions row shows up quickly. The early-prefetch entry
 * points run the pick on a shared three-thread pool. They store the result in static lists keyed
 * by the excluded stream or series id, queue logo prefetch from that worker, and post image warmup
 * and meta prefetch to the main thread with delays. The getters let a details screen reuse a pick
 * only when it was made for the same id. The refresh methods re-run meta or logo warmup over
 * whatever was last picked.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Suggested ("More like") prefetch for movie and series details.
 *
 * <p>Picks a similar set on a background pool, keeps the last picked {@code VodStream} /
 *     {@code SeriesStream} refs in memory, prefetches logos, warms images on the main thread
 *     (SuggestedWarmupHelper) and defers TMDB meta prefetch by a short delay.
 * </p>
 */
public final class SuggestedPrefetchHelper {

    /** Number of similar titles picked. */
    private static final int PICK_LIMIT = 12;
    /** Number of picked titles whose TMDB meta is prefetched. */
    private static final int META_PREFETCH = 10;
    /** Delay before TMDB meta prefetch. */
    private static final long META_PREFETCH_DELAY_MS = 450L;
    /**
     * Series-only delay before image warmup. The series meta prefetch is then deferred a further
     * META_PREFETCH_DELAY_MS, so it starts about 750 + 450 = 1200 ms after the pick.
     */
    private static final long WARMUP_DELAY_MS = 750L;

    private static final int MOVIE_POOL_LIMIT = 300;
    private static final int SERIES_POOL_LIMIT = 200;

    private static final int POOL_SIZE = 3;
    /**
     * Shared by both early-prefetch paths and exposed through getPickExecutor, so at most three
     * picks run at once and extra tasks wait in the queue.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(POOL_SIZE);

    /**
     * Lets worker threads hand image warmup and delayed meta prefetch over to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Holds only the most recent pick. CopyOnWriteArrayList lets the refresh loops iterate a
     * snapshot while a worker thread clears and refills the list.
     */
    private static final List<VodStream> LAST_PICKED_MOVIES = new CopyOnWriteArrayList<>();
    private static final List<SeriesStream> LAST_PICKED_SERIES = new CopyOnWriteArrayList<>();
    /**
     * A value of -1 means nothing has been picked yet. These ids are volatile so a getter on the
     * main thread sees the id written by a pool thread.
     */
    private static volatile int lastMovieStreamId = -1;
    private static volatile int lastSeriesStreamId = -1;

    private SuggestedPrefetchHelper() {}

    static ExecutorService getPickExecutor() {
        return POOL;
    }

    /**
     * Entries from the last prefetch pick for this stream; empty if the last pick was for
     * another stream or nothing was picked.
     */
    public static List<VodStream> getLastPickedMoviesForStream(int streamId) {
        // Locking here and in the movie pick methods keeps the id check and the copy consistent
        // with a concurrent clear and addAll, so a caller never gets a half-replaced list for the
        // wrong stream.
        synchronized (LAST_PICKED_MOVIES) {
            if (streamId < 0 || streamId != lastMovieStreamId || LAST_PICKED_MOVIES.isEmpty()) {
                return Collections.emptyList();
            }
            // Returns a copy, so callers can change their list without touching the stored pick.
            return new ArrayList<>(LAST_PICKED_MOVIES);
        }
    }

    public static List<SeriesStream> getLastPickedSeriesForStream(int streamId) {
        // A negative id, an id that differs from the last series pick, or an empty pick all give
        // an immutable empty list.
        if (streamId < 0 || streamId != lastSeriesStreamId || LAST_PICKED_SERIES.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(LAST_PICKED_SERIES);
    }

    /**
     * Synchronously picks suggested movies and remembers them as the last pick for {@code excludeId}.
     */
    public static List<VodStream> pickMoviesForDetails(String genre, int excludeId, boolean excludeMarathon) {
        // Runs the pick on the caller's thread, so it blocks until buildSuggestedList returns.
        List<VodStream> out = MovieDetailsSuggestionsPickHelper.buildSuggestedList(genre, excludeId, excludeMarathon);
        synchronized (LAST_PICKED_MOVIES) {
            lastMovieStreamId = excludeId;
            LAST_PICKED_MOVIES.clear();
            LAST_PICKED_MOVIES.addAll(out);
        }
        return out;
    }

    public static List<SeriesStream> pickSeriesForDetails(String genre, int excludeId) {
        // A null genre is normalized to an empty string before picking. The result also replaces
        // the stored series pick.
        return pickSeries(genre != null ? genre : "", excludeId);
    }

    /**
     * Queues meta prefetch for every stored movie and series, with no META_PREFETCH cap. Entries
     * whose TMDB id does not resolve to a positive value are skipped.
     */
    public static void refreshMetaFromMetaCache() {
        for (VodStream m : LAST_PICKED_MOVIES) {
            if (m == null) {
                continue;
            }
            int tmdb = SuggestedThumbHelper.resolveMovieTmdbId(m);
            if (tmdb > 0) {
                SuggestedPreviewMetaRunnable.prefetch(true, m.getStreamId(), tmdb,
                        m.getName() != null ? m.getName() : "");
            }
        }
        for (SeriesStream s : LAST_PICKED_SERIES) {
            if (s == null) {
                continue;
            }
            int tmdb = SuggestedThumbHelper.resolveSeriesTmdbId(s);
            if (tmdb > 0) {
                SuggestedPreviewMetaRunnable.prefetch(false, s.getSeriesId(), tmdb,
                        s.getName() != null ? s.getName() : "");
            }
        }
    }

    /**
     * Works like refreshMetaFromMetaCache, but warms logos by TMDB id instead. Only entries with a
     * positive resolved id are warmed.
     */
    public static void refreshLogosFromMetaCache() {
        for (VodStream m : LAST_PICKED_MOVIES) {
            if (m == null) {
                continue;
            }
            int tmdb = SuggestedThumbHelper.resolveMovieTmdbId(m);
            if (tmdb > 0) {
                SuggestedPreviewLogoRunnable.warmupByTmdbId(true, m.getStreamId(), tmdb);
            }
        }
        for (SeriesStream s : LAST_PICKED_SERIES) {
            if (s == null) {
                continue;
            }
            int tmdb = SuggestedThumbHelper.resolveSeriesTmdbId(s);
            if (tmdb > 0) {
                SuggestedPreviewLogoRunnable.warmupByTmdbId(false, s.getSeriesId(), tmdb);
            }
        }
    }

    /**
     * Movie details: picks the suggested set in the background, hands it to
     * {@link MovieDetailsSuggestedLoadHelper#deliverPrefetchReady}, prefetches logos, warms images
     * and defers TMDB meta.
     */
    public static void prefetchMovieDetailsEarly(Context context, String selectedGenre,
                                                 int excludeStreamId, boolean excludeMarathon) {
        // A null context or a negative id returns at once, and the stored pick is left unchanged.
        if (context == null || excludeStreamId < 0) {
            return;
        }
        final String genre = selectedGenre != null ? selectedGenre : "";
        // The task keeps only the application context, not the calling screen's context.
        final Context app = context.getApplicationContext();
        XtreamImageUrl.setAppContext(app);
        POOL.execute(() -> {
            try {
                // If the catalog has not loaded yet, the task ends quietly and the stored pick
                // keeps its previous value.
                if (!DataHolder.INSTANCE.isDataLoaded()) {
                    return;
                }
                final List<VodStream> picked = pickMovies(genre, excludeStreamId, excludeMarathon);
                if (picked.isEmpty()) {
                    return;
                }
                // The details loader gets its own copy of the pick, while the same list is shared
                // with the later warmup and meta tasks.
                MovieDetailsSuggestedLoadHelper.deliverPrefetchReady(excludeStreamId, new ArrayList<>(picked));
                prefetchMovieLogos(picked);
                MAIN.post(() -> SuggestedWarmupHelper.warmMovies(app, picked));
                // deferMovieMeta adds another 450 ms, so movie meta prefetch starts about 900 ms
                // after this line runs.
                MAIN.postDelayed(() -> deferMovieMeta(picked), META_PREFETCH_DELAY_MS);
            } catch (Throwable ignored) {
            }
        });
    }

    /** Series details: early suggested prefetch. */
    public static void prefetchSeriesDetailsEarly(Context context, String selectedGenre,
                                                  int excludeSeriesId) {
        if (context == null || excludeSeriesId < 0) {
            return;
        }
        final String genre = selectedGenre != null ? selectedGenre : "";
        final Context app = context.getApplicationContext();
        XtreamImageUrl.setAppContext(app);
        POOL.execute(() -> {
            try {
                if (!DataHolder.INSTANCE.isDataLoaded()) {
                    return;
                }
                final List<SeriesStream> picked = pickSeries(genre, excludeSeriesId);
                if (picked.isEmpty()) {
                    return;
                }
                prefetchSeriesLogos(picked);
                MAIN.postDelayed(() -> {
                    SuggestedWarmupHelper.warmSeries(app, picked);
                    deferSeriesMeta(picked);
                }, WARMUP_DELAY_MS);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Works the same as pickMoviesForDetails but is used from the pool thread. Replacing the
     * stored pick under the lock keeps the id and the list in step.
     */
    private static List<VodStream> pickMovies(String genre, int excludeId, boolean excludeMarathon) {
        List<VodStream> out = MovieDetailsSuggestionsPickHelper.buildSuggestedList(
                genre, excludeId, excludeMarathon);
        synchronized (LAST_PICKED_MOVIES) {
            lastMovieStreamId = excludeId;
            LAST_PICKED_MOVIES.clear();
            LAST_PICKED_MOVIES.addAll(out);
        }
        return out;
    }

    private static List<SeriesStream> pickSeries(String genre, int excludeId) {
        // No series data gives an empty result without replacing the previous pick or its id.
        List<SeriesStream> all = DataHolder.INSTANCE.getAllSeries();
        if (all == null || all.isEmpty()) {
            return Collections.emptyList();
        }
        // Picks from a random sample of at most 200 series, so repeated opens can suggest
        // different titles. For example, 1000 series give 200 random candidates, which
        // pickSimilarSeries narrows to at most 12.
        List<SeriesStream> shuffled = shuffledHead(all, SERIES_POOL_LIMIT);
        List<SeriesStream> out =
                DetailsSuggestionsHelper.pickSimilarSeries(shuffled, genre, excludeId, genre, PICK_LIMIT);
        // These three writes are not locked, so a reader on another thread can briefly see the new
        // id while the list is still being cleared or refilled.
        lastSeriesStreamId = excludeId;
        LAST_PICKED_SERIES.clear();
        LAST_PICKED_SERIES.addAll(out);
        return out;
    }

    private static <T> List<T> shuffledHead(List<T> src, int cap) {
        // Shuffles a copy so the shared source list keeps its order.
        List<T> copy = new ArrayList<>(src);
        Collections.shuffle(copy);
        int n = Math.min(copy.size(), cap);
        // Copies the sublist so the result does not stay a view of the shuffled copy. For example,
        // with 50 items and a cap of 200, n is 50 and every item is returned.
        return new ArrayList<>(copy.subList(0, n));
    }

    private static void prefetchMovieLogos(List<VodStream> movies) {
        // Logos are prefetched for up to PICK_LIMIT entries. The TMDB id is passed even when it
        // did not resolve to a positive value, unlike the refresh methods.
        int n = Math.min(movies.size(), PICK_LIMIT);
        for (int i = 0; i < n; i++) {
            VodStream s = movies.get(i);
            if (s == null) {
                continue;
            }
            // The title name, or an empty string, is passed as the last argument to prefetch.
            String genres = s.getName() != null ? s.getName() : "";
            int tmdb = SuggestedThumbHelper.resolveMovieTmdbId(s);
            SuggestedPreviewLogoRunnable.prefetch(true, s.getStreamId(), tmdb, genres);
        }
    }

    private static void prefetchSeriesLogos(List<SeriesStream> series) {
        int n = Math.min(series.size(), PICK_LIMIT);
        for (int i = 0; i < n; i++) {
            SeriesStream s = series.get(i);
            if (s == null) {
                continue;
            }
            String genres = s.getName() != null ? s.getName() : "";
            int tmdb = SuggestedThumbHelper.resolveSeriesTmdbId(s);
            SuggestedPreviewLogoRunnable.prefetch(false, s.getSeriesId(), tmdb, genres);
        }
    }

    private static void deferMovieMeta(List<VodStream> movies) {
        // This is a second delay on top of the one used when this call was scheduled, so the total
        // wait is the sum of both.
        MAIN.postDelayed(() -> prefetchMovieMeta(movies), META_PREFETCH_DELAY_MS);
    }

    private static void deferSeriesMeta(List<SeriesStream> series) {
        MAIN.postDelayed(() -> prefetchSeriesMeta(series), META_PREFETCH_DELAY_MS);
    }

    private static void prefetchMovieMeta(List<VodStream> movies) {
        // Only the first META_PREFETCH (10) picks get meta. With 12 picks, the last two get logos
        // but no meta.
        int n = Math.min(movies.size(), META_PREFETCH);
        for (int i = 0; i < n; i++) {
            VodStream s = movies.get(i);
            if (s == null) {
                continue;
            }
            String genres = s.getName() != null ? s.getName() : "";
            int tmdb = SuggestedThumbHelper.resolveMovieTmdbId(s);
            SuggestedPreviewMetaRunnable.prefetch(true, s.getStreamId(), tmdb, genres);
        }
    }

    private static void prefetchSeriesMeta(List<SeriesStream> series) {
        int n = Math.min(series.size(), META_PREFETCH);
        for (int i = 0; i < n; i++) {
            SeriesStream s = series.get(i);
            if (s == null) {
                continue;
            }
            String genres = s.getName() != null ? s.getName() : "";
            int tmdb = SuggestedThumbHelper.resolveSeriesTmdbId(s);
            SuggestedPreviewMetaRunnable.prefetch(false, s.getSeriesId(), tmdb, genres);
        }
    }
}
