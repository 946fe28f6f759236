/*
 * Resolves wide backdrop images for suggested movie and series thumbnails, caches their URLs per
 * item, and loads them into ImageViews with Glide. Callers on the main thread first try the shared
 * URL cache. On a miss, a fetch is queued on a three-thread pool: it searches TMDB by title when
 * no id is known, reads the details' backdrop path or falls back to the best-voted image, and
 * publishes the URL. Publishing stores the URL, then posts loads on the main thread to the
 * requesting view and to any watched collapsed thumb for the same item. Views are tagged with
 * their item id before work is queued, and each UI load checks that tag, so an image arriving
 * after the view was rebound is dropped.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolve banner Netflix-style (backdrop) para miniaturas sugeridas no VOD/Séries/Filmes.
 * Cache compartilhado + tag por item para descartar imagens que chegam para outro item.
 */
public final class SuggestedPosterFetchRunnable implements Runnable {

    /**
     * Maps item key to resolved backdrop URL for the whole process. Access is synchronized on the
     * map itself because writes come from pool threads and reads from the main thread.
     */
    private static final HashMap<String, String> CACHE = new HashMap<>();
    /**
     * Holds one collapsed thumb per item key, weakly, so registration does not keep a detached
     * view alive. A later registration for the same key replaces the earlier view.
     */
    private static final HashMap<String, WeakReference<ImageView>> WATCHED_THUMBS = new HashMap<>();
    /**
     * Holds item keys with a queued or running fetch. A key is added before enqueueing and removed
     * in the task's finally block, so a failed fetch can be retried by a later call.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Three worker threads bound the number of concurrent TMDB requests; further fetches wait in
     * the pool's queue.
     */
    private static final ExecutorService TMDB_EXECUTOR = Executors.newFixedThreadPool(3);

    private final Context context;
    private final ImageView imageView;
    private final boolean isMovie;
    private final int xtreamId;
    private final int tmdbId;
    private final int year;
    private final String title;
    /**
     * Collapsed-thumb cache polling gives up after 10 tries at 80 ms, about 800 ms in all.
     */
    private static final int THUMB_POLL_MAX = 10;
    private static final long THUMB_POLL_MS = 80;
    /**
     * The expanded view waits up to 25 tries at 120 ms, about 3 s, for a backdrop before one last
     * fetch request.
     */
    private static final int EXPANDED_WAIT_MAX = 25;
    private static final long EXPANDED_WAIT_MS = 120;

    /**
     * The prefix separates movies and series that share a numeric id: movie 42 gives "m:42",
     * series 42 gives "s:42".
     */
    private static String cacheKey(boolean isMovie, int xtreamId) {
        return (isMovie ? "m:" : "s:") + xtreamId;
    }

    /** URL de backdrop em cache, sem acionar rede; vazio se não houver. */
    public static String getCachedBackdropUrl(boolean isMovie, int xtreamId) {
        // The entry is read under the cache lock. The URL check runs after the lock is released,
        // and an entry that fails the check yields "" as if it were absent.
        String url;
        synchronized (CACHE) {
            url = CACHE.get(cacheKey(isMovie, xtreamId));
        }
        if (url != null && SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) {
            return url;
        }
        return "";
    }

