/*
 * Controls the hero banner rotation timers held inside MainActivity, reading its handler, its two
 * rotation runnables and activeTabId by reflection. The schedule methods start a runnable 500 ms
 * out, and the reschedule methods re-post it 12 s out only while the matching tab is active. Each
 * post first removes callbacks, so at most one copy of a runnable is pending on the handler. There
 * is no separate kids runnable: shouldScheduleMovieRotation is true on the kids container tab as
 * well, so kids rotation uses the movie runnable, and stopAll cancels only the two runnables.
 */
package com.belbenix.unitvpro;

import android.os.Handler;

import java.lang.reflect.Field;

/**
 * Rotacao periodica dos banners hero (filmes, series, infantil).
 */
public final class MainBannerRotationHelper {

    private static final long INTERVAL_MS = 12_000L;
    private static final long START_DELAY_MS = 500L;

    private MainBannerRotationHelper() {}

    public static void stopAll(MainActivity activity) {
        Handler handler = getHandler(activity);
        // If reflection fails, the getters return null, and every method here turns into a no-op
        // instead of throwing.
        if (handler == null) {
            return;
        }
        Runnable movies = getMovieRunnable(activity);
        Runnable series = getSeriesRunnable(activity);
        if (movies != null) {
            handler.removeCallbacks(movies);
        }
        if (series != null) {
            handler.removeCallbacks(series);
        }
    }

    public static void scheduleMovies(MainActivity activity) {
        Handler handler = getHandler(activity);
        Runnable runnable = getMovieRunnable(activity);
        if (handler == null || runnable == null) {
            return;
        }
        // Removing first resets the 500 ms delay on a repeat call instead of queueing a second
        // copy.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, START_DELAY_MS);
    }

    public static void scheduleSeries(MainActivity activity) {
        Handler handler = getHandler(activity);
        Runnable runnable = getSeriesRunnable(activity);
        if (handler == null || runnable == null) {
            return;
        }
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, START_DELAY_MS);
    }

    /**
     * The non-zero checks stop a missing resource id (0) from matching activeTabId, which
     * getActiveTabId also reports as 0 when reflection fails.
     */
    public static boolean shouldScheduleMovieRotation(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        int tab = getActiveTabId(activity);
        int moviesTab = resId(activity, "tab_movies");
        int kidsContainer = resId(activity, "tab_kids_container");
        return (moviesTab != 0 && tab == moviesTab)
                || (kidsContainer != 0 && tab == kidsContainer);
    }

    public static boolean shouldScheduleSeriesRotation(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        int tab = getActiveTabId(activity);
        int seriesTab = resId(activity, "tab_series");
        return seriesTab != 0 && tab == seriesTab;
    }

    public static boolean shouldScheduleKidsRotation(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        int tab = getActiveTabId(activity);
        int kidsContainer = resId(activity, "tab_kids_container");
        return kidsContainer != 0 && tab == kidsContainer;
    }

    /**
     * Intended to be called after a rotation step; once the user leaves the tab this returns early
     * and the rotation chain stops.
     */
    public static void rescheduleMovieIfNeeded(MainActivity activity) {
        if (!shouldScheduleMovieRotation(activity)) {
            return;
        }
        Handler handler = getHandler(activity);
        Runnable runnable = getMovieRunnable(activity);
        if (handler == null || runnable == null) {
            return;
        }
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, INTERVAL_MS);
    }

    public static void rescheduleSeriesIfNeeded(MainActivity activity) {
        if (!shouldScheduleSeriesRotation(activity)) {
            return;
        }
        Handler handler = getHandler(activity);
        Runnable runnable = getSeriesRunnable(activity);
        if (handler == null || runnable == null) {
            return;
        }
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, INTERVAL_MS);
    }

    /**
     * The field is looked up again on every call; a field that is absent or of the wrong type
     * yields null.
     */
    private static Handler getHandler(MainActivity activity) {
        try {
            Field f = MainActivity.class.getDeclaredField("handler");
            f.setAccessible(true);
            return (Handler) f.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Runnable getMovieRunnable(MainActivity activity) {
        try {
            Field f = MainActivity.class.getDeclaredField("bannerRotationRunnable");
            f.setAccessible(true);
            return (Runnable) f.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Runnable getSeriesRunnable(MainActivity activity) {
        try {
            Field f = MainActivity.class.getDeclaredField("seriesBannerRotationRunnable");
            f.setAccessible(true);
            return (Runnable) f.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int getActiveTabId(MainActivity activity) {
        try {
            Field f = MainActivity.class.getDeclaredField("activeTabId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * getIdentifier returns 0 when no id with that name exists in the app package.
     */
    private static int resId(MainActivity activity, String name) {
        return activity.getResources().getIdentifier(
                name, "id", activity.getPackageName());
    }
}
