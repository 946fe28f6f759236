/*
 * Picks poster sets for three Home browse rows from the in-memory catalog: kids movies, explore
 * (movies plus one series) and anime series. It stores each set as a JSON array of icon/name pairs
 * in shared preferences and then hands every poster URL to GlidePreloadHelper for preloading. All
 * catalog and category access goes through reflection on DataHolder, CategoryNameUtils and
 * HomeTabRotationHelper. A reflective failure falls back to an empty list, the unrotated pool, or
 * a local keyword check rather than an exception. prefetchBlocking runs the whole sequence in
 * order: wait for catalogs, select, save, preload. The has...PosterCache checks read the stored
 * JSON back against one shared timestamp.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carrega posters de Kids, Explorar e Anime e guarda-os em cache para a Home.
 */
public final class BrowseSplashPrefetchHelper {

    private static final String TAG = "UniTVBrowseSplash";
    /**
     * Same store name as CachePolicyHelper.PREFS, so both helpers read and write one shared
     * preferences file.
     */
    private static final String PREFS = "XTREAM_PREFS";
    private static final String KEY_KIDS = "BROWSE_KIDS_POSTERS_JSON";
    private static final String KEY_EXPLORE = "BROWSE_EXPLORE_POSTERS_JSON";
    private static final String KEY_ANIME = "BROWSE_ANIME_POSTERS_JSON";
    /**
     * One timestamp serves all three poster keys. It is set whenever any of them is written, so
     * hasCacheEntry judges every key by the most recent save.
     */
    private static final String KEY_TS = "BROWSE_POSTERS_TS";
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long CACHE_TTL_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * The explore row holds up to 3 movies followed by up to 1 series, so 4 entries at most.
     */
    private static final int EXPLORE_MOVIE_SLOTS = 3;
    private static final int EXPLORE_SERIES_SLOTS = 1;

    /**
     * Matched as lowercase substrings of the movie name, so a short stem such as "anim" also hits
     * any longer word that contains it.
     */
    private static final String[] KIDS_KEYWORDS = {"infant", "kids", "kid", "crian", "desenho", "anim", "family", "famil"};
    /**
     * Name-based adult filter, used directly and also as the fallback when CategoryNameUtils
     * cannot be reached by reflection.
     */
    private static final String[] ADULT_NAME_KEYWORDS = {"adult", "adulto", "xxx", "erotic", "porn", "onlyfan"};

    private BrowseSplashPrefetchHelper() {
    }

    /**
     * Sleeps in 80 ms steps while catalogs load, so it blocks the calling thread until the
     * deadline or until data appears, and it does all saves before returning.
     */
    public static void prefetchBlocking(Context ctx, long maxWaitMs) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // The wait is at least 1.5 s: maxWaitMs 500 gives a 1500 ms budget, while maxWaitMs 4000
        // gives 4000 ms. Both catalog waits share this one deadline.
        long deadline = System.currentTimeMillis() + Math.max(1500, maxWaitMs);

        // Movies are awaited first. If that uses the whole budget, the series loop condition is
        // already false and the series wait returns without checking.
        waitForVodCatalog(app, deadline);
        waitForSeriesCatalog(app, deadline);
        // Carries on when at least one catalog has data, so a movie-only or series-only catalog
        // still fills what it can.
        if (!hasMovies(app) && !hasSeries(app)) {
            Log.w(TAG, "prefetch skip — sem VOD");
            return;
        }

