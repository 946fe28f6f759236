/*
 * Fills a details screen's suggested-series list from whichever of three sources arrives first: a
 * cached pick found at scheduling time, a prefetch passed to deliverPrefetchReady, or, after a 200
 * ms fallback, the cache again or a pick run on SuggestedPrefetchHelper's executor. Shared maps
 * keyed by series id hold the pending request, its fallback runnable and the ids already applied.
 * finishPending removes the pending entry first, so only the first arrival for an id is applied.
 * The list view, its layout manager and the adapter are reached by reflection, and if the adapter
 * cannot be built the activity's own fetch method is called instead.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SeriesDetailsSuggestedLoadHelper {

    private static final long FALLBACK_MS = 200L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A later scheduleLoad for the same series id replaces the earlier request.
     */
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<>();
    private static final Map<Integer, Runnable> FALLBACK_RUNNABLE = new ConcurrentHashMap<>();
    /**
     * add in finishPending refuses a second apply for an id; scheduleLoad clears the id so a
     * reopened screen can load again.
     */
    private static final Set<Integer> APPLIED_SERIES = ConcurrentHashMap.newKeySet();

    /**
     * Holds what finishPending needs to apply a result: the screen, its list view (null when not
     * found) and the ids read from it.
     */
    private static final class Pending {
        final Activity activity;
        final Object rv;
        final int seriesId;
        final String categoryId;

        Pending(Activity activity, Object rv, int seriesId, String categoryId) {
            this.activity = activity;
            this.rv = rv;
            this.seriesId = seriesId;
            this.categoryId = categoryId;
        }
    }

    private SeriesDetailsSuggestedLoadHelper() {}

    /**
     * The layout manager is set before the id check, so the list gets its layout even when no
     * series id can be read.
     */
    public static void scheduleLoad(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Object rv = findSuggestedRecyclerView(activity);
        prepareLayoutManager(activity, rv);

        final int seriesId = readSeriesId(activity);
        final String categoryId = readStringField(activity, "currentCategoryId");
        if (seriesId < 0) {
            return;
        }

        // Clearing the applied mark before registering lets this request apply even if the same
        // series was filled earlier.
        APPLIED_SERIES.remove(seriesId);
        final Pending pending = new Pending(activity, rv, seriesId, categoryId);
        PENDING.put(seriesId, pending);

        // A cached pick is applied at once and no fallback is posted.
        List<SeriesStream> instant = SuggestedPrefetchHelper.getLastPickedSeriesForStream(seriesId);
        if (instant != null && !instant.isEmpty()) {
            finishPending(seriesId, instant, "instant");
            return;
        }

        final Runnable fallback = new Runnable() {
            @Override
            public void run() {
                // A missing entry means a delivered or instant result has already finished this
                // request.
                if (!PENDING.containsKey(seriesId)) {
                    return;
                }
                List<SeriesStream> fromCache = SuggestedPrefetchHelper.getLastPickedSeriesForStream(seriesId);
                if (fromCache != null && !fromCache.isEmpty()) {
                    finishPending(seriesId, fromCache, "fallback_cache");
                    return;
                }
                Pending p = PENDING.get(seriesId);
                if (p != null) {
                    startAsyncPick(p);
                }
            }
        };
        // Stored so cancelFallback can remove it from the queue if a prefetch arrives first.
        FALLBACK_RUNNABLE.put(seriesId, fallback);
        MAIN.postDelayed(fallback, FALLBACK_MS);
    }

    /**
     * Ignored unless a request for this id is pending; the list is copied before posting, and
     * postAtFrontOfQueue runs the apply ahead of other queued main-thread work.
     */
    public static void deliverPrefetchReady(int streamId, List<SeriesStream> picked) {
        if (streamId < 0 || picked == null || picked.isEmpty()) {
            return;
        }
        if (!PENDING.containsKey(streamId)) {
            return;
        }
        cancelFallback(streamId);
        final List<SeriesStream> copy = new ArrayList<>(picked);
        MAIN.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                finishPending(streamId, copy, "deliver");
            }
        });
    }

    private static void cancelFallback(int seriesId) {
        Runnable r = FALLBACK_RUNNABLE.remove(seriesId);
        if (r != null) {
            MAIN.removeCallbacks(r);
        }
    }

    /**
     * Removing the entry first makes repeat calls for an id return early; nothing is applied to a
     * finishing activity or, from API 17, a destroyed one.
     */
    private static void finishPending(int seriesId, List<SeriesStream> picked, String source) {
        Pending p = PENDING.remove(seriesId);
        cancelFallback(seriesId);
        if (p == null) {
            return;
        }
        Activity act = p.activity;
        if (act == null || act.isFinishing()
                || (Build.VERSION.SDK_INT >= 17 && act.isDestroyed())) {
            return;
        }
        if (!APPLIED_SERIES.add(seriesId)) {
            return;
        }
        applyAdapter(act, p.rv, picked, seriesId);
    }

    /**
     * pickSeriesForDetails runs off the main thread, and any throwable it raises is treated as an
     * empty result.
     */
    private static void startAsyncPick(Pending p) {
        final int seriesId = p.seriesId;
        SuggestedPrefetchHelper.getPickExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<SeriesStream> picked = Collections.emptyList();
                try {
                    picked = SuggestedPrefetchHelper.pickSeriesForDetails(p.categoryId, seriesId);
                } catch (Throwable ignored) {
                }
                if (picked.isEmpty()) {
                    // remove(key, value) drops only this request, leaving a newer Pending for the
                    // same id in place.
                    PENDING.remove(seriesId, p);
                    return;
                }
                final List<SeriesStream> result = picked;
                MAIN.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        finishPending(seriesId, result, "async_pick");
                    }
                });
            }
        });
    }

    /**
     * Uses the SERIES_ID extra when it is zero or more, otherwise reads the activity's
     * currentSeriesId field reflectively, and returns -1 if that read fails.
     */
    private static int readSeriesId(Activity activity) {
        Intent in = activity.getIntent();
        if (in != null) {
            int id = in.getIntExtra("SERIES_ID", -1);
            if (id >= 0) {
                return id;
            }
        }
        try {
            Field f = activity.getClass().getDeclaredField("currentSeriesId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static Object findSuggestedRecyclerView(Activity activity) {
        // getIdentifier returns 0 when no such id resource exists in the package.
        int id = activity.getResources().getIdentifier("rv_suggested", "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return activity.findViewById(id);
    }

    private static void prepareLayoutManager(Activity activity, Object rvObj) {
        if (rvObj == null) {
            return;
        }
        try {
            Class<?> lmClass = Class.forName("androidx.recyclerview.widget.LinearLayoutManager");
            // Orientation 0 is LinearLayoutManager.HORIZONTAL, and false keeps the item order
            // unreversed.
            Object lm = lmClass.getConstructor(Context.class, int.class, boolean.class)
                    .newInstance(activity, 0, false);
            Method setLm = rvObj.getClass().getMethod("setLayoutManager",
                    Class.forName("androidx.recyclerview.widget.RecyclerView$LayoutManager"));
            setLm.invoke(rvObj, lm);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The adapter is an inner class, so its constructor takes the enclosing activity first; on any
     * failure the applied mark is cleared so a later result can still apply, and the activity's
     * own fetchSuggestedSeries is invoked.
     */
    private static void applyAdapter(Activity activity, Object rvObj, List<SeriesStream> picked,
            int seriesId) {
        if (rvObj == null || picked == null || picked.isEmpty()) {
            return;
        }
        try {
            Class<?> outerClass = Class.forName("com.belbenix.unitvpro.SeriesDetailsActivity");
            Class<?> adapterClass = Class.forName(
                    "com.belbenix.unitvpro.SeriesDetailsActivity$SuggestedSeriesAdapter");
            Constructor<?> ctor = adapterClass.getConstructor(outerClass, List.class);
            Object adapter = ctor.newInstance(activity, picked);
            Method setAdapter = rvObj.getClass().getMethod("setAdapter",
                    Class.forName("androidx.recyclerview.widget.RecyclerView$Adapter"));
            setAdapter.invoke(rvObj, adapter);
        } catch (Throwable t) {
            APPLIED_SERIES.remove(seriesId);
            fallbackFetchSuggested(activity);
        }
    }

    private static void fallbackFetchSuggested(Activity activity) {
        try {
            Method fetch = activity.getClass().getDeclaredMethod("fetchSuggestedSeries");
            fetch.setAccessible(true);
            fetch.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing field, a failed read or a null value all yield an empty string.
     */
    private static String readStringField(Activity activity, String name) {
        try {
            Field f = activity.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(activity);
            return v != null ? v.toString() : "";
        } catch (Throwable t) {
            return "";
        }
    }
}
