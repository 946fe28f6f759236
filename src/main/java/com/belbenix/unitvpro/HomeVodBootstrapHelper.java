/*
 * Waits for movie or series catalog data to be present, blocking the calling thread in 50 ms
 * sleeps until the data shows up or a deadline passes. Meanwhile it posts progress text to the
 * bootstrap strip on the main thread at most every 1.5 s. Each step runs
 * SplashCatalogHelper.hydrateFromCache and then its hasMoviesCatalog or hasSeriesCatalog, all
 * found by reflection; MainTabWarmupHelper supplies fallbacks when those calls throw. The full
 * series stage also waits for MainTabWarmupHelper.isSeriesDesignBound, while the catalog-only
 * variant stops at the catalog. Because of the sleeps, the wait methods hold whatever thread calls
 * them for up to their deadline.
 */
package com.belbenix.unitvpro;

import android.content.Context;

/**
 * Dispara a rede VOD na Main e espera, com progresso, o catálogo da aba pedida.
 */
public final class HomeVodBootstrapHelper {

    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private static final long LABEL_UPDATE_MS = 1500L;
    private static final long POLL_MS = 50L;

    private HomeVodBootstrapHelper() {}

    /**
     * Two independent reflective calls; a failure in the first does not stop the second, and
     * either is silently skipped if its class or method is absent.
     */
    public static void ensureVodNetwork(Context context) {
        if (context == null) return;
        try {
            Class.forName("com.belbenix.unitvpro.MainVodRefreshHelper")
                    .getMethod("ensureVodAfterMainOpen", Context.class)
                    .invoke(null, context);
        } catch (Throwable ignored) {}
        try {
            Class.forName("com.belbenix.unitvpro.SplashVodRefreshRunner")
                    .getMethod("startIfNeeded", Context.class)
                    .invoke(null, context);
        } catch (Throwable ignored) {}
    }

    public static boolean waitForSeriesStage(
            Context context,
            android.app.Activity activity,
            long maxWaitMs,
            boolean allowEmpty) {
        // Stage 6 for series and 5 for movies are shown against a total of 8 on the strip.
        return waitForVodStage(context, activity, maxWaitMs, allowEmpty, "series", 6);
    }

    public static boolean waitForMoviesStage(
            Context context,
            android.app.Activity activity,
            long maxWaitMs,
            boolean allowEmpty) {
        return waitForVodStage(context, activity, maxWaitMs, allowEmpty, "movies", 5);
    }

    /** Espera só o catálogo de séries (sem esperar a grade montada). */
    public static boolean waitForSeriesCatalogStage(
            Context context,
            android.app.Activity activity,
            long maxWaitMs,
            boolean allowEmpty) {
        return waitForVodCatalogOnly(context, activity, maxWaitMs, allowEmpty, "series", 6);
    }

    /**
     * A single hydrate-and-check with no waiting.
     */
    public static boolean hasMoviesCatalogReady(Context context) {
        hydrate(context);
        return hasMoviesCatalog();
    }

    public static boolean hasSeriesCatalogReady(Context context) {
        hydrate(context);
        return hasSeriesCatalog();
    }

    private static boolean waitForVodCatalogOnly(
            Context context,
            final android.app.Activity activity,
            long maxWaitMs,
            boolean allowEmpty,
            String tabId,
            int stageNum) {
        long started = System.currentTimeMillis();
        // The wait lasts at least 2 s: a maxWaitMs of 500 still allows 2000 ms, while 10000 allows
        // 10000.
        long deadline = started + Math.max(2000L, maxWaitMs);
        boolean isMovies = "movies".equals(tabId);
        // Starting at 0 makes the first iteration always post a label.
        long lastLabelAt = 0L;
        while (System.currentTimeMillis() < deadline) {
            hydrate(context);
            boolean catalog = isMovies ? hasMoviesCatalog() : hasSeriesCatalog();
            long elapsed = System.currentTimeMillis() - started;
            long now = System.currentTimeMillis();
            if (now - lastLabelAt >= LABEL_UPDATE_MS) {
                updateVodProgressLabel(activity, tabId, stageNum, elapsed, catalog, false);
                lastLabelAt = now;
            }
            if (catalog) {
                return true;
            }
            sleep();
        }
        // One last hydrate and check after the deadline, so data that arrived during the final
        // sleep still counts.
        hydrate(context);
        return isMovies ? hasMoviesCatalog() : hasSeriesCatalog();
    }