        try {
            // Category-driven choice from CategoryNameUtils. Any reflection failure yields an
            // empty list, which sends selection to the keyword fallback below.
            List<?> kids = pickKidsMovies(app);
            // If the category-based selection finds nothing, this falls back to movies whose names
            // contain a kids keyword, up to 7. If no name matches, it takes the first 7 non-adult
            // movies that have an icon.
            if (kids.isEmpty()) {
                kids = pickMoviesWithIcons(filterOutAdultMovies(getAllMovies(app)), KIDS_KEYWORDS, 7);
            }
            // Up to 3 rotated non-adult movies with icons, then 1 non-adult series with a poster.
            List<?> explore = buildExplorePosterList(app);
            // Up to 5 series, preferring anime category ids, then "anime" in the name, then any
            // series with a poster.
            List<?> anime = pickAnimeSeriesList(app, 5);

            // Each save that writes anything also refreshes the single shared KEY_TS. A list with
            // no valid poster URL removes its old JSON, so that old JSON does not look fresh
            // under the new timestamp.
            savePosterCache(app, KEY_KIDS, kids);
            savePosterCache(app, KEY_EXPLORE, explore);
            savePosterCache(app, KEY_ANIME, anime);

            // Preloading starts only after all three saves have committed, so the stored cache is
            // in place whatever the image loads do.
            prefetchUrls(app, collectUrls(kids));
            prefetchUrls(app, collectUrls(explore));
            prefetchUrls(app, collectUrls(anime));
            logExploreCache(app, explore);
            Log.i(TAG, "prefetch ok kids=" + kids.size() + " explore=" + explore.size()
                    + " anime=" + anime.size());
        } catch (Throwable t) {
            Log.w(TAG, "prefetch: " + t.getMessage());
        }
    }

    /**
     * Each of these checks is true only when the shared timestamp is under 7 days old and that key
     * holds more than 4 characters of JSON.
     */
    public static boolean hasKidsPosterCache(Context ctx) {
        return hasCacheEntry(ctx, KEY_KIDS);
    }

    public static boolean hasExplorePosterCache(Context ctx) {
        return hasCacheEntry(ctx, KEY_EXPLORE);
    }

    public static boolean hasAnimePosterCache(Context ctx) {
        return hasCacheEntry(ctx, KEY_ANIME);
    }

    public static boolean hasAllBrowsePosterCaches(Context ctx) {
        return hasKidsPosterCache(ctx) && hasExplorePosterCache(ctx) && hasAnimePosterCache(ctx);
    }

    /**
     * Polls every 80 ms until series appear or the deadline passes. On interrupt it restores the
     * interrupt flag and stops waiting; prefetchBlocking then continues with whatever is loaded.
     */
    private static void waitForSeriesCatalog(Context ctx, long deadline) {
        while (System.currentTimeMillis() < deadline) {
            if (hasSeries(ctx)) return;
            try {
                Thread.sleep(80);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private static boolean hasSeries(Context ctx) {
        List<?> series = getAllSeries(ctx);
        return series != null && !series.isEmpty();
    }

    /**
     * Fills up to max series in three passes over the same rotated pool, each pass skipping series
     * without a valid poster. The passes take anime category ids first, then names containing
     * "anime", then any remaining series. Example with max 5: 2 category hits and 1 name hit leave
     * 2 slots for the third pass.
     */
    private static List<?> pickAnimeSeriesList(Context ctx, int max) {
        List<?> pool = getAllSeries(ctx);
        if (pool == null || pool.isEmpty() || max <= 0) return Collections.emptyList();
        try {
            // When HomeTabRotationHelper is absent or returns a non-list, the pool keeps its
            // catalog order.
            Class<?> rotationCls = Class.forName("com.belbenix.unitvpro.HomeTabRotationHelper");
            Object rotated = rotationCls.getMethod("rotateAnimeIterable", Iterable.class).invoke(null, pool);
            if (rotated instanceof List) pool = (List<?>) rotated;
        } catch (Throwable ignored) {
        }
        Set<String> animeCategoryIds = collectAnimeCategoryIds(ctx);
        ArrayList<Object> out = new ArrayList<>(max);
        for (Object item : pool) {
            if (!isValidUrl(readSeriesPosterUrl(item))) continue;
            if (!isAnimeSeriesItem(item, animeCategoryIds)) continue;
            out.add(item);
            if (out.size() >= max) return out;
        }
        for (Object item : pool) {
            // contains uses equals, so an item taken in an earlier pass is not added a second
            // time.
            if (out.contains(item) || !isValidUrl(readSeriesPosterUrl(item))) continue;
            String name = readStreamName(item);
            if (name != null && name.toLowerCase().contains("anime")) {
                out.add(item);
                if (out.size() >= max) return out;
            }
        }
        for (Object item : pool) {
            if (out.contains(item) || !isValidUrl(readSeriesPosterUrl(item))) continue;
            out.add(item);
            if (out.size() >= max) break;
        }
        return out;
    }

    /**
     * Any reflection failure leaves the set empty. That makes isAnimeSeriesItem false for every
     * series, so the first anime pass adds nothing.
     */
    private static Set<String> collectAnimeCategoryIds(Context ctx) {
        HashSet<String> out = new HashSet<>();
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            List<?> seriesCats = (List<?>) holderCls.getMethod("getSeriesCategories").invoke(holder);
            Class<?> utilsCls = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object utils = utilsCls.getField("INSTANCE").get(null);
            Object ids = utilsCls.getMethod("animeSeriesCategoryIds", List.class).invoke(utils, seriesCats);
            if (ids instanceof Set<?>) {
                for (Object id : (Set<?>) ids) {
                    if (id instanceof String) out.add((String) id);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static boolean isAnimeSeriesItem(Object series, Set<String> animeCategoryIds) {
        if (series == null || animeCategoryIds.isEmpty()) return false;
        try {
            Object categoryId = series.getClass().getMethod("getCategoryId").invoke(series);
            if (categoryId instanceof String && animeCategoryIds.contains((String) categoryId)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Logs each slot 1-based with its icon marked ok or missing, then the stored JSON length. The
     * length is 0 when the key was removed because no entry had a valid URL.
     */
    private static void logExploreCache(Context ctx, List<?> list) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            String icon = readPosterUrl(item);
            String name = readStreamName(item);
            Log.i(TAG, "explore slot " + (i + 1) + " name=" + name + " icon="
                    + (isValidUrl(icon) ? "ok" : "missing"));
        }
        String json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EXPLORE, "");
        Log.i(TAG, "BROWSE_EXPLORE_POSTERS_JSON len=" + (json != null ? json.length() : 0));
    }

    /**
     * Freshness is checked first. A missing or zero timestamp, or one older than CACHE_TTL_MS,
     * reports no cache even if JSON is stored.
     */
    private static boolean hasCacheEntry(Context ctx, String key) {
        if (ctx == null) return false;
        long ts = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_TS, 0L);
        if (ts <= 0 || System.currentTimeMillis() - ts > CACHE_TTL_MS) return false;
        String json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
        // More than 4 characters rules out an empty array "[]"; any saved entry with a valid URL
        // is far longer.
        return json != null && json.length() > 4;
    }

    /**
     * Same 80 ms polling as waitForSeriesCatalog, against the same shared deadline.
     */
    private static void waitForVodCatalog(Context ctx, long deadline) {
        while (System.currentTimeMillis() < deadline) {
            if (hasMovies(ctx)) return;
            try {
                Thread.sleep(80);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean hasMovies(Context ctx) {
        List<?> movies = getAllMovies(ctx);
        return movies != null && !movies.isEmpty();
    }

    /**
     * Reads DataHolder.INSTANCE.getAllMovies() by reflection. A missing class or method, a thrown
     * exception or a non-list result all give an empty list, so callers never receive null.
     */
    @SuppressWarnings("unchecked")
    private static List<?> getAllMovies(Context ctx) {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object movies = holderCls.getMethod("getAllMovies").invoke(holder);
            return movies instanceof List ? (List<?>) movies : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * Movies are rotated and filtered for adult content, and the first 3 with a valid icon are
     * taken. The series slot is appended after them, so movies come first in the row.
     */
    private static List<?> buildExplorePosterList(Context ctx) {
        ArrayList<Object> out = new ArrayList<>(EXPLORE_MOVIE_SLOTS + EXPLORE_SERIES_SLOTS);
        out.addAll(pickMoviesWithIcons(filterOutAdultMovies(rotateExplore(getAllMovies(ctx))), null, EXPLORE_MOVIE_SLOTS));
        out.addAll(pickSeriesWithIcons(ctx, EXPLORE_SERIES_SLOTS));
        return out;
    }

    /**
     * Takes the first max series from the rotated pool that have a valid poster URL and whose own
     * category name is not adult. With no catalog or max <= 0 the result is empty.
     */
    private static List<?> pickSeriesWithIcons(Context ctx, int max) {
        List<?> series = getAllSeries(ctx);
        if (series == null || series.isEmpty() || max <= 0) return Collections.emptyList();
        try {
            Class<?> rotationCls = Class.forName("com.belbenix.unitvpro.HomeTabRotationHelper");
            Object rotated = rotationCls.getMethod("rotateSeriesPoolIterable", Iterable.class).invoke(null, series);
            if (rotated instanceof List) series = (List<?>) rotated;
        } catch (Throwable ignored) {
        }
        ArrayList<Object> out = new ArrayList<>(max);
        for (Object item : series) {
            String icon = readSeriesPosterUrl(item);
            String category = readSeriesCategoryName(item);
            if (!isValidUrl(icon) || isAdultCategoryName(category)) continue;
            out.add(item);
            if (out.size() >= max) break;
        }
        return out;
    }

    /**
     * Prefers movies in adult categories that have an icon. Only when none qualifies does it fall
     * back to adult keywords in the movie name.
     */
    private static List<?> pickAdultMoviesWithIcons(Context ctx, int max) {
        List<?> movies = getAllMovies(ctx);
        List<?> vodCategories = getVodCategories(ctx);
        if (movies == null || movies.isEmpty() || max <= 0) return Collections.emptyList();
        Set<String> adultIds = collectAdultCategoryIds(vodCategories);
        ArrayList<Object> out = new ArrayList<>(max);
        for (Object m : movies) {
            if (!isAdultVodMovie(m, vodCategories, adultIds)) continue;
            if (!isValidUrl(readStreamIcon(m))) continue;
            out.add(m);
            if (out.size() >= max) return out;
        }
        if (out.isEmpty()) {
            for (Object m : movies) {
                if (!matchesAdultKeyword(readStreamName(m))) continue;
                if (!isValidUrl(readStreamIcon(m))) continue;
                out.add(m);
                if (out.size() >= max) break;
            }
        }
        return out;
    }

    /**
     * Collects ids of categories whose name counts as adult. A category that fails reflection is
     * skipped, and the rest are still read.
     */
    private static Set<String> collectAdultCategoryIds(List<?> vodCategories) {
        HashSet<String> out = new HashSet<>();
        if (vodCategories == null) return out;
        for (Object cat : vodCategories) {
            try {
                String catName = (String) cat.getClass().getMethod("getCategoryName").invoke(cat);
                if (!isAdultCategoryName(catName)) continue;
                Object id = cat.getClass().getMethod("getCategoryId").invoke(cat);
                if (id instanceof String) out.add((String) id);
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Same reflective read as getAllMovies, for the series list.
     */
    @SuppressWarnings("unchecked")
    private static List<?> getAllSeries(Context ctx) {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object series = holderCls.getMethod("getAllSeries").invoke(holder);
            return series instanceof List ? (List<?>) series : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * Same reflective read as getAllMovies, for the VOD category list.
     */
    @SuppressWarnings("unchecked")
    private static List<?> getVodCategories(Context ctx) {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object list = holderCls.getMethod("getVodCategories").invoke(holder);
            return list instanceof List ? (List<?>) list : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * First tries the precomputed adult id set; otherwise it finds the category with the same id
     * and judges its name. It returns at the first id match, and any reflection error counts as
     * not adult.
     */
    private static boolean isAdultVodMovie(Object movie, List<?> vodCategories, Set<String> adultCategoryIds) {
        if (movie == null) return false;
        try {
            Object catId = movie.getClass().getMethod("getCategoryId").invoke(movie);
            if (catId instanceof String && adultCategoryIds.contains((String) catId)) {
                return true;
            }
            if (!(catId instanceof String) || vodCategories == null) return false;
            String id = (String) catId;
            for (Object cat : vodCategories) {
                Object cid = cat.getClass().getMethod("getCategoryId").invoke(cat);
                if (!id.equals(cid)) continue;
                Object name = cat.getClass().getMethod("getCategoryName").invoke(cat);
                return isAdultCategoryName(name instanceof String ? (String) name : "");
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Delegates to CategoryNameUtils.isAdultCategoryName, and a non-Boolean result counts as
     * false. Only a reflection failure switches to the local keyword list.
     */
    private static boolean isAdultCategoryName(String categoryName) {
        if (categoryName == null || categoryName.isEmpty()) return false;
        try {
            Class<?> utilsCls = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object instance = utilsCls.getField("INSTANCE").get(null);
            Object adult = utilsCls.getMethod("isAdultCategoryName", String.class).invoke(instance, categoryName);
            return adult instanceof Boolean && (Boolean) adult;
        } catch (Throwable ignored) {
            return matchesAdultKeyword(categoryName);
        }
    }

    /**
     * Lowercases with the default locale and tests each keyword as a substring, so a name such as
     * "Adultos 24h" matches "adult".
     */
    private static boolean matchesAdultKeyword(String name) {
        if (name == null || name.isEmpty()) return false;
        String n = name.toLowerCase();
        for (String k : ADULT_NAME_KEYWORDS) {
            if (n.contains(k)) return true;
        }
        return false;
    }

    /**
     * Tries getCover, then getStreamIcon, keeping each only if it is a valid URL, then returns
     * getSeriesIcon unchecked. On a movie object getCover is absent, its NoSuchMethodException is
     * caught and getStreamIcon answers, so this works for both kinds.
     */
    private static String readSeriesPosterUrl(Object series) {
        try {
            Object cover = series.getClass().getMethod("getCover").invoke(series);
            if (cover instanceof String && isValidUrl((String) cover)) return (String) cover;
        } catch (Throwable ignored) {
        }
        try {
            Object icon = series.getClass().getMethod("getStreamIcon").invoke(series);
            if (icon instanceof String && isValidUrl((String) icon)) return (String) icon;
        } catch (Throwable ignored) {
        }
        try {
            Object icon = series.getClass().getMethod("getSeriesIcon").invoke(series);
            return icon instanceof String ? (String) icon : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns an empty string on any failure, which isAdultCategoryName treats as not adult.
     */
    private static String readSeriesCategoryName(Object series) {
        try {
            Object name = series.getClass().getMethod("getCategoryName").invoke(series);
            return name instanceof String ? (String) name : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns the original pool when rotation is unavailable or returns a non-list.
     */
    private static List<?> rotateExplore(List<?> pool) {
        try {
            Class<?> rotationCls = Class.forName("com.belbenix.unitvpro.HomeTabRotationHelper");
            Object rotated = rotationCls.getMethod("rotateExploreIterable", Iterable.class).invoke(null, pool);
            return rotated instanceof List ? (List<?>) rotated : pool;
        } catch (Throwable t) {
            return pool;
        }
    }

    /**
     * Calls the Kotlin default-argument bridge. The mask 4 marks the third parameter, the
     * function, as defaulted, so the null passed for it is replaced by its default value. The
     * trailing Object argument is the bridge marker and is passed as null.
     */
    @SuppressWarnings("unchecked")
    private static List<?> pickKidsMovies(Context ctx) {
        try {
            List<?> movies = getAllMovies(ctx);
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            List<?> vodCategories = (List<?>) holderCls.getMethod("getVodCategories").invoke(holder);
            Class<?> utilsCls = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object instance = utilsCls.getField("INSTANCE").get(null);
            Class<?> fnCls = Class.forName("kotlin.jvm.functions.Function1");
            Object selected = utilsCls.getMethod(
                    "selectKidsVodMovies$default",
                    utilsCls, List.class, List.class, fnCls, int.class, Object.class
            ).invoke(null, instance, movies, vodCategories, null, 4, null);
            return selected instanceof List ? (List<?>) selected : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * Drops nulls, movies in adult categories and movies with adult keywords in their names. The
     * category list is read once per call.
     */
    @SuppressWarnings("unchecked")
    private static List<?> filterOutAdultMovies(List<?> pool) {
        if (pool == null || pool.isEmpty()) return Collections.emptyList();
        List<?> vodCategories = getVodCategories(null);
        Set<String> adultIds = collectAdultCategoryIds(vodCategories);
        ArrayList<Object> out = new ArrayList<>(pool.size());
        for (Object movie : pool) {
            if (movie == null) continue;
            if (isAdultVodMovie(movie, vodCategories, adultIds)) continue;
            if (matchesAdultKeyword(readStreamName(movie))) continue;
            out.add(movie);
        }
        return out;
    }

    /**
     * With keywords, the first pass keeps only icon-bearing items whose names match; if that finds
     * none, a second pass takes the first max items with icons regardless of name. With keywords
     * null, adult movies are filtered out first and no name test applies; an empty array also
     * skips the test.
     */
    private static List<?> pickMoviesWithIcons(List<?> pool, String[] keywords, int max) {
        if (pool == null || pool.isEmpty() || max <= 0) return Collections.emptyList();
        if (keywords == null) {
            pool = filterOutAdultMovies(pool);
        }
        ArrayList<Object> out = new ArrayList<>(max);
        for (Object item : pool) {
            String icon = readStreamIcon(item);
            String name = readStreamName(item);
            if (!isValidUrl(icon)) continue;
            if (keywords != null && keywords.length > 0 && !matchesKeyword(name, keywords)) continue;
            out.add(item);
            if (out.size() >= max) break;
        }
        if (out.isEmpty() && keywords != null) {
            for (Object item : pool) {
                if (!isValidUrl(readStreamIcon(item))) continue;
                out.add(item);
                if (out.size() >= max) break;
            }
        }
        return out;
    }

    /**
     * Keywords must already be lowercase, because only the name is lowercased before the substring
     * test.
     */
    private static boolean matchesKeyword(String name, String[] keywords) {
        if (name == null) return false;
        String lower = name.toLowerCase();
        for (String k : keywords) {
            if (lower.contains(k)) return true;
        }
        return false;
    }

    /**
     * Entries without a valid URL are dropped, and the stored key is removed when none remain. commit()
     * writes synchronously, so the cache exists when this returns. Icons are stored untrimmed.
     */
    private static void savePosterCache(Context ctx, String cacheKey, List<?> posters) {
        JSONArray arr = new JSONArray();
        for (Object item : posters) {
            String icon = readPosterUrl(item);
            String name = readStreamName(item);
            if (!isValidUrl(icon)) continue;
            try {
                JSONObject obj = new JSONObject();
                obj.put("icon", icon);
                obj.put("name", name != null ? name : "");
                arr.put(obj);
            } catch (Exception ignored) {
            }
        }
        if (arr.length() == 0) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(cacheKey).commit();
            return;
        }
        // The JSON and the shared timestamp go in one commit, so the timestamp advances only
        // together with a stored list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(cacheKey, arr.toString())
                .putLong(KEY_TS, System.currentTimeMillis())
                .commit();
    }

    /**
     * Trims each URL and collects it in a set, so a poster that appears twice in one list is
     * preloaded once.
     */
    private static Set<String> collectUrls(List<?> posters) {
        Set<String> out = new HashSet<>();
        for (Object item : posters) {
            String icon = readPosterUrl(item);
            if (isValidUrl(icon)) out.add(icon.trim());
        }
        return out;
    }

    /**
     * readSeriesPosterUrl can return an unchecked getSeriesIcon value, so it is validated here
     * before falling back to the stream icon.
     */
    private static String readPosterUrl(Object item) {
        String series = readSeriesPosterUrl(item);
        if (isValidUrl(series)) return series;
        return readStreamIcon(item);
    }

    /**
     * Passes each URL to GlidePreloadHelper.preloadPosterCrop one at a time, in set iteration
     * order.
     */
    private static void prefetchUrls(Context ctx, Set<String> urls) {
        for (String url : urls) {
            GlidePreloadHelper.preloadPosterCrop(ctx, url);
        }
    }

    private static String readStreamIcon(Object item) {
        try {
            Object icon = item.getClass().getMethod("getStreamIcon").invoke(item);
            return icon instanceof String ? (String) icon : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns an empty string rather than null on failure, so callers can lowercase or store the
     * name without a null check.
     */
    private static String readStreamName(Object item) {
        try {
            Object name = item.getClass().getMethod("getName").invoke(item);
            return name instanceof String ? (String) name : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static boolean isValidUrl(String url) {
        if (url == null) return false;
        String t = url.trim();
        return t.length() > 8 && (t.startsWith("http://") || t.startsWith("https://"));
    }
}
