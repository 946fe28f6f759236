/*
 * Fills the home screen's five anime poster slots and their titles on MainActivity, finding views
 * by resource name. Posters come first from a JSON list cached in shared preferences, then from
 * the in-memory series catalog, whose picks favour anime categories, then anime-like names, then
 * any series with a cover. A slot counts as bound once a load for an http(s) cover is issued and
 * its URL stored in a view tag; three bound slots complete the grid. Unbound grids get delayed
 * rechecks, and a missing catalog gets per-activity retries with growing delays, all on the main
 * looper.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnimeGridHelper {
    private static final String TAG = "UniTVAnimeGrid";
    /**
     * Slot i pairs poster view i with title view i; these are resource entry names resolved at run
     * time.
     */
    private static final String[] ANIME_POSTER_NAMES = {"iv_anime1", "iv_anime2", "iv_anime3", "iv_anime4", "iv_anime5"};
    private static final String[] ANIME_TITLE_NAMES = {"tv_anime1_title", "tv_anime2_title", "tv_anime3_title", "tv_anime4_title", "tv_anime5_title"};
    /**
     * Matched as lowercase substrings of a series name, so any name containing anim qualifies.
     */
    private static final String[] ANIME_NAME_KEYWORDS = {"anime", "anim", "desenho", "cartoon"};
    /**
     * Past this many attempts for one activity, scheduleCatalogRetry posts nothing more.
     */
    private static final int MAX_CATALOG_RETRIES = 12;
    private static final long RETRY_BACKOFF_BASE_MS = 400;
    private static final long RETRY_BACKOFF_CAP_MS = 8000;
    /**
     * First of three recheck delays after the activity's own fetch; the others are 1200 ms and
     * 2800 ms.
     */
    private static final long VERIFY_DELAY_MS = 450;
    private static final long RETRY_DELAY_MS = 1200;
    /**
     * Three of the five slots are enough for the grid to count as bound, so a partial fill stops
     * further work.
     */
    private static final int MIN_BOUND_POSTERS = 3;
    /**
     * View tag key holding the cover URL a slot was asked to load; a valid URL under it marks the
     * slot as bound.
     */
    private static final int TAG_POSTER_BOUND = 2147352835;
    /**
     * Main-looper handler, so every delayed retry and recheck touches views on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Attempt counts keyed per activity instance; entries are only incremented, so the cap covers
     * the activity's whole life, not one bind call.
     */
    private static final ConcurrentHashMap<Integer, Integer> sCatalogRetryCounts = new ConcurrentHashMap<>();

    private AnimeGridHelper() {}

    /**
     * Returns at once for a null or finishing activity; otherwise each call reapplies the cached
     * posters and queues a reapply on the grid before deciding whether more work is needed.
     */
    public static void bindAnimeGrid(final MainActivity a) {
        if (a == null || a.isFinishing()) return;
        applySplashPosterCache(a);
        schedulePosterReapplyAfterLayout(a);
        if (isAnimeGridBound(a)) return;
        // With no series catalog nothing can be picked: during bootstrap progress no retry is
        // queued, otherwise a backoff retry calls this method again.
        if (!hasVodSeries()) {
            if (HomeBootstrapProgressHelper.isActive()) return;
            scheduleCatalogRetry(a);
            return;
        }
        applyAnimeFallback(a);
        // Reapplying the cache after the catalog picks lets cached posters overwrite the slots the
        // cache covers.
        applySplashPosterCache(a);
        if (isAnimeGridBound(a)) return;
        // Still under three slots: run the activity's own anime fetch on the UI thread, then
        // recheck at 450, 1200 and 2800 ms, each binding catalog picks only if still unbound.
        runOnUi(a, new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                invokeNativeFetch(a);
                scheduleVerifyAndFallback(a, VERIFY_DELAY_MS);
                scheduleVerifyAndFallback(a, RETRY_DELAY_MS);
                scheduleVerifyAndFallback(a, 2800);
            }
        });
    }

    public static void bindAnimeGridQuiet(MainActivity a) {
        bindAnimeGrid(a);
    }

    public static void applyPosterCacheInstant(Activity a) {
        applySplashPosterCache(a);
    }

    public static boolean isAnimeGridBound(Activity a) {
        return countBoundAnimePosters(a) >= MIN_BOUND_POSTERS;
    }

    /**
     * Counts slots whose ImageView holds a valid http(s) URL under the bound tag; a missing view
     * or tag counts as unbound, and image arrival is not checked.
     */
    public static int countBoundAnimePosters(Activity a) {
        if (a == null) return 0;
        int n = 0;
        for (String id : ANIME_POSTER_NAMES) {
            if (hasBoundPoster(a, id)) n++;
        }
        return n;
    }

    private static void applyAnimeFallback(MainActivity a) {
        List<?> picked = pickAnimeSeries(ANIME_POSTER_NAMES.length);
        bindSeriesPosters(a, picked, ANIME_POSTER_NAMES, ANIME_TITLE_NAMES);
    }

    /**
     * Three passes over the possibly rotated catalog, each taking only series with a valid cover:
     * anime category ids, then names with an anime keyword, then any series, until count is
     * reached. With count 5, two category matches and one keyword match leave two slots for the
     * first other series with covers; contains, using equals, skips repeats.
     */
    private static List<?> pickAnimeSeries(int count) {
        List<?> all = DataHolder.INSTANCE.getAllSeries();
        if (all == null || all.isEmpty()) return Collections.emptyList();
        try {
            // Rotation changes which series come first; a non-List result or any error keeps the
            // original order.
            Object rotated = HomeTabRotationHelper.rotateAnimeIterable(all);
            if (rotated instanceof List) all = (List<?>) rotated;
        } catch (Throwable ignored) {}
        Set<String> animeCatIds = resolveAnimeCategoryIds();
        ArrayList<Object> out = new ArrayList<Object>(count);
        for (Object s : all) {
            if (s == null || !isValidCover(readPosterUrl(s))) continue;
            if (matchesAnimeSeries(s, animeCatIds)) {
                out.add(s);
                if (out.size() >= count) return out;
            }
        }
        for (Object s : all) {
            if (s == null || out.contains(s) || !isValidCover(readPosterUrl(s))) continue;
            if (matchesAnimeKeyword(readStreamName(s))) {
                out.add(s);
                if (out.size() >= count) break;
            }
        }
        if (out.size() < count) {
            for (Object s : all) {
                if (s == null || out.contains(s) || !isValidCover(readPosterUrl(s))) continue;
                out.add(s);
                if (out.size() >= count) break;
            }
        }
        return out;
    }

    /**
     * Passes the series categories to CategoryNameUtils.INSTANCE.animeSeriesCategoryIds through
     * reflection; non-String ids are dropped, and any failure gives an empty set, which turns off
     * the category pass.
     */
    private static Set<String> resolveAnimeCategoryIds() {
        HashSet<String> ids = new HashSet<String>();
        try {
            List<?> cats = readSeriesCategories();
            if (cats == null) return ids;
            Class<?> u = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object instance = u.getField("INSTANCE").get(null);
            Object found = u.getMethod("animeSeriesCategoryIds", List.class).invoke(instance, cats);
            if (found instanceof Set) {
                for (Object id : (Set<?>) found) {
                    if (id instanceof String) ids.add((String) id);
                }
            }
        } catch (Throwable ignored) {}
        return ids;
    }

    /**
     * True only when getCategoryId returns a String found in the set; an empty set or a reflection
     * failure gives false.
     */
    private static boolean matchesAnimeSeries(Object s, Set<String> animeCatIds) {
        try {
            if (s == null || animeCatIds.isEmpty()) return false;
            Object cid = s.getClass().getMethod("getCategoryId").invoke(s);
            return cid instanceof String && animeCatIds.contains(cid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean matchesAnimeKeyword(String name) {
        if (name == null || name.isEmpty()) return false;
        String l = name.toLowerCase();
        for (String k : ANIME_NAME_KEYWORDS) {
            if (l.contains(k)) return true;
        }
        return false;
    }

    /**
     * Series i goes to slot i, up to the shorter of list and slot array; later slots keep what
     * they showed, and an empty name leaves the old title.
     */
    private static void bindSeriesPosters(Activity a, List<?> series, String[] posterViewIds, String[] titleViewIds) {
        if (a == null || series == null || series.isEmpty()) return;
        int n = Math.min(series.size(), posterViewIds.length);
        for (int i = 0; i < n; i++) {
            Object s = series.get(i);
            String cover = readPosterUrl(s);
            if (!isValidCover(cover)) continue;
            ImageView iv = findImageView(a, posterViewIds[i]);
            if (iv != null && loadPosterIntoView(a, cover, iv, true)) {
                // The tag is written only after a load was issued, which is what isAnimeGridBound
                // checks.
                iv.setTag(TAG_POSTER_BOUND, cover);
            }
            if (i < titleViewIds.length) {
                TextView tv = findTextView(a, titleViewIds[i]);
                if (tv != null) {
                    String sname = readStreamName(s);
                    if (sname != null && !sname.isEmpty()) tv.setText(sname);
                }
            }
        }
    }

    private static void applySplashPosterCache(Activity a) {
        if (a == null) return;
        try {
            // The cache is a JSON array of objects with icon and name keys in the XTREAM_PREFS
            // file.
            android.content.SharedPreferences p = a.getSharedPreferences("XTREAM_PREFS", Activity.MODE_PRIVATE);
            String json = p.getString("BROWSE_ANIME_POSTERS_JSON", "");
            // Anything under four characters, such as an empty array [], counts as no cache.
            if (json == null || json.length() < 4) return;
            JSONArray arr = new JSONArray(json);
            // Entry i fills slot i and entries past five are ignored; invalid JSON is logged and
            // binds nothing.
            for (int i = 0; i < arr.length() && i < ANIME_POSTER_NAMES.length; i++) {
                bindPosterFromJson(a, arr.optJSONObject(i), ANIME_POSTER_NAMES[i],
                    i < ANIME_TITLE_NAMES.length ? ANIME_TITLE_NAMES[i] : null);
            }
        } catch (Throwable t) {
            Log.w(TAG, "applySplashPosterCache: " + t.getMessage());
        }
    }

    /**
     * An entry without a valid http(s) icon is skipped whole, title included.
     */
    private static void bindPosterFromJson(Activity a, JSONObject o, String posterViewId, String titleViewId) {
        if (a == null || o == null || posterViewId == null) return;
        String cover = o.optString("icon", "");
        if (!isValidCover(cover)) return;
        ImageView iv = findImageView(a, posterViewId);
        if (iv != null && loadPosterIntoView(a, cover, iv, true)) {
            iv.setTag(TAG_POSTER_BOUND, cover);
        }
        if (titleViewId != null) {
            TextView tv = findTextView(a, titleViewId);
            if (tv != null) {
                String nm = o.optString("name", "");
                if (!nm.isEmpty()) tv.setText(nm);
            }
        }
    }

    /**
     * Hydrates the splash catalog from cache through SplashCatalogHelper's static methods by
     * reflection and reports its series flag; if that is not true or the calls fail, the in-memory
     * check decides.
     */
    public static boolean isSeriesCatalogReady(Context ctx) {
        try {
            if (ctx != null) {
                Class<?> h = Class.forName("com.belbenix.unitvpro.SplashCatalogHelper");
                h.getMethod("hydrateFromCache", Context.class).invoke(null, ctx);
                Object r = h.getMethod("hasSeriesCatalog").invoke(null);
                if (r instanceof Boolean && (Boolean) r) return true;
            }
        } catch (Throwable ignored) {}
        return hasVodSeries();
    }

    private static void scheduleCatalogRetry(final MainActivity a) {
        if (a == null || a.isFinishing()) return;
        // While bootstrap progress runs with no series, nothing is queued and no attempt is
        // counted.
        if (HomeBootstrapProgressHelper.isActive() && !hasVodSeries()) return;
        // Derived from the activity's identity hash, so each activity instance keeps its own
        // attempt count.
        int key = System.identityHashCode(a) ^ 0x414e494d;
        int attempt = incrementCatalogRetry(key);
        if (attempt > MAX_CATALOG_RETRIES) return;
        // Doubles from 400 ms and stops growing at the fifth attempt: 400, 800, 1600, 3200, then
        // 6400 ms for attempts 5 through 12.
        long delay = RETRY_BACKOFF_BASE_MS * (1L << Math.min(attempt - 1, 4));
        if (delay > RETRY_BACKOFF_CAP_MS) delay = RETRY_BACKOFF_CAP_MS;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!a.isFinishing()) bindAnimeGrid(a);
            }
        }, delay);
    }

    private static int incrementCatalogRetry(int key) {
        Integer cur = sCatalogRetryCounts.get(key);
        int n = (cur != null) ? cur : 0;
        n++;
        sCatalogRetryCounts.put(key, n);
        return n;
    }

    /**
     * Recheck pass: binds catalog picks only while fewer than three slots are bound.
     */
    private static void scheduleVerifyAndFallback(final MainActivity a, long delayMs) {
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                if (!isAnimeGridBound(a)) applyAnimeFallback(a);
            }
        }, delayMs);
    }

    /**
     * Posting to the grid view runs the reapply through that view's queue on the UI thread; with
     * no grid view it waits TvFocusKit.focusNavMs instead. Catalog picks are used only when a
     * catalog exists.
     */
    private static void schedulePosterReapplyAfterLayout(final MainActivity a) {
        final View grid = findByName(a, "anime_grid");
        Runnable apply = new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                applySplashPosterCache(a);
                if (!isAnimeGridBound(a) && hasVodSeries()) {
                    applyAnimeFallback(a);
                }
            }
        };
        if (grid != null) {
            grid.post(apply);
        } else {
            MAIN.postDelayed(apply, TvFocusKit.focusNavMs(a));
        }
    }

    /**
     * Calls MainActivity's private fetchAnimeDesignContent by reflection; any failure is ignored
     * and the rechecks still run.
     */
    private static void invokeNativeFetch(MainActivity a) {
        try {
            Method m = MainActivity.class.getDeclaredMethod("fetchAnimeDesignContent");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {}
    }

    private static List<?> readSeriesCategories() {
        try {
            // Null when the getter is missing, throws or returns something other than a List.
            Object v = DataHolder.class.getMethod("getSeriesCategories").invoke(DataHolder.INSTANCE);
            return (v instanceof List) ? (List<?>) v : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True when the in-memory series list is non-empty or SplashCatalogHelper reports a series
     * catalog; unlike isSeriesCatalogReady it does not hydrate from cache.
     */
    private static boolean hasVodSeries() {
        try {
            List<SeriesStream> all = DataHolder.INSTANCE.getAllSeries();
            if (all != null && !all.isEmpty()) return true;
        } catch (Throwable ignored) {}
        try {
            Class<?> h = Class.forName("com.belbenix.unitvpro.SplashCatalogHelper");
            Object r = h.getMethod("hasSeriesCatalog").invoke(null);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean hasBoundPoster(Activity a, String viewId) {
        ImageView iv = findImageView(a, viewId);
        if (iv == null) return false;
        Object tag = iv.getTag(TAG_POSTER_BOUND);
        return tag instanceof String && isValidCover((String) tag);
    }

    /**
     * Returns true without reloading when the tag already holds this trimmed URL and, if
     * requireDrawable, a drawable is present. Otherwise true only means loadMainImageCrop returned
     * without throwing, not that the image arrived.
     */
    private static boolean loadPosterIntoView(Activity a, String url, ImageView iv, boolean requireDrawable) {
        if (a == null || iv == null || !isValidCover(url)) return false;
        String u = url.trim();
        Object tag = iv.getTag(TAG_POSTER_BOUND);
        if (tag instanceof String && u.equals(tag) && (!requireDrawable || iv.getDrawable() != null)) {
            return true;
        }
        try {
            GlideImageHelper.loadMainImageCrop(a, iv, u);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries getCover, then getStreamIcon, each only if valid, then returns getSeriesIcon
     * unchecked; callers validate again, and an empty string means nothing was found.
     */
    private static String readPosterUrl(Object s) {
        try {
            Object c = s.getClass().getMethod("getCover").invoke(s);
            if (c instanceof String && isValidCover((String) c)) return (String) c;
        } catch (Throwable ignored) {}
        try {
            Object c = s.getClass().getMethod("getStreamIcon").invoke(s);
            if (c instanceof String && isValidCover((String) c)) return (String) c;
        } catch (Throwable ignored) {}
        try {
            Object c = s.getClass().getMethod("getSeriesIcon").invoke(s);
            if (c instanceof String) return (String) c;
        } catch (Throwable ignored) {}
        return "";
    }

    private static String readStreamName(Object s) {
        try {
            Object n = s.getClass().getMethod("getName").invoke(s);
            return (n instanceof String) ? (String) n : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isValidCover(String cover) {
        if (cover == null) return false;
        String t = cover.trim();
        return t.length() > 8 && (t.startsWith("http://") || t.startsWith("https://"));
    }

    /**
     * Posts to the window's decor view, or to the main handler when there is none.
     */
    private static void runOnUi(Activity a, Runnable r) {
        View decor = a.getWindow() != null ? a.getWindow().getDecorView() : null;
        if (decor != null) decor.post(r);
        else MAIN.post(r);
    }

    private static ImageView findImageView(Activity a, String idName) {
        View v = findByName(a, idName);
        return (v instanceof ImageView) ? (ImageView) v : null;
    }

    private static TextView findTextView(Activity a, String idName) {
        View v = findByName(a, idName);
        return (v instanceof TextView) ? (TextView) v : null;
    }

    /**
     * Resolves the id name in the app package; getIdentifier returning 0 means no such id, giving
     * null.
     */
    private static View findByName(Activity a, String idName) {
        if (a == null || idName == null) return null;
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        return id != 0 ? a.findViewById(id) : null;
    }
}