    private static boolean waitForVodStage(
            Context context,
            final android.app.Activity activity,
            long maxWaitMs,
            boolean allowEmpty,
            String tabId,
            int stageNum) {
        long started = System.currentTimeMillis();
        long deadline = started + Math.max(2000L, maxWaitMs);
        boolean isMovies = "movies".equals(tabId);
        long lastLabelAt = 0L;
        while (System.currentTimeMillis() < deadline) {
            hydrate(context);
            boolean catalog = isMovies ? hasMoviesCatalog() : hasSeriesCatalog();
            // Only a MainActivity host can report the series grid as bound; with any other host
            // the series stage stays false, and the method returns false once the deadline passes.
            boolean designBound = activity instanceof MainActivity
                    && !isMovies
                    && MainTabWarmupHelper.isSeriesDesignBound((MainActivity) activity);
            // Movies need only the catalog; series need the catalog and the bound grid.
            boolean memoryReady = isMovies
                    ? catalog
                    : (catalog && designBound);
            long elapsed = System.currentTimeMillis() - started;
            long now = System.currentTimeMillis();
            if (now - lastLabelAt >= LABEL_UPDATE_MS) {
                updateVodProgressLabel(activity, tabId, stageNum, elapsed, catalog, designBound);
                lastLabelAt = now;
            }
            if (memoryReady) {
                return true;
            }
            sleep();
        }
        hydrate(context);
        boolean catalog = isMovies ? hasMoviesCatalog() : hasSeriesCatalog();
        boolean designBound = activity instanceof MainActivity
                && !isMovies
                && MainTabWarmupHelper.isSeriesDesignBound((MainActivity) activity);
        if (isMovies) {
            return catalog;
        }
        return catalog && designBound;
    }

    private static void updateVodProgressLabel(
            final android.app.Activity activity,
            final String tabId,
            final int stageNum,
            long elapsedMs,
            boolean catalog,
            boolean designBound) {
        if (activity == null || activity.isFinishing()) return;
        String phase;
        // For series, the phase moves from downloading to building the grid to propagating as
        // first the catalog and then the grid become ready.
        if ("movies".equals(tabId)) {
            phase = catalog ? "VOD em disco" : "baixando da rede";
        } else {
            if (catalog && designBound) {
                phase = "propagando";
            } else if (catalog) {
                phase = "montando grade";
            } else {
                phase = "baixando JSON";
            }
        }
        // Whole seconds, truncated: 2999 ms shows 2.
        int seconds = (int) (elapsedMs / 1000L);
        final String label = ("movies".equals(tabId) ? "Carregando filmes" : "Carregando series")
                + " (" + phase + ", " + seconds + "s)...";
        // Views are touched on the main thread; the finishing check is repeated there because the
        // activity may close before the post runs.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    HomeBootstrapProgressHelper.setStage(activity, stageNum, 8, label);
                }
            }
        });
    }

    private static void hydrate(Context context) {
        try {
            Class.forName("com.belbenix.unitvpro.SplashCatalogHelper")
                    .getMethod("hydrateFromCache", Context.class)
                    .invoke(null, context);
        } catch (Throwable ignored) {}
    }

    private static boolean hasMoviesCatalog() {
        try {
            Object value = Class.forName("com.belbenix.unitvpro.SplashCatalogHelper")
                    .getMethod("hasMoviesCatalog")
                    .invoke(null);
            // A null or non-Boolean result counts as false; the fallback is used only when the
            // reflective call throws.
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return MainTabWarmupHelper.hasMoviesCatalogFallback();
        }
    }

    private static boolean hasSeriesCatalog() {
        try {
            Object value = Class.forName("com.belbenix.unitvpro.SplashCatalogHelper")
                    .getMethod("hasSeriesCatalog")
                    .invoke(null);
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return MainTabWarmupHelper.hasSeriesCatalogFallback();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException ignored) {
            // The interrupt does not end the wait. With the flag restored, later sleeps in the
            // same loop throw at once, so polling continues without pausing until the data arrives
            // or the deadline passes.
            Thread.currentThread().interrupt();
        }
    }
}