    /**
     * Mostra a capa no colapsado se a URL serve; senão usa o backdrop em cache.
     */
    public static void loadCollapsedPoster(@Nullable Context context, @Nullable ImageView imageView,
            boolean isMovie, int xtreamId, @Nullable String posterUrl) {
        if (context == null || imageView == null) return;
        // The tag is set even when nothing ends up loaded, so a late load for the view's previous
        // item is rejected.
        imageView.setTag(xtreamId);
        String url = posterUrl == null ? "" : posterUrl;
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) {
            url = getCachedBackdropUrl(isMovie, xtreamId);
        }
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) {
            return;
        }
        // Registration may already post the cached backdrop; the chosen URL is posted after it, so
        // its load is queued last.
        watchCollapsedThumb(imageView, isMovie, xtreamId);
        postPoster(context, imageView, xtreamId, url);
    }

    /**
     * Registra a miniatura pelo item lógico (filme/série) e mostra cache imediato.
     */
    public static void watchCollapsedThumb(@Nullable ImageView imageView, boolean isMovie, int xtreamId) {
        if (imageView == null) return;
        imageView.setTag(xtreamId);
        WATCHED_THUMBS.put(cacheKey(isMovie, xtreamId), new WeakReference<>(imageView));
        applyCachedToThumb(imageView.getContext(), imageView, isMovie, xtreamId);
    }

    /** Aplica backdrop em cache no colapsado; retorna true se já estava em memória. */
    public static boolean applyCachedToThumb(@Nullable Context context, @Nullable ImageView imageView,
            boolean isMovie, int xtreamId) {
        if (context == null || imageView == null) return false;
        imageView.setTag(xtreamId);
        // Returns true only when the cache holds a URL that passes the check; the image itself
        // loads later on the main thread.
        return tryCacheAndPost(context, imageView, isMovie, xtreamId);
    }

    /**
     * Repete a consulta ao cache até THUMB_POLL_MAX vezes, a cada THUMB_POLL_MS.
     */
    public static void scheduleThumbCachePoll(@Nullable Context context,
            @Nullable ImageView imageView, boolean isMovie, int xtreamId, int attempt) {
        // attempt counts up from the caller's start value. Starting at 0, the delayed task runs at
        // most 10 times and stops early once the cache serves a URL.
        if (context == null || imageView == null || attempt >= THUMB_POLL_MAX) return;
        MAIN.postDelayed(() -> {
            if (applyCachedToThumb(context, imageView, isMovie, xtreamId)) return;
            scheduleThumbCachePoll(context, imageView, isMovie, xtreamId, attempt + 1);
        }, THUMB_POLL_MS);
    }

    /**
     * Backdrop em tela cheia: usa a URL/cache se servir, senão aguarda ou inicia a busca no TMDB.
     */
    public static void loadExpandedBackdrop(@Nullable Context context, @Nullable ImageView imageView,
            boolean isMovie, int xtreamId, int tmdbId, @Nullable String title,
            @Nullable String posterUrlFallback) {
        if (context == null || imageView == null) return;
        // A usable caller URL wins, otherwise the cached backdrop; either one is converted by
        // toExpandedDisplayUrl before loading.
        String localFallback = posterUrlFallback == null ? "" : posterUrlFallback;
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(localFallback)) {
            localFallback = getCachedBackdropUrl(isMovie, xtreamId);
        }
        imageView.setTag(xtreamId);
        if (SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(localFallback)) {
            postPoster(context, imageView, xtreamId,
                    SuggestedThumbHelper.toExpandedDisplayUrl(localFallback));
            return;
        }
        // The retry chain holds the application context rather than the caller's context.
        waitExpandedBackdrop(context.getApplicationContext(), imageView, isMovie, xtreamId, tmdbId, title, 0);
    }

    /**
     * Each call checks the cache, starts a fetch if none is in flight for the key, and re-posts
     * itself with attempt + 1 after 120 ms. It stops when the cache serves a URL or attempt
     * reaches 25. Example: attempt 0 finds no cache and no fetch, so it starts one and re-posts;
     * the first later call that sees the published URL loads it and ends the loop.
     */
    private static void waitExpandedBackdrop(@NonNull Context context, @NonNull ImageView imageView,
            boolean isMovie, int xtreamId, int tmdbId, @Nullable String title, int attempt) {
        imageView.setTag(xtreamId);
        String cached = getCachedBackdropUrl(isMovie, xtreamId);
        if (SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(cached)) {
            postPoster(context, imageView, xtreamId, SuggestedThumbHelper.toExpandedDisplayUrl(cached));
            return;
        }
        // At the limit a final fetch is requested, which returns at once if one is still in
        // flight, and no more retries are posted.
        if (attempt >= EXPANDED_WAIT_MAX) {
            startBackdropFetch(context, imageView, isMovie, xtreamId, tmdbId, title);
            return;
        }
        String key = cacheKey(isMovie, xtreamId);
        synchronized (IN_FLIGHT) {
            // The contains check and startBackdropFetch's own add run under the same reentrant
            // lock, so two waiting views cannot both enqueue a fetch for one key.
            if (!IN_FLIGHT.contains(key)) {
                startBackdropFetch(context, imageView, isMovie, xtreamId, tmdbId, title);
            }
        }
        // Re-posting continues after a fetch starts because the result reaches this view only
        // through the cache.
        MAIN.postDelayed(() -> waitExpandedBackdrop(
                context, imageView, isMovie, xtreamId, tmdbId, title, attempt + 1), EXPANDED_WAIT_MS);
    }

    private static void startBackdropFetch(@NonNull Context context, @NonNull ImageView imageView,
            boolean isMovie, int xtreamId, int tmdbId, @Nullable String title) {
        String key = cacheKey(isMovie, xtreamId);
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
        }
        imageView.setTag(xtreamId);
        String cleanTitle = title == null ? "" : title;
        // The year comes from the title alone; a value of 0 or less leaves the search unfiltered
        // by year.
        int year = TmdbQueryHelper.resolveSearchYear(cleanTitle, "");
        enqueueTmdbFetch(key, new SuggestedPosterFetchRunnable(
                context, imageView, isMovie, xtreamId, tmdbId, year, cleanTitle));
    }

    private static void enqueueTmdbFetch(@NonNull String inFlightKey, @NonNull Runnable task) {
        // The finally block removes the key even if the task throws, so a failure does not block
        // later fetches for the item.
        TMDB_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(inFlightKey);
                }
            }
        });
    }

    public SuggestedPosterFetchRunnable(Context context, ImageView imageView, boolean isMovie, int xtreamId,
            int tmdbId, int year, String title) {
        this.context = context;
        this.imageView = imageView;
        this.isMovie = isMovie;
        this.xtreamId = xtreamId;
        this.tmdbId = tmdbId;
        this.year = year;
        // The title is never null after construction, so the search code can call string methods
        // on it directly.
        this.title = title == null ? "" : title;
    }

    public static void scheduleForMovie(Context context, ImageView imageView, VodStream movie,
            String tmdbIdDirect, int tmdbId) {
        int xtreamId = movie.getStreamId();
        // Returns early when the helper reports that this direct id needs no TMDB backdrop fetch.
        if (!SuggestedThumbHelper.needsTmdbMovieBackdropFetch(tmdbIdDirect)) return;
        // A cache hit ends here with no placeholder and no network call.
        if (tryCacheAndPost(context, imageView, true, xtreamId)) return;

        // The placeholder from the stream's own data shows while the fetch runs. It is replaced
        // when the backdrop is published, if the tag still matches.
        postPlaceholder(context, imageView, xtreamId, SuggestedThumbHelper.resolveMoviePlaceholderUrl(movie));

        String fetchTitle = movie.getName();
        int fetchYear = TmdbQueryHelper.resolveSearchYear(fetchTitle, "");
        imageView.setTag(xtreamId);
        String key = cacheKey(true, xtreamId);
        // If a fetch for this key is already running, this view gets no direct result; it sees the
        // backdrop only through a later cache read or a watched-thumb notification.
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
        }
        enqueueTmdbFetch(key, new SuggestedPosterFetchRunnable(context, imageView, true, xtreamId,
                tmdbId, fetchYear, fetchTitle));
    }

    public static void scheduleForSeries(Context context, ImageView imageView, SeriesStream series,
            String tmdbIdDirect) {
        int xtreamId = series.getSeriesId();
        // The series TMDB id is resolved from the series object itself and gates the fetch
        // together with tmdbIdDirect.
        int tmdbId = SuggestedThumbHelper.resolveSeriesTmdbId(series);
        if (!SuggestedThumbHelper.needsTmdbPosterFetch(tmdbIdDirect, tmdbId)) return;
        if (tryCacheAndPost(context, imageView, false, xtreamId)) return;

        postPlaceholder(context, imageView, xtreamId, SuggestedThumbHelper.resolveSeriesPlaceholderUrl(series));

        String fetchTitle = series.getName();
        int fetchYear = TmdbQueryHelper.resolveSearchYear(fetchTitle, "");

        imageView.setTag(xtreamId);
        String key = cacheKey(false, xtreamId);
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
        }
        enqueueTmdbFetch(key, new SuggestedPosterFetchRunnable(context, imageView, false, xtreamId,
                tmdbId, fetchYear, fetchTitle));
    }

    private static void postPlaceholder(final Context context, final ImageView imageView,
            final int xtreamId, final String url) {
        if (context == null || imageView == null || url == null || url.isEmpty()) return;
        // Placeholders are filtered by isGoodSuggestThumbUrl, a different check from the one
        // applied to backdrops.
        if (!SuggestedThumbHelper.isGoodSuggestThumbUrl(url)) return;
        imageView.setTag(xtreamId);
        MAIN.post(() -> {
            Object tag = imageView.getTag();
            // The tag is checked on the main thread at load time, after any rebind that was queued
            // before this post has run.
            if (!(tag instanceof Integer) || (Integer) tag != xtreamId) return;
            try {
                // Glide exceptions are swallowed, so a failed placeholder leaves the view as it
                // was.
                Glide.with(context.getApplicationContext())
                        .load(url)
                        .centerCrop()
                        .into(imageView);
            } catch (Exception ignored) {
            }
        });
    }

    private static boolean tryCacheAndPost(Context context, ImageView imageView, boolean isMovie,
            int xtreamId) {
        String url;
        synchronized (CACHE) {
            url = CACHE.get(cacheKey(isMovie, xtreamId));
        }
        // Empty and missing entries both count as a miss.
        if (url == null || url.isEmpty()) return false;
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) return false;
        postPoster(context, imageView, xtreamId, url);
        return true;
    }

    /**
     * Guarda a URL resolvida (backdrop Netflix) no cache e a mostra na view e na miniatura observada.
     */
    private static void publishBackdrop(Context context, boolean isMovie, int xtreamId, String url,
            ImageView imageView) {
        // URLs that fail the check are neither cached nor shown.
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) return;
        synchronized (CACHE) {
            CACHE.put(cacheKey(isMovie, xtreamId), url);
        }
        // The cache is filled before the null-context return, so a later caller still finds the
        // URL.
        if (context == null) return;
        if (imageView != null) {
            // The requesting view is updated only if its tag still holds this id when the post
            // runs.
            MAIN.post(new UiPosterRunnable(context, imageView, xtreamId, url));
        }
        notifyWatchedThumbs(context, isMovie, xtreamId, url);
        preloadImage(context, url);
    }

    private static void notifyWatchedThumbs(Context context, boolean isMovie, int xtreamId, String url) {
        MAIN.post(() -> {
            // The lookup runs on the main thread when the post executes, so a thumb registered
            // after publishing but before this point still receives the image.
            WeakReference<ImageView> ref = WATCHED_THUMBS.get(cacheKey(isMovie, xtreamId));
            ImageView iv = ref == null ? null : ref.get();
            if (iv == null) return;
            new UiPosterRunnable(context, iv, xtreamId, url).run();
        });
    }

    /**
     * The view is tagged synchronously before posting, so any load posted earlier for another id
     * is rejected when it runs.
     */
    private static void postPoster(Context context, ImageView imageView, int xtreamId, String url) {
        if (imageView == null || !SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) return;
        imageView.setTag(xtreamId);
        SuggestedPosterFetchRunnable.UiPosterRunnable uiRunnable =
                new SuggestedPosterFetchRunnable.UiPosterRunnable(context, imageView, xtreamId, url);
        MAIN.post(uiRunnable);
    }

    /** Pré-resolve backdrop em background. */
    public static void prefetchBackdrop(Context context, boolean isMovie, int xtreamId, int tmdbId,
            int year, String title) {
        if (context == null) return;
        String key = cacheKey(isMovie, xtreamId);
        String cached;
        synchronized (CACHE) {
            cached = CACHE.get(key);
        }
        // A cache hit only warms Glide's cache and starts no fetch.
        if (cached != null && !cached.isEmpty()
                && SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(cached)) {
            preloadImage(context, cached);
            return;
        }
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
        }
        Context app = context.getApplicationContext();
        // The background task has no view; its result reaches the UI only through the cache and
        // watched thumbs.
        enqueueTmdbFetch(key, () -> {
            String resolved = resolveBackdropUrl(isMovie, tmdbId, year, title);
            // Nothing is cached on a miss, so a later call searches again.
            if (resolved.isEmpty()) return;
            publishBackdrop(app, isMovie, xtreamId, resolved, null);
        });
    }

    /** Mantém a imagem em cache do Glide para o próximo bind instantâneo. */
    public static void preloadImage(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return;
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(url)) return;
        MAIN.post(() -> {
            try {
                Glide.with(context.getApplicationContext()).load(url).preload();
            } catch (Exception ignored) {
            }
        });
    }

    private static String resolveBackdropUrl(boolean isMovie, int tmdbId, int year, String title) {
        // A known id skips the search. A failed or empty search gives -1, which yields "".
        int resolvedTmdb = tmdbId > 0 ? tmdbId : searchTmdbId(isMovie, title, year);
        if (resolvedTmdb <= 0) {
            return "";
        }
        String backdropPath = fetchBackdropPathByTmdbId(isMovie, resolvedTmdb);
        // Details with no backdrop_path fall back to the image list of the same title.
        if (backdropPath == null || backdropPath.isEmpty()) {
            backdropPath = fetchBestBackdropFromImages(isMovie, resolvedTmdb);
        }
        String backdropUrl = SuggestedThumbHelper.buildTmdbBackdropThumbUrl(backdropPath);
        // The built URL is returned only if it is non-empty and passes the check.
        if (!backdropUrl.isEmpty()
                && SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(backdropUrl)) {
            return backdropUrl;
        }
        return "";
    }

    @Override
    public void run() {
        // Runs on a pool thread, so the blocking network calls here hold only that worker.
        String backdropUrl = resolveBackdropUrl(isMovie, tmdbId, year, title);
        if (backdropUrl.isEmpty()) return;
        publishBackdrop(context, isMovie, xtreamId, backdropUrl, imageView);
    }

    private static int searchTmdbId(boolean isMovie, String title, int year) {
        try {
            String clean = TmdbQueryHelper.cleanTitleForSearch(title);
            // An empty cleaned title skips the request.
            if (clean.isEmpty()) return -1;
            String tmdbPath = isMovie ? "movie" : "tv";
            StringBuilder q = new StringBuilder();
            // Example: a movie title cleaned to "Matrix" with year 1999 gives
            // "query=Matrix&language=pt-BR&primary_release_year=1999"; a series uses
            // first_air_date_year instead.
            q.append("query=").append(URLEncoder.encode(clean, "UTF-8"))
                    .append("&language=").append("pt-BR");
            if (year > 0) {
                if (isMovie) {
                    q.append("&primary_release_year=").append(year);
                } else {
                    q.append("&first_air_date_year=").append(year);
                }
            }
            String json = TmdbPanelClient.getJson("search/" + tmdbPath, q.toString());
            JSONObject root = new JSONObject(json);
            JSONArray results = root.optJSONArray("results");
            return TmdbQueryHelper.pickResultId(results, year, isMovie);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static String fetchBackdropPathByTmdbId(boolean isMovie, int tmdbId) {
        try {
            String tmdbPath = isMovie ? "movie" : "tv";
            String query = "language=pt-BR";
            // Requests the details of the resolved id. Errors fall through to "", so the caller
            // then tries the image list.
            String json = TmdbPanelClient.getJson(tmdbPath + "/" + tmdbId, query);
            JSONObject root = new JSONObject(json);
            String backdrop = root.optString("backdrop_path", "");
            if (backdrop != null && !backdrop.isEmpty()) return backdrop;
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Backdrop com maior nota (idiomas PT, sem idioma e EN), estilo banner Netflix. */
    private static String fetchBestBackdropFromImages(boolean isMovie, int tmdbId) {
        try {
            String tmdbPath = isMovie ? "movie" : "tv";
            // Requests images tagged pt, images with no language, and images tagged en.
            String query = "include_image_language=pt,null,en";
            String json = TmdbPanelClient.getJson(tmdbPath + "/" + tmdbId + "/images", query);
            JSONObject root = new JSONObject(json);
            JSONArray backdrops = root.optJSONArray("backdrops");
            if (backdrops == null || backdrops.length() == 0) {
                return "";
            }
            JSONObject best = null;
            // Starting at -1 lets the first entry win even without a vote_average, which defaults
            // to 0. The strict > keeps the earliest entry on ties. Example: votes 5.2, 5.4, 5.4
            // select the second entry.
            double bestScore = -1;
            for (int i = 0; i < backdrops.length(); i++) {
                JSONObject img = backdrops.optJSONObject(i);
                if (img == null) continue;
                double score = img.optDouble("vote_average", 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = img;
                }
            }
            if (best == null) {
                // Reached only when no entry in the array is a JSON object.
                best = backdrops.optJSONObject(0);
            }
            if (best == null) return "";
            return best.optString("file_path", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Loads one URL into one view on the main thread. The load is dropped unless the view's tag
     * still equals the expected item id when the task runs.
     */
    static final class UiPosterRunnable implements Runnable {
        private final Context context;
        private final ImageView imageView;
        private final int expectedXtreamId;
        private final String posterUrl;

        UiPosterRunnable(Context context, ImageView imageView, int expectedXtreamId, String posterUrl) {
            this.context = context;
            this.imageView = imageView;
            this.expectedXtreamId = expectedXtreamId;
            this.posterUrl = posterUrl;
        }

        @Override
        public void run() {
            if (imageView == null || posterUrl == null || posterUrl.isEmpty()) return;
            if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(posterUrl)) return;
            Object tag = imageView.getTag();
            // The tag is compared as an unboxed int, so a non-Integer tag or a different id skips
            // the load.
            if (!(tag instanceof Integer) || (Integer) tag != expectedXtreamId) return;
            // Uses the stored context as given. prefetchBackdrop passes the application context,
            // while a direct fetch passes the caller's context.
            Glide.with(context)
                    .load(posterUrl)
                    .centerCrop()
                    .into(imageView);
        }
    }
}
