/*
 * Fills the Kids and Explore home grids with poster images and titles, finding each view by its
 * resource name. Binding tries its sources in order. First comes poster JSON cached in
 * SharedPreferences. Next come movies or series picked from the catalogue loaded in DataHolder.
 * Last is a reflective call into MainActivity's own fetch, followed by delayed verify passes that
 * re-run the fallback while a grid still counts as unbound. A poster counts as bound once its
 * TAG_POSTER_BOUND tag holds a valid http(s) URL, and loadPosterIntoView reads the same tag to
 * skip reloading that URL. Adult titles are filtered out of both grids, poster5 shows a bundled
 * drawable and card5 opens a gated screen. When no movies are loaded, binding reschedules itself
 * with capped backoff, counted per activity and grid.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds Kids and Explore grid posters from the poster cache or the loaded catalogue.
 */
public final class KidsExploreGridHelper {

    private static final String TAG = "UniTVExploreGrid";
    /**
     * Main-looper handler used for delayed retries, verify passes and the hand-off from worker
     * threads, so this view work runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long RETRY_DELAY_MS = 1200L;
    /**
     * Backoff inputs for scheduleCatalogRetry; the delay doubles from the base and is then clamped
     * to the cap.
     */
    private static final long RETRY_BACKOFF_BASE_MS = 400L;
    private static final long RETRY_BACKOFF_CAP_MS = 8_000L;
    /**
     * Upper bound on catalogue retries per activity-and-grid key; later calls to
     * scheduleCatalogRetry return without posting.
     */
    private static final int MAX_CATALOG_RETRIES = 12;
    private static final long VERIFY_DELAY_MS = 450L;
    /**
     * Retry attempts keyed by activity identity mixed with a per-grid constant, shared across
     * threads; read and bumped only through incrementCatalogRetry.
     */
    private final static ConcurrentHashMap<Integer, Integer> sCatalogRetryCounts = new ConcurrentHashMap<>();

    /**
     * Kids slots in order: cached JSON entry i and picked movie i go to KIDS_POSTER_NAMES[i], with
     * the title at the same index of KIDS_TITLE_NAMES, so both arrays must stay aligned and of
     * equal length.
     */
    private static final String[] KIDS_POSTER_NAMES = {
            "iv_kids_main", "iv_kids_small2", "iv_kids_small3", "iv_kids_small4", "iv_kids_small5",
            "iv_kids_rect1", "iv_kids_rect2"};
    private static final String[] KIDS_TITLE_NAMES = {
            "tv_kids_main_title", "tv_kids_small2_title", "tv_kids_small3_title",
            "tv_kids_small4_title", "tv_kids_small5_title", "tv_kids_rect1_title",
            "tv_kids_rect2_title"};

    /**
     * Explore movie slots take cached JSON entries 0 to 2, and entry 3 goes to the special slot
     * below, so the cached array is laid out as three movies and then the special item.
     */
    private static final String[] EXPLORE_MOVIE_POSTER_NAMES = {"poster1", "poster2", "poster3"};
    private static final String[] EXPLORE_MOVIE_TITLE_NAMES = {"tv_title1", "tv_title2", "tv_title3"};
    private static final String[] EXPLORE_SPECIAL_POSTER_NAMES = {"poster4"};
    private static final String[] EXPLORE_SPECIAL_TITLE_NAMES = {"tv_title4"};
    /**
     * View tag keys: TAG_POSTER_BOUND holds the trimmed URL last loaded into a poster, and
     * TAG_ADULT_CLICK_WIRED marks card5 once its listener is set.
     */
    private static final int TAG_POSTER_BOUND = 2147352833;
    private static final int TAG_ADULT_CLICK_WIRED = 2147352834;
    /** poster5 shows the bundled Adultos drawable. */
    private static final String EXPLORE_ADULTOS_POSTER = "poster5";
    private static final String EXPLORE_ADULTOS_CARD = "card5";

    /**
     * Number of movies picked for the Explore fallback, matching the three Explore movie poster
     * views.
     */
    private static final int EXPLORE_MOVIE_SLOTS = 3;
    /**
     * The Kids grid counts as bound once 4 of its 7 posters carry a valid URL tag, so a partly
     * filled grid stops further fetching.
     */
    private static final int KIDS_MIN_BOUND_POSTERS = 4;
    /**
     * Substrings matched against lowercased movie names, so a stem such as "famil" matches any
     * name that contains it.
     */
    private static final String[] KIDS_KEYWORDS = {
            "infant", "kids", "kid", "crian", "desenho", "anim", "family", "famil"};
    /**
     * Name substrings used when CategoryNameUtils cannot be reached, and as an extra name filter
     * on catalogue movies.
     */
    private static final String[] ADULT_NAME_KEYWORDS = {
            "adult", "adulto", "xxx", "erotic", "porn", "onlyfan"};
    /**
     * Six staggered passes, from 80 ms up to 3.5 s, that re-set the cached special poster and the
     * Adultos drawable while the tab settles.
     */
    private static final long[] SPECIAL_REAPPLY_DELAYS_MS = {
            80L, 200L, 600L, 1_200L, 2_200L, 3_500L};

    private KidsExploreGridHelper() {
    }

