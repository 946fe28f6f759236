/*
 * Builds and shows the metadata row of a suggested preview: a line with runtime, year or season
 * count, up to three genres, a Brazilian age rating, and an HD badge. schedule answers from the
 * cache or queues a job on a two-thread pool. The job resolves a TMDB id (given, from
 * SuggestStreamMetaCache, or by title search), fetches details and ratings, caches any result with
 * visible content, and posts it to views found by id under metaRoot. prefetch runs the same build
 * with no views to warm the cache, and IN_FLIGHT stops duplicate prefetches of one key.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Linha de metadados (duração/temporadas), gêneros e classificação etária do preview sugerido.
 */
public final class SuggestedPreviewMetaRunnable implements Runnable {

    private static final String TAG = "SuggestPreviewMeta";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService META_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Keyed "m:<id>" or "s:<id>". Only metas with visible content are stored, so failures are not
     * remembered and each schedule tries again.
     */
    private static final HashMap<String, SuggestedPreviewMeta> CACHE = new HashMap<>();
    /**
     * Only prefetch reads or writes this set. Jobs from schedule run even while a prefetch for the
     * same key is in flight.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<>();

    private final boolean isMovie;
    private final int xtreamId;
    private final int tmdbId;
    private final String title;
    /**
     * The year is derived from the title and is 0 or less when there is none. It narrows the
     * search and serves as a fallback meta line.
     */
    private final int year;
    /**
     * Used for the active-item check and for string resources. It is null in prefetch jobs, which
     * therefore use the built-in Portuguese labels.
     */
    private final View itemRoot;
    private final View metaRoot;
    /**
     * These view ids are looked up under metaRoot only when the result is posted.
     */
    private final int metaLineId;
    private final int genresId;
    private final int ageId;
    private final int hdId;

    public SuggestedPreviewMetaRunnable(
            boolean isMovie,
            int xtreamId,
            int tmdbId,
            String title,
            int year,
            View itemRoot,
            View metaRoot,
            int metaLineId,
            int genresId,
            int ageId,
            int hdId) {
        this.isMovie = isMovie;
        this.xtreamId = xtreamId;
        this.tmdbId = tmdbId;
        this.title = title == null ? "" : title;
        this.year = year;
        this.itemRoot = itemRoot;
        this.metaRoot = metaRoot;
        this.metaLineId = metaLineId;
        this.genresId = genresId;
        this.ageId = ageId;
        this.hdId = hdId;
    }

    /**
     * The year is worked out from the title on the calling thread before the job is queued. A
     * cached meta without visible content does not count as a hit.
     */
    public static void schedule(
            boolean isMovie,
            int xtreamId,
            int tmdbId,
            String title,
            View itemRoot,
            View metaRoot,
            int metaLineId,
            int genresId,
            int ageId,
            int hdId) {
        String key = cacheKey(isMovie, xtreamId);
        SuggestedPreviewMeta cached;
        synchronized (CACHE) {
            cached = CACHE.get(key);
        }
        if (cached != null && cached.hasVisibleContent()) {
            postUi(itemRoot, metaRoot, metaLineId, genresId, ageId, hdId, cached);
            return;
        }
        int year = TmdbQueryHelper.resolveSearchYear(title, "");
        SuggestedPreviewMetaRunnable job = new SuggestedPreviewMetaRunnable(
                isMovie, xtreamId, tmdbId, title, year, itemRoot, metaRoot,
                metaLineId, genresId, ageId, hdId);
        META_EXECUTOR.execute(job);
    }

    private static String cacheKey(boolean isMovie, int xtreamId) {
        return (isMovie ? "m:" : "s:") + xtreamId;
    }

