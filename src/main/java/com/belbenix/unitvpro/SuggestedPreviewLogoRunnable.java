/*
 * Looks up a logo image URL for a movie or series preview on a background pool and shows it in an
 * ImageView, or shows a text title when there is no logo. CACHE maps a kind-and-id key to a URL,
 * and an empty string records a known miss so later calls skip the network. schedule resets the
 * views, answers cache hits and misses straight away, and otherwise queues a job that it binds to
 * the view in BOUND. run fills the cache through runPrefetchOnly and then posts the result to the
 * main thread, but only if that job is still the view's bound job. prefetch fills the cache with
 * no view involved.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logo do TMDB do preview sugerido. Sem logo, mostra o título em texto.
 */
public final class SuggestedPreviewLogoRunnable implements Runnable {

    /**
     * Pool threads post their results to the main looper through this Handler, because views may
     * only be changed there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Both prefetches and view-bound jobs share these two threads, so at most two logo lookups run
     * at once and the rest wait in the queue.
     */
    private static final ExecutorService LOGO_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Maps "m:<id>" or "s:<id>" to a logo URL. An empty value means a lookup found no logo, and a
     * missing key means no lookup has finished yet. Pool threads and caller threads both touch it,
     * so every access synchronizes on the map.
     */
    private static final HashMap<String, String> CACHE = new HashMap<>();
    /**
     * Holds keys whose prefetch is queued or running. Only prefetch reads or writes it, and jobs
     * from schedule do not consult it.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    /** Job currently bound to each logo view; read and written on the main thread only. */
    private static final WeakHashMap<ImageView, SuggestedPreviewLogoRunnable> BOUND = new WeakHashMap<>();

    /**
     * Stores a logo URL that was found elsewhere. A null or blank url is stored as an empty
     * string, which schedule then treats as a known miss. For example, " a.png " is stored as
     * "a.png". Negative ids are ignored.
     */
    public static void putCachedLogo(boolean isMovie, int xtreamId, String url) {
        if (xtreamId < 0) return;
        String key = cacheKey(isMovie, xtreamId);
        synchronized (CACHE) {
            if (url != null && !url.trim().isEmpty()) {
                CACHE.put(key, url.trim());
            } else {
                CACHE.put(key, "");
            }
        }
    }

    /**
     * The title passed on is empty, so a tmdbId of 0 or less cannot fall back to a search and is
     * cached as a miss.
     */
    public static void warmupByTmdbId(boolean isMovie, int xtreamId, int tmdbId) {
        prefetch(isMovie, xtreamId, tmdbId, "");
    }

