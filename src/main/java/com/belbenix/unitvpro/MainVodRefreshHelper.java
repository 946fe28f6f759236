/*
 * Waits in a background thread, after the main screen opens, until SplashCatalogHelper reports a
 * movies catalog. It then clears the movies and series bits in MainTabWarmupHelper's WARMED mask
 * and asks the main activity to warm its browse tabs. runMonitor waits up to 40 × 250 ms (10 s).
 * If that fails, it starts SplashVodRefreshRunner and waits up to 120 × 500 ms (60 s). The
 * activity comes from a weak reference in IptvStreamGate, and the warmup runs reflectively on the
 * UI thread, falling back to the activity's own fetch methods.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * After the main UI opens, ensures Movies/Series tabs load once caches are ready.
 */
public final class MainVodRefreshHelper {

    /**
     * Bit values in the WARMED mask. Being distinct bits, c & ~tabId clears only that tab's bit.
     */
    private static final int TAB_MOVIES = 1;
    private static final int TAB_SERIES = 2;

    /**
     * Cleared in runMonitor's finally block so a later call can start a new monitor.
     */
    private static volatile boolean monitorStarted;

    private MainVodRefreshHelper() {
    }

    public static void ensureVodAfterMainOpen(Context context) {
        if (context == null) {
            return;
        }
        // Skips only when both catalogs exist. The waits below poll for movies alone, not series.
        if (SplashCatalogHelper.hasMoviesCatalog() && SplashCatalogHelper.hasSeriesCatalog()) {
            return;
        }
        if (monitorStarted) {
            return;
        }
        monitorStarted = true;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                runMonitor(app);
            }
        }, "main-vod-monitor").start();
    }

    private static void runMonitor(Context context) {
        try {
            if (waitForMovies(40, 250L)) {
                applyVodOnMain();
                return;
            }
            // The refresh runner is started only after the first 10 s wait fails.
            SplashVodRefreshRunner.startIfNeeded(context);
            if (waitForMovies(120, 500L)) {
                applyVodOnMain();
            }
        } finally {
            monitorStarted = false;
        }
    }

    /**
     * Returns true as soon as a movies catalog exists. Otherwise it makes maxAttempts checks with
     * sleeps in between and one final check, so a catalog that arrives during the last sleep still
     * counts. An interrupt restores the flag and returns the current state.
     */
    private static boolean waitForMovies(int maxAttempts, long sleepMs) {
        int i = 0;
        while (i < maxAttempts) {
            if (SplashCatalogHelper.hasMoviesCatalog()) {
                return true;
            }
            try {
                Thread.sleep(sleepMs);
                i++;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return SplashCatalogHelper.hasMoviesCatalog();
            }
        }
        return SplashCatalogHelper.hasMoviesCatalog();
    }

    /**
     * The warm bits are cleared before looking up the activity, so they are cleared even when no
     * activity is found. Example: mask 3 becomes 2 after clearing 1, then 0 after clearing 2.
     */
    private static void applyVodOnMain() {
        clearWarmTab(TAB_MOVIES);
        clearWarmTab(TAB_SERIES);
        Activity main = findMainActivityWithRetry();
        if (main == null) {
            return;
        }
        final Activity mainRef = main;
        main.runOnUiThread(new Runnable() {
            public void run() {
                invokeEnsureBrowseTabsWarmup(mainRef);
            }
        });
    }

    /**
     * Up to 50 lookups 100 ms apart (about 5 s), then one last lookup.
     */
    private static Activity findMainActivityWithRetry() {
        int i = 0;
        Activity activity = null;
        while (i < 50) {
            activity = findMainActivity();
            if (activity != null) {
                return activity;
            }
            try {
                Thread.sleep(100L);
                i++;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return findMainActivity();
    }

    private static Activity findMainActivity() {
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
            Field field = cls.getDeclaredField("mainActivityRef");
            field.setAccessible(true);
            Object ref = field.get(null);
            if (ref instanceof WeakReference) {
                Object activity = ((WeakReference<?>) ref).get();
                if (activity instanceof Activity) {
                    return (Activity) activity;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Reads the private static WARMED field by reflection. A missing field or a value that is not
     * an AtomicInteger is ignored.
     */
    private static void clearWarmTab(int tabId) {
        try {
            Class<?> cls = MainTabWarmupHelper.class;
            Field field = cls.getDeclaredField("WARMED");
            field.setAccessible(true);
            AtomicInteger mask = (AtomicInteger) field.get(null);
            mask.updateAndGet(c -> c & ~tabId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 when the field is missing or unreadable.
     */
    private static int getActiveTabId(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("activeTabId");
            field.setAccessible(true);
            return field.getInt(activity);
        } catch (Throwable e) {
            return 0;
        }
    }

    private static int resId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Returns silently, with no fallback, if the activity is not a MainActivity. The fallback runs
     * only when the reflective lookup or call throws: it fetches the series tab only, the movies
     * tab only, or both when neither is active.
     */
    private static void invokeEnsureBrowseTabsWarmup(Activity activity) {
        try {
            Class<?> mainCls = Class.forName("com.belbenix.unitvpro.MainActivity");
            if (!mainCls.isInstance(activity)) {
                return;
            }
            Class<?> helper = Class.forName("com.belbenix.unitvpro.MainTabWarmupHelper");
            Method m = helper.getMethod("ensureBrowseTabsWarmup", mainCls);
            m.invoke(null, activity);
        } catch (Throwable ignored) {
            int activeTabId = getActiveTabId(activity);
            int moviesTabId = resId(activity, "tab_movies");
            int seriesTabId = resId(activity, "tab_series");
            if (activeTabId == seriesTabId) {
                invokeNoArg(activity, "fetchSeriesDesignContent");
            } else if (activeTabId == moviesTabId) {
                invokeNoArg(activity, "fetchMoviesDesignContent");
            } else {
                invokeNoArg(activity, "fetchMoviesDesignContent");
                invokeNoArg(activity, "fetchSeriesDesignContent");
            }
        }
    }

    /**
     * The method is looked up on the activity's concrete class only, and errors are ignored.
     */
    private static void invokeNoArg(Activity activity, String methodName) {
        try {
            Method method = activity.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable ignored) {
        }
    }
}