    /**
     * Kids grid — applies cached posters, then the catalogue fallback, then the native fetch
     * with delayed verification passes.
     */
    public static void bindKidsGrid(@Nullable MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        // The cache goes first so last-known posters appear at once, and the post-layout pass
        // repeats it once the grid has been laid out.
        applySplashPosterCache(activity, true);
        schedulePosterReapplyAfterLayout(activity, true);
        if (isKidsGridBound(activity)) return;
        // With no movies loaded there is nothing to fall back on. While the bootstrap progress
        // helper is active no retry is queued, and otherwise a backoff retry is scheduled.
        if (!hasVodMovies()) {
            if (HomeBootstrapProgressHelper.isActive()) return;
            scheduleCatalogRetry(activity, true);
            return;
        }
        // When this runs on the main thread the fallback binds later from a worker, so the cache
        // re-apply and the bound check below see only cache bindings.
        applyKidsFallback(activity);
        applySplashPosterCache(activity, true);
        if (isKidsGridBound(activity)) return;
        // The native fetch runs on the next UI post. Verify passes at 450, 1200 and 2800 ms then
        // re-run the catalogue fallback while fewer than 4 Kids posters are bound.
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                // The name is resolved reflectively by invokeNativeFetch, first as a static
                // accessor and then as a private instance method.
                invokeNativeFetch(activity, "access$fetchKidsDesignContent");
                scheduleVerifyAndFallback(activity, true, VERIFY_DELAY_MS);
                scheduleVerifyAndFallback(activity, true, 1_200L);
                scheduleVerifyAndFallback(activity, true, 2_800L);
            }
        });
    }

    /** Kids grid — cache and catalogue fallback only, without native fetch. */
    public static void bindKidsGridQuiet(@Nullable MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        applySplashPosterCache(activity, true);
        schedulePosterReapplyAfterLayout(activity, true);
        if (isKidsGridBound(activity)) return;
        if (!hasVodMovies()) {
            if (HomeBootstrapProgressHelper.isActive()) return;
            scheduleCatalogRetry(activity, true);
            return;
        }
        // Same path as bindKidsGrid up to the fallback, but it stops here with no native fetch and
        // no verify passes.
        applyKidsFallback(activity);
        applySplashPosterCache(activity, true);
    }

    /** Explore movie posters + special poster — cache and catalogue fallback first. */
    public static void bindExploreGridQuiet(@Nullable MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        applySplashPosterCache(activity, false);
        // The Adultos drawable and click wiring are applied on every call, and the tag guard keeps
        // the listener from being set twice.
        applyExploreAdultosStaticPoster(activity);
        wireExploreAdultosClickHandler(activity);
        // Explore counts as complete only when posters 1 to 3 and the special poster4 all carry a
        // bound URL.
        if (isExploreGridBound(activity) && isExploreSpecialBound(activity)) return;
        if (!hasVodMovies()) {
            if (HomeBootstrapProgressHelper.isActive()) return;
            scheduleCatalogRetry(activity, false);
            return;
        }
        applyExploreFallback(activity);
        applySplashPosterCache(activity, false);
        // If cache entry 3 was missing or invalid, poster4 is filled from the first non-adult
        // catalogue series that has a cover.
        if (!isExploreSpecialBound(activity)) {
            applyExploreSpecialFallbackFromCatalog(activity);
        }
        if (isExploreGridBound(activity) && isExploreSpecialBound(activity)) return;
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                // This is checked again inside the post because bindings may have landed between
                // queuing and running.
                if (!isExploreGridBound(activity) || !isExploreSpecialBound(activity)) {
                    invokeNativeFetch(activity, "access$fetchExploreSpecialContent");
                    // The special and Adultos reapply and its six staggered passes start as soon
                    // as the fetch call returns.
                    onNativeExploreFetchComplete(activity);
                }
                scheduleVerifyAndFallback(activity, false, VERIFY_DELAY_MS);
                scheduleVerifyAndFallback(activity, false, 1_200L);
                scheduleVerifyAndFallback(activity, false, 2_800L);
            }
        });
    }

    public static void bindExploreGrid(@Nullable MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        // The Explore tab is shown only after bootstrap and only while it is the selected tab.
        ensureExploreGridVisible(activity);
        applySplashPosterCache(activity, false);
        applyExploreAdultosStaticPoster(activity);
        wireExploreAdultosClickHandler(activity);
        boolean gridBound = isExploreGridBound(activity);
        boolean specialBound = isExploreSpecialBound(activity);
        if (gridBound && specialBound) return;
        // Unlike the quiet variant, no catalogue fallback runs inline here; the post-layout pass
        // and the verify passes at 450 and 1200 ms supply it.
        schedulePosterReapplyAfterLayout(activity, false);
        if (!specialBound) {
            // The cached special poster is re-set several times in case poster4 is still unbound
            // after the first attempt.
            scheduleExploreSpecialPosterReapply(activity);
        }
        if (!hasVodMovies()) {
            if (HomeBootstrapProgressHelper.isActive()) return;
            scheduleCatalogRetry(activity, false);
            return;
        }
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (!isExploreGridBound(activity) || !isExploreSpecialBound(activity)) {
                    invokeNativeFetch(activity, "access$fetchExploreSpecialContent");
                    onNativeExploreFetchComplete(activity);
                }
                scheduleVerifyAndFallback(activity, false, VERIFY_DELAY_MS);
                scheduleVerifyAndFallback(activity, false, 1_200L);
            }
        });
    }

    /** Called after the native explore fetch — reapplies the special and Adultos posters. */
    public static void onNativeExploreFetchComplete(@Nullable MainActivity activity) {
        // Applies the cached special poster, resets the Adultos drawable and wiring, falls back to
        // a catalogue series for poster4, then queues the staggered reapply passes.
        if (activity == null || activity.isFinishing()) return;
        applyExploreSpecialPosters(activity);
        applyExploreAdultosStaticPoster(activity);
        wireExploreAdultosClickHandler(activity);
        if (!isExploreSpecialBound(activity)) {
            applyExploreSpecialFallbackFromCatalog(activity);
        }
        scheduleExploreSpecialPosterReapply(activity);
    }

    public static boolean isKidsGridBound(@Nullable Activity activity) {
        return countBoundKidsPosters(activity) >= KIDS_MIN_BOUND_POSTERS;
    }

    /**
     * A missing view or an invalid tag is not counted, so a layout without some Kids slots can
     * still reach the threshold of 4 only from the slots it has.
     */
    public static int countBoundKidsPosters(@Nullable Activity activity) {
        if (activity == null) return 0;
        int count = 0;
        for (String name : KIDS_POSTER_NAMES) {
            if (hasBoundPoster(activity, name)) count++;
        }
        return count;
    }

    public static boolean isExploreGridBound(@Nullable Activity activity) {
        // These literal names must match EXPLORE_MOVIE_POSTER_NAMES.
        return hasBoundPoster(activity, "poster1")
                && hasBoundPoster(activity, "poster2")
                && hasBoundPoster(activity, "poster3");
    }

    public static boolean isExploreSpecialBound(@Nullable Activity activity) {
        return hasBoundPoster(activity, EXPLORE_SPECIAL_POSTER_NAMES[0]);
    }

    /**
     * SplashCatalogHelper is loaded by name, hydrated from its cache and then asked
     * hasMoviesCatalog. Any reflection failure or a false answer falls through to hasVodMovies.
     */
    public static boolean isMoviesCatalogReady(@Nullable Context context) {
        if (context != null) {
            try {
                Class<?> helper = Class.forName("com.belbenix.unitvpro.SplashCatalogHelper");
                helper.getMethod("hydrateFromCache", Context.class).invoke(null, context);
                Object ready = helper.getMethod("hasMoviesCatalog").invoke(null);
                if (ready instanceof Boolean && (Boolean) ready) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return hasVodMovies();
    }

    /** Retries binding with exponential backoff until the movie catalogue is available. */
    private static void scheduleCatalogRetry(@Nullable MainActivity activity, boolean kids) {
        if (activity == null || activity.isFinishing()) return;
        // The same gate the callers use: while bootstrap runs with no movies, no retry is queued.
        if (HomeBootstrapProgressHelper.isActive() && !hasVodMovies()) return;
        // XOR with a per-grid constant keeps the Kids and Explore retries of one activity on
        // separate counters.
        int key = System.identityHashCode(activity) ^ (kids ? 0x4B494453 : 0x4558504C);
        int attempt = incrementCatalogRetry(key);
        // The first call for a key returns attempt 1, and attempt 13 and later post nothing.
        if (attempt > MAX_CATALOG_RETRIES) return;
        int step = Math.min(attempt - 1, 4);
        // Worked delays: attempt 1 waits 400 ms, attempt 2 waits 800 ms, attempt 3 waits 1600 ms,
        // attempt 4 waits 3200 ms, and attempts 5 to 12 wait 6400 ms because the step is clamped
        // at 4.
        long delay = Math.min(RETRY_BACKOFF_BASE_MS * (1L << step), RETRY_BACKOFF_CAP_MS);
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each retry calls the full bind, which may queue another retry while movies are
                // still missing, so the attempt counter is what ends the chain.
                if (activity.isFinishing()) return;
                if (kids) {
                    bindKidsGrid(activity);
                } else {
                    bindExploreGrid(activity);
                }
            }
        }, delay);
    }

    private static int incrementCatalogRetry(int key) {
        // Read and put are separate map calls; returns the new count for the key.
        Integer current = sCatalogRetryCounts.get(key);
        int next = (current != null ? current : 0) + 1;
        sCatalogRetryCounts.put(key, next);
        return next;
    }

    /**
     * Kids re-runs the catalogue fallback while fewer than 4 posters are bound. Explore re-runs
     * the movie fallback, which also covers the special slot, when posters 1 to 3 are unbound.
     * Otherwise it fixes only poster4, from cache entry 3 and then from a catalogue series.
     */
    private static void scheduleVerifyAndFallback(@NonNull MainActivity activity, boolean kids, long delayMs) {
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (kids) {
                    if (!isKidsGridBound(activity)) {
                        applyKidsFallback(activity);
                    }
                } else {
                    if (!isExploreGridBound(activity)) {
                        applyExploreFallback(activity);
                    } else if (!isExploreSpecialBound(activity)) {
                        applyExploreSpecialPosters(activity);
                        if (!isExploreSpecialBound(activity)) {
                            applyExploreSpecialFallbackFromCatalog(activity);
                        }
                    }
                }
            }
        }, delayMs);
    }

    private static void ensureExploreGridVisible(@NonNull MainActivity activity) {
        // No-op during bootstrap or when another tab is selected.
        if (HomeBootstrapProgressHelper.isActive()) return;
        if (!MainGridLayoutHelper.isExploreTabSelected(activity)) return;
        MainGridLayoutHelper.showExploreTab(activity);
    }

    private static void schedulePosterReapplyAfterLayout(@NonNull final MainActivity activity, final boolean kids) {
        // Posting on the grid view queues the pass behind work already waiting on the UI thread.
        // If the grid id is missing, a delay from TvFocusKit is used instead.
        View grid = findByName(activity, kids ? "kids_grid" : "main_grid");
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                applySplashPosterCache(activity, kids);
                if (kids) {
                    // The fallback runs only with movies loaded, so this pass never starts a retry
                    // chain.
                    if (!isKidsGridBound(activity) && hasVodMovies()) {
                        applyKidsFallback(activity);
                    }
                } else {
                    if (!isExploreGridBound(activity) && hasVodMovies()) {
                        applyExploreFallback(activity);
                    } else if (!isExploreSpecialBound(activity)) {
                        applyExploreSpecialPosters(activity);
                    }
                }
            }
        };
        if (grid != null) {
            grid.post(apply);
        } else {
            MAIN.postDelayed(apply, TvFocusKit.focusNavMs(activity));
        }
    }

    /** Applies cached posters immediately. */
    public static void applyPosterCacheInstant(@Nullable Activity activity, boolean kids) {
        applySplashPosterCache(activity, kids);
    }

    /** Binds last-known poster URLs stored as JSON in SharedPreferences. */
    private static void applySplashPosterCache(@Nullable Activity activity, boolean kids) {
        if (activity == null) return;
        String prefsKey = kids
                ? "BROWSE_KIDS_POSTERS_JSON"
                : "BROWSE_EXPLORE_POSTERS_JSON";
        String[] posterNames = kids ? KIDS_POSTER_NAMES : EXPLORE_MOVIE_POSTER_NAMES;
        String[] titleNames = kids ? KIDS_TITLE_NAMES : EXPLORE_MOVIE_TITLE_NAMES;
        try {
            String raw = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                    .getString(prefsKey, "");
            // Empty strings and short ones such as "[]" cannot hold a poster object, so parsing is
            // skipped.
            if (raw == null || raw.length() < 4) return;
            JSONArray array = new JSONArray(raw);
            // Entries beyond the slot count are ignored, and a null or non-object entry leaves its
            // slot untouched. For Explore only entries 0 to 2 bind here.
            for (int i = 0; i < array.length() && i < posterNames.length; i++) {
                JSONObject item = array.optJSONObject(i);
                String title = i < titleNames.length ? titleNames[i] : null;
                bindPosterFromJson(activity, item, posterNames[i], title, true);
            }
            if (!kids) {
                applyExploreSpecialPostersFromCache(activity, array);
            }
        } catch (Throwable t) {
            Log.w(TAG, "applySplashPosterCache: " + t.getMessage());
        }
    }

    private static void applyExploreSpecialPostersFromCache(
            @Nullable Activity activity,
            @Nullable JSONArray exploreArray) {
        if (activity == null || exploreArray == null) return;
        // The special slot reads the entry right after the three movie entries, index 3; an array
        // of 3 or fewer entries leaves poster4 unchanged.
        int baseIndex = EXPLORE_MOVIE_POSTER_NAMES.length;
        for (int i = 0; i < EXPLORE_SPECIAL_POSTER_NAMES.length; i++) {
            int index = baseIndex + i;
            if (index >= exploreArray.length()) break;
            JSONObject item = exploreArray.optJSONObject(index);
            bindPosterFromJson(activity, item, EXPLORE_SPECIAL_POSTER_NAMES[i],
                    EXPLORE_SPECIAL_TITLE_NAMES[i], true);
        }
    }

    private static void bindPosterFromJson(
            @Nullable Activity activity,
            @Nullable JSONObject item,
            @Nullable String posterViewName,
            @Nullable String titleViewName,
            boolean revealAfterBind) {
        // Cached items are objects with "icon" and "name". An invalid icon returns before the
        // title is touched, so a title is set only alongside a valid icon.
        if (activity == null || item == null || posterViewName == null) return;
        String icon = item.optString("icon", "");
        if (!isValidIconUrl(icon)) return;
        ImageView poster = findImageView(activity, posterViewName);
        // The tag is written only when a load was started or the same URL was already shown, so a
        // failed load leaves the poster counting as unbound.
        if (poster != null && loadPosterIntoView(activity, icon, poster, revealAfterBind)) {
            // Tags the trimmed icon, matching what loadPosterIntoView compares against.
            poster.setTag(TAG_POSTER_BOUND, icon.trim());
        }
        if (titleViewName != null) {
            TextView title = findTextView(activity, titleViewName);
            if (title != null) {
                String name = item.optString("name", "");
                // An empty name keeps whatever title text the view already shows.
                if (!name.isEmpty()) {
                    title.setText(name);
                }
            }
        }
    }

    private static void scheduleExploreSpecialPosterReapply(@NonNull final MainActivity activity) {
        // Each delay posts its own runnable, and each one checks isFinishing before touching
        // views.
        for (long delay : SPECIAL_REAPPLY_DELAYS_MS) {
            final long postDelay = delay;
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) return;
                    applyExploreSpecialPosters(activity);
                }
            }, postDelay);
        }
    }

    /**
     * Reads only the special slot from the Explore cache, then resets the Adultos drawable whether
     * or not the parse succeeded.
     */
    public static void applyExploreSpecialPosters(@Nullable Activity activity) {
        if (activity == null) return;
        try {
            SharedPreferences prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String raw = prefs.getString("BROWSE_EXPLORE_POSTERS_JSON", "");
            if (raw == null || raw.length() < 4) return;

            JSONArray array = new JSONArray(raw);
            applyExploreSpecialPostersFromCache(activity, array);
        } catch (Throwable t) {
            Log.w(TAG, "applyExploreSpecialPosters: " + t.getMessage());
        }
        applyExploreAdultosStaticPoster(activity);
    }

    /** Card 5 opens the adult Hot screen behind the parental gate. */
    public static void wireExploreAdultosClickHandler(@Nullable MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        final View card = findByName(activity, EXPLORE_ADULTOS_CARD);
        if (card == null) return;
        // The tag guard makes repeated bind calls keep the first listener instead of replacing it.
        if (Boolean.TRUE.equals(card.getTag(TAG_ADULT_CLICK_WIRED))) return;
        card.setTag(TAG_ADULT_CLICK_WIRED, Boolean.TRUE);
        // Focusable and clickable so the card can take focus and clicks.
        card.setFocusable(true);
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener holds the activity it was wired with.
                openHotScreenWithParentalGate(activity);
            }
        });
    }

    private static void openHotScreenWithParentalGate(@Nullable MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            // The helper is reached by class and method name. If the lookup or the call throws,
            // the error is logged and the click does nothing.
            Class<?> helper = Class.forName("com.belbenix.unitvpro.AdultContentHelper");
            helper.getMethod("launchHotScreenWithParentalGate", Activity.class).invoke(null, activity);
        } catch (Throwable t) {
            Log.w(TAG, "openHotScreenWithParentalGate: " + t.getMessage());
        }
    }

    /** Poster 5 = local Adultos drawable (no remote URL). */
    public static void applyExploreAdultosStaticPoster(@Nullable Activity activity) {
        if (activity == null) return;
        ImageView poster = findImageView(activity, EXPLORE_ADULTOS_POSTER);
        if (poster == null) return;
        // The drawable is looked up by name, and 0 means it does not exist, in which case poster5
        // is left as it is.
        int drawableRes = activity.getResources().getIdentifier(
                "adultos", "drawable", activity.getPackageName());
        if (drawableRes == 0) return;
        try {
            // Clearing the bound tag keeps poster5 from ever counting as bound and stops a stale
            // URL tag from short-circuiting a later load.
            poster.setTag(TAG_POSTER_BOUND, null);
        } catch (Throwable ignored) {
        }
        try {
            poster.setImageDrawable(null);
        } catch (Throwable ignored) {
        }
        poster.setImageResource(drawableRes);
    }

    private static void applyExploreSpecialFallbackFromCatalog(@Nullable Activity activity) {
        // This is gated on movies being loaded even though it picks from the series list.
        if (activity == null || !hasVodMovies()) return;
        // Asks for one series, the number of special slots, from the rotated pool, skipping adult
        // categories and series without a valid cover.
        List<?> series = pickSeriesWithIcons(EXPLORE_SPECIAL_POSTER_NAMES.length);
        if (!series.isEmpty()) {
            bindCatalogItem(activity, series.get(0),
                    EXPLORE_SPECIAL_POSTER_NAMES[0],
                    EXPLORE_SPECIAL_TITLE_NAMES[0]);
        }
        applyExploreAdultosStaticPoster(activity);
    }

    private static void bindCatalogItem(
            @Nullable Activity activity,
            @Nullable Object item,
            @NonNull String posterViewName,
            @Nullable String titleViewName) {
        // readPosterUrl tries the series getters first and then getStreamIcon, so series and movie
        // objects both work here.
        String url = readPosterUrl(item);
        if (!isValidIconUrl(url)) return;
        ImageView poster = findImageView(activity, posterViewName);
        if (poster != null && loadPosterIntoView(activity, url, poster, true)) {
            poster.setTag(TAG_POSTER_BOUND, url.trim());
        }
        if (titleViewName != null) {
            TextView title = findTextView(activity, titleViewName);
            if (title != null) {
                // readStreamName returns an empty string when getName is absent, and the check
                // below then keeps the current title.
                String name = readStreamName(item);
                if (name != null && !name.isEmpty()) {
                    title.setText(name);
                }
            }
        }
    }

    /** Fill Kids posters from the loaded movie catalogue, off the main thread when called on it. */
    private static void applyKidsFallback(@Nullable final MainActivity act) {
        if (act == null || act.isFinishing()) return;
        // On the main thread the catalogue scan moves to a new worker thread and the binding is
        // posted back. From any other thread it builds and binds in place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<?> picked = buildKidsFallbackMovies();
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have finished while the worker was scanning.
                            if (act.isFinishing()) return;
                            bindMoviePosters(act, picked, KIDS_POSTER_NAMES, KIDS_TITLE_NAMES);
                        }
                    });
                }
            }, "kids-fallback").start();
        } else {
            bindMoviePosters(act, buildKidsFallbackMovies(), KIDS_POSTER_NAMES, KIDS_TITLE_NAMES);
        }
    }

    /**
     * Three tiers: CategoryNameUtils picks first, then keyword matches, then any movies with
     * icons, each merged without duplicates. For example, 2 picks plus 7 keyword matches with 1
     * overlap give 8 items, the last tier is skipped, and only the first 7 are bound.
     */
    private static List<?> buildKidsFallbackMovies() {
        List<?> picked = selectKidsMovies();
        if (picked.size() < KIDS_POSTER_NAMES.length) {
            picked = mergeMovieLists(picked,
                    filterMoviesWithIcons(DataHolder.INSTANCE.getAllMovies(),
                            KIDS_KEYWORDS, KIDS_POSTER_NAMES.length));
        }
        if (picked.size() < KIDS_POSTER_NAMES.length) {
            picked = mergeMovieLists(picked,
                    filterMoviesWithIcons(DataHolder.INSTANCE.getAllMovies(),
                            null, KIDS_POSTER_NAMES.length));
        }
        return picked;
    }

    /**
     * Keeps first-seen order and drops nulls and items equal to one already kept, so the primary
     * list's items stay ahead of the secondary ones.
     */
    private static List<?> mergeMovieLists(@Nullable List<?> primary, @Nullable List<?> secondary) {
        List<Object> merged = new ArrayList<>();
        if (primary != null) {
            for (Object o : primary) {
                if (o != null && !merged.contains(o)) merged.add(o);
            }
        }
        if (secondary != null) {
            for (Object o : secondary) {
                if (o != null && !merged.contains(o)) merged.add(o);
            }
        }
        return merged;
    }

    /** Fill Explore movie posters from the loaded catalogue, then the special poster. */
    private static void applyExploreFallback(@Nullable final MainActivity act) {
        if (act == null || act.isFinishing()) return;
        // Same threading rule as applyKidsFallback. After the movie posters are bound, the special
        // slot is tried from cache and then from a catalogue series.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<?> picked = buildExploreFallbackMovies();
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (act.isFinishing()) return;
                            bindMoviePosters(act, picked, EXPLORE_MOVIE_POSTER_NAMES, EXPLORE_MOVIE_TITLE_NAMES);
                            applyExploreSpecialPosters(act);
                            if (!isExploreSpecialBound(act)) {
                                applyExploreSpecialFallbackFromCatalog(act);
                            }
                        }
                    });
                }
            }, "explore-fallback").start();
        } else {
            bindMoviePosters(act, buildExploreFallbackMovies(), EXPLORE_MOVIE_POSTER_NAMES, EXPLORE_MOVIE_TITLE_NAMES);
            applyExploreSpecialPosters(act);
            if (!isExploreSpecialBound(act)) {
                applyExploreSpecialFallbackFromCatalog(act);
            }
        }
    }

    private static List<?> buildExploreFallbackMovies() {
        // The rotated movie list is stripped of adult titles, then the first 3 with a valid icon
        // are kept.
        List<?> picked = filterOutAdultMovies(
                HomeTabRotationHelper.rotateExploreIterable(DataHolder.INSTANCE.getAllMovies()));
        picked = filterMoviesWithIcons(picked, null, EXPLORE_MOVIE_SLOTS);
        return picked;
    }

    private static void bindMoviePosters(
            @Nullable Activity activity,
            List<?> movies,
            String[] posterViewNames,
            String[] titleViewNames) {
        if (activity == null || movies == null || movies.isEmpty()) return;
        // Movie i always maps to slot i. A non-VodStream item, an invalid icon or a missing view
        // skips that slot without shifting the rest, so if movie 1 has no icon, poster2 keeps its
        // old image.
        int limit = Math.min(movies.size(), posterViewNames.length);
        for (int i = 0; i < limit; i++) {
            Object item = movies.get(i);
            if (!(item instanceof VodStream)) continue;
            VodStream stream = (VodStream) item;
            String url = stream.getStreamIcon();
            if (!isValidIconUrl(url)) continue;
            ImageView poster = findImageView(activity, posterViewNames[i]);
            if (poster == null) continue;
            if (loadPosterIntoView(activity, url, poster, true)) {
                poster.setTag(TAG_POSTER_BOUND, url.trim());
            }
            // A title is set only after its poster passed the icon and view checks above.
            if (i < titleViewNames.length) {
                TextView title = findTextView(activity, titleViewNames[i]);
                if (title != null && stream.getName() != null) {
                    title.setText(stream.getName());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<?> pickSeriesWithIcons(int max) {
        List<?> all = DataHolder.INSTANCE.getAllSeries();
        if (all == null || all.isEmpty() || max <= 0) return Collections.emptyList();
        try {
            // If the rotation throws, the pool keeps its original order.
            List<?> rotated = HomeTabRotationHelper.rotateSeriesPoolIterable(all);
            if (rotated instanceof List<?>) {
                all = rotated;
            }
        } catch (Throwable ignored) {
        }
        List<Object> picked = new ArrayList<>(max);
        for (Object item : all) {
            String url = readSeriesPosterUrl(item);
            String category = readSeriesCategoryName(item);
            // A series needs both a usable cover and a non-adult category name to fill a slot.
            if (!isValidIconUrl(url) || isAdultCategoryName(category)) continue;
            picked.add(item);
            if (picked.size() >= max) break;
        }
        return picked;
    }

    @SuppressWarnings("unchecked")
    private static List<?> pickAdultMoviesWithIcons(int max) {
        List<VodStream> all = DataHolder.INSTANCE.getAllMovies();
        List<Category> categories = DataHolder.INSTANCE.getVodCategories();
        if (all == null || all.isEmpty() || max <= 0) return Collections.emptyList();
        Set<String> adultCategoryIds = collectAdultCategoryIds(categories);
        List<Object> picked = new ArrayList<>(max);
        for (Object item : all) {
            if (!isAdultVodMovie(item, categories, adultCategoryIds)) continue;
            if (!isValidIconUrl(readStreamIcon(item))) continue;
            picked.add(item);
            if (picked.size() >= max) break;
        }
        if (!picked.isEmpty()) return picked;
        for (Object item : all) {
            if (!matchesAdultKeyword(readStreamName(item))) continue;
            if (!isValidIconUrl(readStreamIcon(item))) continue;
            picked.add(item);
            if (picked.size() >= max) break;
        }
        return picked;
    }

    /**
     * Category names and ids are read through reflection. Categories whose getters throw, or whose
     * id is not a String, are skipped.
     */
    private static Set<String> collectAdultCategoryIds(@Nullable List<?> categories) {
        Set<String> ids = new HashSet<>();
        if (categories == null) return ids;
        for (Object category : categories) {
            try {
                String name = (String) category.getClass().getMethod("getCategoryName").invoke(category);
                if (!isAdultCategoryName(name)) continue;
                Object id = category.getClass().getMethod("getCategoryId").invoke(category);
                if (id instanceof String) {
                    ids.add((String) id);
                }
            } catch (Throwable ignored) {
            }
        }
        return ids;
    }

    private static boolean isAdultVodMovie(
            Object item,
            @Nullable List<?> categories,
            Set<String> adultCategoryIds) {
        if (item == null) return false;
        try {
            Object categoryId = item.getClass().getMethod("getCategoryId").invoke(item);
            // A direct hit in the prepared id set decides at once. Otherwise the first category
            // with the same id decides by its name.
            if (categoryId instanceof String && adultCategoryIds.contains(categoryId)) return true;
            if (!(categoryId instanceof String) || categories == null) return false;
            String targetId = (String) categoryId;
            for (Object category : categories) {
                Object id = category.getClass().getMethod("getCategoryId").invoke(category);
                if (!targetId.equals(id)) continue;
                Object name = category.getClass().getMethod("getCategoryName").invoke(category);
                return isAdultCategoryName(name instanceof String ? (String) name : "");
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isAdultCategoryName(@Nullable String category) {
        if (category == null || category.isEmpty()) return false;
        try {
            // CategoryNameUtils is used through its INSTANCE field. A result that is not Boolean
            // counts as not adult, while a failed lookup falls back to the keyword list.
            Class<?> utils = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object instance = utils.getField("INSTANCE").get(null);
            Object result = utils.getMethod("isAdultCategoryName", String.class)
                    .invoke(instance, category);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return matchesAdultKeyword(category);
        }
    }

    private static boolean matchesAdultKeyword(@Nullable String name) {
        if (name == null || name.isEmpty()) return false;
        // The lowercasing uses the default locale.
        String lower = name.toLowerCase();
        for (String keyword : ADULT_NAME_KEYWORDS) {
            if (lower.contains(keyword)) return true;
        }
        return false;
    }

    private static String readSeriesPosterUrl(Object series) {
        try {
            // Order is getCover, getStreamIcon, then getSeriesIcon. The first two are used only
            // when valid, the third is returned as is for the caller to check, and "" means none
            // was found.
            Object cover = series.getClass().getMethod("getCover").invoke(series);
            if (cover instanceof String && isValidIconUrl((String) cover)) return (String) cover;
        } catch (Throwable ignored) {
        }
        try {
            Object icon = series.getClass().getMethod("getStreamIcon").invoke(series);
            if (icon instanceof String && isValidIconUrl((String) icon)) return (String) icon;
        } catch (Throwable ignored) {
        }
        try {
            Object icon = series.getClass().getMethod("getSeriesIcon").invoke(series);
            return icon instanceof String ? (String) icon : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readSeriesCategoryName(Object series) {
        try {
            Object name = series.getClass().getMethod("getCategoryName").invoke(series);
            return name instanceof String ? (String) name : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readPosterUrl(Object item) {
        // A series-style cover wins, and the stream icon is used otherwise.
        String fromSeries = readSeriesPosterUrl(item);
        if (isValidIconUrl(fromSeries)) return fromSeries;
        return readStreamIcon(item);
    }

    private static String readStreamIcon(Object stream) {
        try {
            Object icon = stream.getClass().getMethod("getStreamIcon").invoke(stream);
            return icon instanceof String ? (String) icon : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readStreamName(Object stream) {
        try {
            Object name = stream.getClass().getMethod("getName").invoke(stream);
            return name instanceof String ? (String) name : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    private static List<?> selectKidsMovies() {
        try {
            List<VodStream> all = DataHolder.INSTANCE.getAllMovies();
            List<Category> categories = DataHolder.INSTANCE.getVodCategories();
            Class<?> utils = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object instance = utils.getField("INSTANCE").get(null);
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            // The default-argument entry point takes the instance, both lists, a null Function1,
            // the mask 4 marking that Function1 as defaulted, and a trailing null. Any failure
            // yields an empty list, and buildKidsFallbackMovies then leans on its keyword tiers.
            Object picked = utils.getMethod(
                    "selectKidsVodMovies$default",
                    utils, List.class, List.class, fn1, int.class, Object.class)
                    .invoke(null, instance, all, categories, null, 4, null);
            return picked instanceof List ? (List<?>) picked : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    private static List<?> filterOutAdultMovies(@Nullable List<?> movies) {
        if (movies == null || movies.isEmpty()) return Collections.emptyList();
        List<Category> categories = DataHolder.INSTANCE.getVodCategories();
        Set<String> adultCategoryIds = collectAdultCategoryIds(categories);
        List<Object> out = new ArrayList<>(movies.size());
        for (Object item : movies) {
            if (item == null) continue;
            // A movie is dropped when either its category or its own name looks adult.
            if (isAdultVodMovie(item, categories, adultCategoryIds)) continue;
            if (matchesAdultKeyword(readStreamName(item))) continue;
            out.add(item);
        }
        return out;
    }

    private static List<?> filterMoviesWithIcons(
            @Nullable List<?> movies,
            @Nullable String[] keywords,
            int max) {
        if (movies == null || movies.isEmpty() || max <= 0) {
            return Collections.emptyList();
        }
        // The keywords argument only switches the mode; matching always uses KIDS_KEYWORDS. In
        // both modes, adult movies are removed from the pool first.
        List<?> pool = filterOutAdultMovies(movies);
        List<Object> picked = new ArrayList<>(max);
        for (Object item : pool) {
            if (!(item instanceof VodStream)) continue;
            VodStream stream = (VodStream) item;
            if (!isValidIconUrl(stream.getStreamIcon())) continue;
            if (keywords != null && keywords.length > 0 && !matchesKidsKeyword(stream.getName())) {
                continue;
            }
            picked.add(stream);
            if (picked.size() >= max) break;
        }
        // Without keywords the first pass is final. With keywords and no match, the second pass
        // takes the first max movies with icons, so with max 7 and no matching names the first 7
        // movies with icons are returned.
        if (!picked.isEmpty() || keywords == null) return picked;
        for (Object item : pool) {
            if (!(item instanceof VodStream)) continue;
            VodStream stream = (VodStream) item;
            if (isValidIconUrl(stream.getStreamIcon())) {
                picked.add(stream);
                if (picked.size() >= max) break;
            }
        }
        return picked;
    }

    private static boolean matchesKidsKeyword(@Nullable String name) {
        if (name == null || name.isEmpty()) return false;
        String lower = name.toLowerCase();
        for (String keyword : KIDS_KEYWORDS) {
            if (lower.contains(keyword)) return true;
        }
        return false;
    }

    private static boolean hasBoundPoster(@Nullable Activity activity, String viewName) {
        ImageView poster = findImageView(activity, viewName);
        if (poster == null) return false;
        Object tag = poster.getTag(TAG_POSTER_BOUND);
        // Only a valid URL string counts, so poster5, whose tag is cleared, never reads as bound.
        if (tag instanceof String && isValidIconUrl((String) tag)) return true;
        return false;
    }

    private static boolean loadPosterIntoView(
            @Nullable Activity activity,
            @Nullable String url,
            @Nullable ImageView target,
            boolean revealAfterBind) {
        if (activity == null || target == null || !isValidIconUrl(url)) {
            return false;
        }
        String trimmed = url.trim();
        Object tag = target.getTag(TAG_POSTER_BOUND);
        // The load is skipped when the trimmed URL equals the tag. When revealing, a drawable must
        // also be present, so a poster tagged but still blank is loaded again.
        if (tag instanceof String
                && trimmed.equals(tag)
                && (!revealAfterBind || target.getDrawable() != null)) {
            return true;
        }
        try {
            // The old image is cleared first so a previous poster is not shown while the new one
            // loads.
            target.setImageDrawable(null);
        } catch (Throwable ignored) {
        }
        try {
            GlideImageHelper.loadMainImageCrop(activity, target, trimmed);
            // A true return means the load was handed off, not that the image has arrived.
            return true;
        } catch (Throwable glideFail) {
            try {
                // If the Glide helper throws, loadImage(String, ImageView) is looked up on the
                // activity's own class, and only a method declared on that exact class is found.
                Method load = activity.getClass()
                        .getDeclaredMethod("loadImage", String.class, ImageView.class);
                load.setAccessible(true);
                load.invoke(activity, trimmed, target);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    private static void invokeNativeFetch(@NonNull MainActivity activity, @NonNull String methodName) {
        try {
            // The static accessor that takes the activity is tried first. If that fails, the
            // "access$" prefix is stripped, for example "access$fetchExploreSpecialContent"
            // becomes "fetchExploreSpecialContent", and that no-argument instance method is
            // called. All errors are swallowed.
            Method m = MainActivity.class.getMethod(methodName, MainActivity.class);
            m.invoke(null, activity);
            return;
        } catch (Throwable ignored) {
        }
        String javaName = methodName.startsWith("access$") ? methodName.substring("access$".length()) : methodName;
        try {
            Method m = MainActivity.class.getDeclaredMethod(javaName);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasVodMovies() {
        try {
            List<VodStream> all = DataHolder.INSTANCE.getAllMovies();
            if (all != null && !all.isEmpty()) return true;
        } catch (Throwable ignored) {
        }
        try {
            // Unlike isMoviesCatalogReady, this asks the splash helper without hydrating it from
            // cache first.
            Class<?> helper = Class.forName("com.belbenix.unitvpro.SplashCatalogHelper");
            Object ok = helper.getMethod("hasMoviesCatalog").invoke(null);
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isValidIconUrl(@Nullable String url) {
        if (url == null) return false;
        String trimmed = url.trim();
        return trimmed.length() > 8
                && (trimmed.startsWith("http://") || trimmed.startsWith("https://"));
    }

    private static void runOnUi(@NonNull Activity activity, @NonNull Runnable action) {
        // Posts on the decor view when the window exists, otherwise on the main handler.
        View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (root != null) {
            root.post(action);
        } else {
            MAIN.post(action);
        }
    }

    @Nullable
    private static ImageView findImageView(@Nullable Activity activity, String name) {
        View v = findByName(activity, name);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    @Nullable
    private static TextView findTextView(@Nullable Activity activity, String name) {
        View v = findByName(activity, name);
        return v instanceof TextView ? (TextView) v : null;
    }

    @Nullable
    private static View findByName(@Nullable Activity activity, @Nullable String name) {
        if (activity == null || name == null) return null;
        // The id is resolved by name in the app package, and 0 means no such id, so a layout
        // without a given view makes every binder skip it.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