    /**
     * Queues a lookup that only writes CACHE and touches no view. It returns at once when the key
     * already has an entry (hit or miss) or is already in flight.
     */
    public static void prefetch(boolean isMovie, int xtreamId, int tmdbId, String title) {
        String key = cacheKey(isMovie, xtreamId);
        synchronized (CACHE) {
            if (CACHE.containsKey(key)) return;
        }
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
        }
        // The null views mean this job is never put in BOUND, and only runPrefetchOnly is called
        // on it.
        SuggestedPreviewLogoRunnable job = new SuggestedPreviewLogoRunnable(
                isMovie, xtreamId, tmdbId, title, null, null, true, null);
        LOGO_EXECUTOR.execute(() -> {
            try {
                job.runPrefetchOnly();
            } finally {
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(key);
                }
            }
        });
    }

    private final boolean isMovie;
    private final int xtreamId;
    private final int tmdbId;
    private final String title;
    private final ImageView logoView;
    private final TextView titleFallback;
    private final boolean expanded;
    private final ImageView heroPoster;

    public SuggestedPreviewLogoRunnable(
            boolean isMovie,
            int xtreamId,
            int tmdbId,
            String title,
            ImageView logoView,
            TextView titleFallback,
            boolean expanded,
            ImageView heroPoster) {
        this.isMovie = isMovie;
        this.xtreamId = xtreamId;
        this.tmdbId = tmdbId;
        // A null title becomes empty, so later title.trim() calls cannot hit null.
        this.title = title == null ? "" : title;
        this.logoView = logoView;
        this.titleFallback = titleFallback;
        this.expanded = expanded;
        this.heroPoster = heroPoster;
    }

    /**
     * Changes view visibility and BOUND, which is read and written on the main thread only, so it
     * must be called from the main thread. It first unbinds any earlier job for this view, hides
     * the logo, and sets the title placeholder. It then either answers from CACHE or starts a
     * lookup.
     */
    public static void schedule(
            boolean isMovie,
            int xtreamId,
            int tmdbId,
            String title,
            ImageView logoView,
            TextView titleFallback,
            boolean expanded,
            ImageView heroPoster) {
        if (logoView == null) return;
        // Without this, a job queued earlier for the same view could still pass postIfCurrent and
        // draw an old logo over the new item.
        BOUND.remove(logoView);
        logoView.setVisibility(View.GONE);
        if (titleFallback != null) {
            // Expanded mode hides the text title until the outcome is known. Compact mode shows it
            // as a placeholder while the logo loads.
            if (expanded) {
                titleFallback.setVisibility(View.GONE);
            } else {
                titleFallback.setVisibility(View.VISIBLE);
            }
        }
        if (heroPoster != null) heroPoster.setAlpha(1f);
        String key = cacheKey(isMovie, xtreamId);
        String cached;
        synchronized (CACHE) {
            cached = CACHE.get(key);
        }
        // On a cache hit the logo is posted directly, and no pool work is done.
        if (cached != null && !cached.isEmpty()) {
            postUi(logoView, titleFallback, expanded, heroPoster, cached);
            return;
        }
        // On a known miss the text title is shown at once, with no network call.
        if (cached != null && cached.isEmpty()) {
            postLogoFailed(logoView, titleFallback, heroPoster);
            return;
        }
        SuggestedPreviewLogoRunnable job = new SuggestedPreviewLogoRunnable(
                isMovie, xtreamId, tmdbId, title, logoView, titleFallback, expanded, heroPoster);
        // The job is bound before it is queued, so it is already current when it posts. A later
        // schedule on the same view replaces this binding.
        BOUND.put(logoView, job);
        LOGO_EXECUTOR.execute(job);
    }

    private static String cacheKey(boolean isMovie, int xtreamId) {
        // For example, movie 42 becomes "m:42" and series 42 becomes "s:42", so a movie and a
        // series with the same xtreamId do not collide.
        return (isMovie ? "m:" : "s:") + xtreamId;
    }

    /**
     * Writes the outcome to CACHE: the URL on success, or an empty string when no TMDB id can be
     * found or TMDB has no logo. An exception is swallowed and writes nothing, so the key stays
     * unknown and can be looked up again.
     */
    private void runPrefetchOnly() {
        try {
            int resolvedId = tmdbId;
            // Searches only when no positive id was given and the title has text. For example,
            // tmdbId 0 with an empty title leaves resolvedId at 0, and a miss is cached.
            if (resolvedId <= 0 && title != null && !title.trim().isEmpty()) {
                resolvedId = searchTmdbId();
            }
            if (resolvedId <= 0) {
                synchronized (CACHE) { CACHE.put(cacheKey(isMovie, xtreamId), ""); }
                return;
            }
            String url = TmdbBackdropMetaRunnable.fetchLogoForKind(isMovie, resolvedId);
            if (url == null || url.isEmpty()) {
                synchronized (CACHE) { CACHE.put(cacheKey(isMovie, xtreamId), ""); }
                return;
            }
            synchronized (CACHE) { CACHE.put(cacheKey(isMovie, xtreamId), url); }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        try {
            // The URL is read back from CACHE, not returned, so a hit and a miss are handled the
            // same way. A null entry (the lookup threw) and an empty one (no logo) both show the
            // text title.
            runPrefetchOnly();
            String url;
            synchronized (CACHE) {
                url = CACHE.get(cacheKey(isMovie, xtreamId));
            }
            if (url == null || url.isEmpty()) {
                postIfCurrent(() -> postLogoFailed(logoView, titleFallback, heroPoster));
                return;
            }
            postIfCurrent(() -> postUi(logoView, titleFallback, expanded, heroPoster, url));
        } catch (Exception ignored) {
            postIfCurrent(() -> postLogoFailed(logoView, titleFallback, heroPoster));
        }
    }

    /**
     * Runs r on the main thread only if this job is still the one bound to logoView at that
     * moment. The identity check uses ==, so an equal but newer job does not count.
     */
    private void postIfCurrent(Runnable r) {
        MAIN.post(() -> {
            if (BOUND.get(logoView) == this) r.run();
        });
    }

    /**
     * Cleans the title, derives a year from it, and runs a TMDB search for the right kind.
     * pickResultId then chooses an id from the results using the year. Returns -1 when the cleaned
     * title is empty.
     */
    private int searchTmdbId() throws Exception {
        String q = TmdbQueryHelper.cleanTitleForSearch(title);
        if (q.isEmpty()) return -1;
        int year = TmdbQueryHelper.resolveSearchYear(title, "");
        String yearParam = "";
        if (year > 0) {
            yearParam = isMovie
                    ? "&primary_release_year=" + year
                    : "&first_air_date_year=" + year;
        }
        String body = TmdbPanelClient.searchJson(isMovie, q, year);
        // A reply that is not a JSON object, such as an empty body or error text, counts as no
        // match, so JSONObject does not throw.
        if (body == null || body.isEmpty() || !body.trim().startsWith("{")) return -1;
        org.json.JSONObject root = new org.json.JSONObject(body);
        return TmdbQueryHelper.pickResultId(root.optJSONArray("results"), year, isMovie);
    }

    private static String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            return "";
        }
        String out = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
        conn.disconnect();
        return out;
    }

    /**
     * Hides the logo, restores full poster opacity and shows the text title. It shows the title in
     * expanded mode too, where schedule had hidden it.
     */
    private static void postLogoFailed(ImageView logoView, TextView titleFallback, ImageView heroPoster) {
        MAIN.post(() -> {
            if (logoView != null) logoView.setVisibility(View.GONE);
            if (heroPoster != null) heroPoster.setAlpha(1f);
            // Sem logo: mostra o título em texto.
            if (titleFallback != null) {
                titleFallback.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the main thread. The result is dropped if the view is detached or its Activity is
     * finishing or destroyed, so no Glide load starts for a screen that is going away.
     */
    private static void postUi(
            ImageView logoView,
            TextView titleFallback,
            boolean expanded,
            ImageView heroPoster,
            String url) {
        MAIN.post(() -> {
            if (logoView == null || url == null || url.isEmpty()) return;
            Context ctx = logoView.getContext();
            if (ctx == null) return;
            if (!logoView.isAttachedToWindow()) return;
            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                if (a.isFinishing()) return;
                // Activity.isDestroyed exists only from API 17, so older devices check isFinishing
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && a.isDestroyed()) {
                    return;
                }
            }
            // Limites do logo vêm dos dimens; o preview expandido usa limites próprios.
            int logoMaxH = dimen(ctx, expanded ? "app_suggest_expanded_logo_max_h" : "app_suggest_thumb_logo_max_h");
            // Expanded mode uses its own width dimen, or four times the height when that dimen is
            // missing. Compact mode always uses 3.8 times the height: for example, a height of 40
            // px gives a width of 152 px.
            int logoMaxW;
            if (expanded) {
                logoMaxW = dimen(ctx, "app_suggest_expanded_logo_max_w");
                if (logoMaxW <= 0) logoMaxW = (int) (logoMaxH * 4f);
            } else {
                logoMaxW = (int) (logoMaxH * 3.8f);
            }
            // A missing height dimen falls back to 40 dp in pixels. For example, density 2 gives
            // 80 px.
            if (logoMaxH <= 0) logoMaxH = (int) (ctx.getResources().getDisplayMetrics().density * 40f);
            logoView.setMaxWidth(logoMaxW);
            logoView.setMaxHeight(logoMaxH);
            // override decodes the image at the box size, and fitCenter keeps its aspect ratio
            // inside that box.
            Glide.with(ctx)
                    .load(url)
                    .override(logoMaxW, logoMaxH)
                    .fitCenter()
                    .into(logoView);
            // The logo view is made visible right away, before Glide delivers the image.
            logoView.setVisibility(View.VISIBLE);
            if (titleFallback != null) {
                titleFallback.setVisibility(View.GONE);
            }
            if (heroPoster != null) heroPoster.setAlpha(1f);
        });
    }

    /**
     * Finds a dimen by name at runtime and returns 0 when no such resource exists. Callers read 0
     * as "not defined".
     */
    private static int dimen(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "dimen", ctx.getPackageName());
        return id == 0 ? 0 : ctx.getResources().getDimensionPixelSize(id);
    }
}