    public static void prefetch(boolean isMovie, int xtreamId, int tmdbId, String title) {
        String key = cacheKey(isMovie, xtreamId);
        synchronized (CACHE) {
            if (CACHE.containsKey(key)) return;
        }
        String safeTitle;
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
            // The constructor also turns a null title into "", so the job and the year lookup see
            // the same title.
            safeTitle = title == null ? "" : title;
        }
        int year = TmdbQueryHelper.resolveSearchYear(safeTitle, "");
        SuggestedPreviewMetaRunnable job = new SuggestedPreviewMetaRunnable(
                isMovie, xtreamId, tmdbId, title, year, null, null, 0, 0, 0, 0);
        // Only results with visible content are cached, and exceptions are swallowed. The finally
        // block clears the key, so a later prefetch can try again.
        META_EXECUTOR.execute(() -> {
            try {
                SuggestedPreviewMeta meta = job.buildMeta();
                if (meta != null && meta.hasVisibleContent()) {
                    synchronized (CACHE) {
                        CACHE.put(key, meta);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (IN_FLIGHT) {
                    IN_FLIGHT.remove(key);
                }
            }
        });
    }

    /**
     * Tries the given id first, then the id SuggestStreamMetaCache holds for this xtreamId, then a
     * title search. Returns -1 without searching when the title is blank.
     */
    private int resolveTmdbId() throws Exception {
        int resolved = tmdbId;
        if (resolved <= 0) {
            if (isMovie) {
                resolved = SuggestStreamMetaCache.getMovieTmdbId(xtreamId);
            } else {
                resolved = SuggestStreamMetaCache.getSeriesTmdbId(xtreamId);
            }
        }
        if (resolved > 0) return resolved;
        if (title.trim().isEmpty()) return -1;
        return searchTmdbId();
    }

    /**
     * With no TMDB id, a movie can still show its cached duration with the HD badge. Otherwise it
     * returns null, which means there is nothing to show.
     */
    private SuggestedPreviewMeta buildMeta() throws Exception {
        int resolved = resolveTmdbId();
        if (resolved <= 0) {
            String duration = cachedMovieDurationLine();
            if (!duration.isEmpty()) {
                return new SuggestedPreviewMeta(duration, "", "", true);
            }
            return null;
        }
        return fetchMeta(resolved);
    }

    @Override
    public void run() {
        try {
            SuggestedPreviewMeta meta = buildMeta();
            // Returning here posts nothing, so the views keep whatever they showed before.
            if (meta == null) return;
            if (meta.hasVisibleContent()) {
                synchronized (CACHE) {
                    CACHE.put(cacheKey(isMovie, xtreamId), meta);
                }
            }
            // The result is posted even when it has no visible content, so postUi hides the empty
            // rows.
            postUi(itemRoot, metaRoot, metaLineId, genresId, ageId, hdId, meta);
        } catch (Exception e) {
            Log.w(TAG, "run fail " + title + ": " + e.getMessage());
        }
    }

    private int searchTmdbId() throws Exception {
        String q = TmdbQueryHelper.cleanTitleForSearch(title);
        if (q.isEmpty()) return -1;
        // The year is passed even when it is 0 or less. The search helper decides how to use it.
        String body = TmdbPanelClient.searchJson(isMovie, q, year);
        if (body == null || body.isEmpty() || !body.trim().startsWith("{")) {
            Log.w(TAG, "search empty kind=" + (isMovie ? "movie" : "tv") + " q=" + q);
            return -1;
        }
        org.json.JSONObject root = new org.json.JSONObject(body);
        return TmdbQueryHelper.pickResultId(root.optJSONArray("results"), year, isMovie);
    }

    private String cachedMovieDurationLine() {
        if (!isMovie) return "";
        return SuggestStreamMetaCache.getMovieDurationLabel(xtreamId);
    }

    /**
     * The label comes from a string resource looked up by name. The Portuguese default is used
     * when the resource is missing or there is no itemRoot.
     */
    private String movieFallbackLabel() {
        if (itemRoot != null) {
            String s = str(itemRoot, "suggest_movie");
            if (!s.isEmpty()) return s;
        }
        return "Filme";
    }

    private String seasonsOneLabel() {
        if (itemRoot != null) {
            String s = str(itemRoot, "suggest_seasons_one");
            if (!s.isEmpty()) return s;
        }
        return "1 temporada";
    }

    /**
     * The resource is formatted with the season count in the default locale. For example, with no
     * resource and 3 seasons this returns "3 temporadas".
     */
    private String seasonsManyLabel(int seasons) {
        if (itemRoot != null) {
            String s = str(itemRoot, "suggest_seasons_many");
            if (!s.isEmpty()) {
                return String.format(Locale.getDefault(), s, seasons);
            }
        }
        return seasons + " temporadas";
    }

    /**
     * Requests the details in pt-BR, so genre names come back in Portuguese. An exception from
     * this request or from parsing goes up to the caller.
     */
    private SuggestedPreviewMeta fetchMeta(int resolved) throws Exception {
        String kind = isMovie ? "movie" : "tv";
        org.json.JSONObject root = new org.json.JSONObject(
                TmdbPanelClient.getJson(kind + "/" + resolved, "language=pt-BR"));
        String genres = formatGenres(root.optJSONArray("genres"));
        String ageLabel = fetchAgeRating(resolved);
        String metaLine;
        // For movies the line uses, in order: the cached duration, the runtime, the year, then the
        // generic movie label.
        if (isMovie) {
            metaLine = cachedMovieDurationLine();
            if (metaLine.isEmpty()) {
                int runtime = root.optInt("runtime", 0);
                if (runtime > 0) {
                    // For example, runtime 135 gives h=2 and m=15, so "2h 15min". Runtime 45 gives
                    // "45 min", and runtime 120 gives "2h 0min".
                    int h = runtime / 60;
                    int m = runtime % 60;
                    metaLine = h > 0 ? h + "h " + m + "min" : m + " min";
                } else if (year > 0) {
                    metaLine = String.valueOf(year);
                } else {
                    metaLine = movieFallbackLabel();
                }
            }
        } else {
            // For series, 0 seasons falls back to the year or an empty line, 1 season uses the
            // singular label, and more use the plural label.
            int seasons = root.optInt("number_of_seasons", 0);
            if (seasons <= 0) {
                metaLine = year > 0 ? String.valueOf(year) : "";
            } else if (seasons == 1) {
                metaLine = seasonsOneLabel();
            } else {
                metaLine = seasonsManyLabel(seasons);
            }
        }
        // Every meta built from TMDB details sets showHd to true.
        return new SuggestedPreviewMeta(metaLine, genres, ageLabel, true);
    }

    /**
     * Returns the first non-empty rating from an entry whose iso_3166_1 is "BR". For movies, only
     * the first release date of each BR entry is checked. Any error returns "", so a failed
     * ratings call still keeps the genres and the line.
     */
    private String fetchAgeRating(int resolved) {
        try {
            if (isMovie) {
                org.json.JSONObject root = new org.json.JSONObject(
                        TmdbPanelClient.getJson("movie/" + resolved + "/release_dates", ""));
                org.json.JSONArray results = root.optJSONArray("results");
                if (results == null) return "";
                for (int i = 0; i < results.length(); i++) {
                    org.json.JSONObject cc = results.optJSONObject(i);
                    if (cc == null) continue;
                    if (!"BR".equalsIgnoreCase(cc.optString("iso_3166_1"))) continue;
                    org.json.JSONArray dates = cc.optJSONArray("release_dates");
                    if (dates == null || dates.length() == 0) continue;
                    String cert = dates.optJSONObject(0).optString("certification", "");
                    if (!cert.isEmpty()) return cert;
                }
            } else {
                org.json.JSONObject root = new org.json.JSONObject(
                        TmdbPanelClient.getJson("tv/" + resolved + "/content_ratings", ""));
                org.json.JSONArray results = root.optJSONArray("results");
                if (results == null) return "";
                for (int i = 0; i < results.length(); i++) {
                    org.json.JSONObject cc = results.optJSONObject(i);
                    if (cc == null) continue;
                    if (!"BR".equalsIgnoreCase(cc.optString("iso_3166_1"))) continue;
                    String rating = cc.optString("rating", "");
                    if (!rating.isEmpty()) return rating;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Looks only at the first three entries. Null or nameless entries are skipped and not
     * replaced, so fewer than three names may appear. For example, Ação, Drama, Comédia and Crime
     * give "Ação • Drama • Comédia".
     */
    private static String formatGenres(org.json.JSONArray genres) {
        if (genres == null || genres.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        int max = Math.min(3, genres.length());
        for (int i = 0; i < max; i++) {
            org.json.JSONObject g = genres.optJSONObject(i);
            if (g == null) continue;
            String name = g.optString("name", "");
            if (name.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" • ");
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * Finds a string resource by name at runtime and returns "" when none exists.
     */
    private static String str(View root, String name) {
        if (root == null) return "";
        Context ctx = root.getContext();
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }

    /**
     * Runs on the main thread and does nothing when either root is null or the item is no longer
     * active. A view id that finds no view is skipped. Empty text hides its row, and showHd alone
     * controls the HD badge.
     */
    private static void postUi(
            View itemRoot,
            View metaRoot,
            int metaLineId,
            int genresId,
            int ageId,
            int hdId,
            SuggestedPreviewMeta meta) {
        MAIN.post(() -> {
            if (itemRoot == null || metaRoot == null) return;
            if (!SuggestedPreviewHelper.isActiveItem(itemRoot)) return;
            TextView line = metaRoot.findViewById(metaLineId);
            TextView genreView = metaRoot.findViewById(genresId);
            TextView ageView = metaRoot.findViewById(ageId);
            TextView hdView = metaRoot.findViewById(hdId);
            if (line != null) {
                line.setText(meta.metaLine);
                line.setVisibility(meta.metaLine.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (genreView != null) {
                genreView.setText(meta.genresLine);
                genreView.setVisibility(meta.genresLine.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (ageView != null) {
                ageView.setText(meta.ageLabel);
                ageView.setVisibility(meta.ageLabel.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (hdView != null) {
                hdView.setVisibility(meta.showHd ? View.VISIBLE : View.GONE);
            }
        });
    }
}
