/*
 * Runs the splash bootstrap on a background thread. It first loads the cached catalog and returns
 * early when the Home can already open. Otherwise it starts independent worker threads for games,
 * panel highlights, slider, VOD and browse posters, then polls shared catalog flags from the
 * calling thread until the launch condition holds or a time budget runs out. Progress goes to the
 * loading dots as a stage out of five. Warm sessions, where a previous bootstrap was persisted as
 * complete, get shorter budgets than cold ones, and any Throwable in runBlocking still ends with
 * the session being marked done.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Orquestrador central da splash: 5 etapas fixas na animação, paralelismo no download,
 * catálogo completo de VOD antes de abrir a Home. Integra workers já existentes por reflexão.
 */
public final class SplashFullBootstrapCoordinator {

    /**
     * Denominator passed with every stage report; the main polling loop stops advancing the stage
     * once it reaches this value.
     */
    private static final int TOTAL_STAGES = 5;
    /**
     * The parallel budget bounds both the browse worker's catalog wait and the main polling loop,
     * each timed from its own start, so the two overlap rather than add up.
     */
    private static final long PARALLEL_BUDGET_WARM_MS = 15000L;
    private static final long PARALLEL_BUDGET_COLD_MS = 28000L;
    /**
     * Bounds only the VOD worker's polling loop, which starts after the network request has been
     * triggered.
     */
    private static final long VOD_CAP_WARM_MS = 12000L;
    private static final long VOD_CAP_COLD_MS = 22000L;
    /**
     * Used as the browse worker's prefetch cap and as the single shared deadline in
     * waitForBrowseVisualReady.
     */
    private static final long BROWSE_CAP_MS = 12000L;
    private static final long PANEL_CAP_MS = 8000L;
    /**
     * The games worker can spend this cap inside the ensure call and then again in
     * waitForGamesStage.
     */
    private static final long GAMES_CAP_COLD_MS = 8000L;
    private static final long LEGACY_SPLASH_CAP_MS = 12000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SplashFullBootstrapCoordinator() {}

    // ===== PONTO DE ENTRADA =====

    public static boolean shouldSkip(Context context) {
        // A null context never skips the splash. Hydrating first lets the three checks, tried in
        // order and stopping at the first true, see data already stored on disk.
        if (context == null) return false;
        hydrateCache(context);
        if (SplashVisualReadyHelper.canOpenMainNow(context)) return true;
        if (SplashCatalogHelper.isFastReopenReady(context)) return true;
        return SplashCatalogHelper.hasFullLaunchDiskCache(context);
    }

    public static void scheduleEpgAndLogosBackground(Context app) {
        if (app == null) return;
        final Context appCtx = app;
        // Uses its own thread so the caller returns at once; EPG scheduling runs first, then the
        // logo prefetch, which may block this thread for up to 4 s.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scheduleEpgBackground(appCtx);
                prefetchLiveLogos(appCtx);
            }
        }, "splash-epg-logos-bg").start();
    }

    /**
     * Blocks the calling thread through several sleeping poll loops and lowers its priority, so it
     * is meant to run off the UI thread.
     */
    public static void runBlocking(final Activity activity, final Context app) {
        if (app == null) return;
        try {
            // This changes the priority of the calling thread itself, and the change stays in
            // effect after the method returns.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            hydrateCache(app);
            SplashVisualReadyHelper.prepareBeforeMainOpen(app);
            // Fast path: if the Home is already launch-ready, the session is marked done without
            // starting any worker or posting any stage.
            if (SplashVisualReadyHelper.isMainLaunchReady(app)) {
                finishBootstrap(activity, app);
                return;
            }

            // Example: after a persisted complete bootstrap, the parallel budget is 15 s and the
            // VOD cap 12 s, instead of 28 s and 22 s.
            boolean warmSession = SplashBootstrapStagesHelper.isBootstrapCompletePersisted(app);
            long parallelBudget = warmSession ? PARALLEL_BUDGET_WARM_MS : PARALLEL_BUDGET_COLD_MS;
            long vodCap = warmSession ? VOD_CAP_WARM_MS : VOD_CAP_COLD_MS;

            if (!warmSession) {
                // Only cold sessions block here on the legacy splash helper, for up to 12 s.
                LegacySplashBootstrapHelper.ensureBlockingDuringSplash(app, LEGACY_SPLASH_CAP_MS);
            }

            postStage(activity, 1, "Preparando canais...");
            // If the reflective check fails, it reports false, so the categories step is skipped
            // rather than forced.
            if (needsCategoriesBootstrap(app)) {
                invokeEnsureCategoriesBlocking(app);
            }

            postStage(activity, 2, "Carregando catalogo...");
            final Context appCtx = app;

            // Workers are fire-and-forget: nothing joins them, so they can still be running after
            // this method marks the session done.
            startWorker("splash-par-games", new Runnable() {
                @Override public void run() {
                    // A usable games cache skips both the ensure call and the wait.
                    if (GamesTabHelper.hasUsableCache(appCtx)) return;
                    invokeGamesCacheReadyBlocking(appCtx, GAMES_CAP_COLD_MS);
                    waitForGamesStage(appCtx, GAMES_CAP_COLD_MS);
                }
            });

            startWorker("splash-par-panel", new Runnable() {
                @Override public void run() {
                    // The network sync runs only when no highlights cache exists; the cached-only
                    // prepare and the wait for the cache always run.
                    if (!invokePanelHasCache(appCtx)) {
                        invokePanelSyncForcedBlocking(appCtx);
                    }
                    invokePanelPrepareCachedOnly(appCtx);
                    waitForNovidadesCache(appCtx, PANEL_CAP_MS);
                }
            });

            startWorker("splash-par-slider", new Runnable() {
                @Override public void run() {
                    invokeSliderHydrate(appCtx);
                }
            });

            startWorker("splash-par-vod", new Runnable() {
                @Override public void run() {
                    // Flags are read once before the network call, so a catalog that was already
                    // present counts as ready in every later loop round.
                    boolean moviesDone = SplashCatalogHelper.hasMoviesCatalog();
                    boolean seriesDone = SplashCatalogHelper.hasSeriesCatalog();
                    if (moviesDone && seriesDone) return;
                    invokeVodNetwork(appCtx);
                    // The deadline starts after invokeVodNetwork returns, so if that call blocks,
                    // the worker runs longer than vodCap in total.
                    long deadline = System.currentTimeMillis() + vodCap;
                    while (System.currentTimeMillis() < deadline) {
                        hydrateCache(appCtx);
                        boolean moviesReady = moviesDone || SplashCatalogHelper.hasMoviesCatalog();
                        boolean seriesReady = seriesDone || SplashCatalogHelper.hasSeriesCatalog();
                        if (moviesReady && seriesReady) return;
                        // Called on every 40 ms round until both catalogs are present or the cap
                        // expires.
                        ensureVodRefreshOnce(appCtx);
                        yieldMs(40L);
                    }
                }
            });

            startWorker("splash-par-browse", new Runnable() {
                @Override public void run() {
                    // Even when this wait times out without both catalogs, the poster prefetch
                    // below still runs if the caches are incomplete.
                    long deadline = System.currentTimeMillis() + parallelBudget;
                    while (System.currentTimeMillis() < deadline) {
                        hydrateCache(appCtx);
                        if (SplashCatalogHelper.hasMoviesCatalog()
                                && SplashCatalogHelper.hasSeriesCatalog()) {
                            break;
                        }
                        yieldMs(80L);
                    }
                    if (!invokeBrowseCachesReady(appCtx)) {
                        invokeBrowsePrefetchBlocking(appCtx, BROWSE_CAP_MS);
                    }
                }
            });

            // The stage starts at 3 and rises by one per 50 ms round while the movies catalog
            // exists, up to 5. Example: if movies are present on the first round, 4 is posted, and
            // 5 on the next, both labelled "Montando posters...".
            int stage = 3;
            postStage(activity, stage, "Preparando tela...");
            long deadline = System.currentTimeMillis() + parallelBudget;
            while (System.currentTimeMillis() < deadline) {
                hydrateCache(appCtx);
                // When not launch-ready, the loop runs the full parallel budget.
                if (SplashVisualReadyHelper.isMainLaunchReady(appCtx)) break;
                if (stage < TOTAL_STAGES && SplashCatalogHelper.hasMoviesCatalog()) {
                    stage++;
                    postStage(activity, stage, "Montando posters...");
                }
                yieldMs(50L);
            }

            // On a cold start the timed waits add up to 12 s legacy, plus 28 s polling, plus 12 s
            // browse, plus the helper's launch cap; untimed calls such as the categories bootstrap
            // come on top.
            waitForBrowseVisualReady(activity, appCtx, BROWSE_CAP_MS);

            SplashVisualReadyHelper.waitForMainLaunchReadyBlocking(activity, appCtx,
                    SplashVisualReadyHelper.mainLaunchWaitCapMs(appCtx));

            // Stage 5 is posted here whatever stage the polling loop reached.
            postStage(activity, 5, "Abrindo...");
            // Prepared again because catalog state may have changed since the first call at the
            // top.
            SplashVisualReadyHelper.prepareBeforeMainOpen(appCtx);
            finishBootstrap(activity, appCtx);
        } catch (Throwable ignored) {
            try {
                SplashVisualReadyHelper.prepareBeforeMainOpen(app);
                finishBootstrap(activity, app);
            } catch (Throwable ignored2) { }
        }
    }

    private static void finishBootstrap(Activity activity, Context app) {
        SplashBootstrapStagesHelper.markCompleteFromHome(app);
        CachePolicyHelper.markSplashSessionDone(app);
    }

    private static void startWorker(String name, final Runnable runnable) {
        new Thread(runnable, name).start();
    }

    private static void postStage(final Activity splash, final int stage, final String label) {
        // With a live activity, the dots are updated and shown on the UI thread. Finishing is
        // checked again there because the activity may finish before the runnable runs. Without an
        // activity, only the stage is recorded.
        if (splash != null && !splash.isFinishing()) {
            splash.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (splash.isFinishing()) return;
                    SplashLoadingDotsHelper.setRealStage(stage, TOTAL_STAGES, label);
                    SplashLoadingDotsHelper.show(splash);
                }
            });
        } else {
            SplashLoadingDotsHelper.setRealStage(stage, TOTAL_STAGES, label);
        }
    }

    private static void hydrateCache(Context context) {
        SplashCatalogHelper.hydrateFromCache(context);
    }

    private static void ensureVodRefreshOnce(Context context) {
        try {
            // The class is looked up by name on every call; a missing class, a missing method or
            // an exception from the call is swallowed, and the step is skipped.
            Class<?> helper = Class.forName("com.belbenix.unitvpro.SplashVodRefreshRunner");
            helper.getMethod("startIfNeeded", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static boolean needsCategoriesBootstrap(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LiveCategoriesBootstrapHelper");
            Object result = helper.getMethod("needsCategoriesBootstrap", Context.class).invoke(null, context);
            // Only a real Boolean true counts; null or any other result gives false.
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasRelaxedSessionCache(Context context) {
        try {
            return SplashCatalogHelper.hasRelaxedSessionCache(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasFreshBootstrapTimestamp(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            long ts = prefs.getLong("BOOTSTRAP_LAST_COMPLETE_MS", 0L);
            return CachePolicyHelper.isFresh(ts, 24L * 60L * 60L * 1000L);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokeEnsureCategoriesBlocking(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LiveCategoriesBootstrapHelper");
            helper.getMethod("ensureCategoriesBlocking", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static void invokeGamesCacheReadyBlocking(Context context, long timeoutMs) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.GamesTabHelper");
            helper.getMethod("ensureCacheReadyBlocking", Context.class, long.class)
                    .invoke(null, context, timeoutMs);
        } catch (Throwable ignored) {
            // The catch also receives exceptions thrown inside the reflective call, so a failing
            // ensure call falls back to the direct helper call, but only when no usable cache
            // exists.
            if (!GamesTabHelper.hasUsableCache(context)) {
                GamesTabHelper.ensureReadyBeforeMainOpen(context, timeoutMs);
            }
        }
    }

    private static void waitForGamesStage(Context context, long timeoutMs) {
        // A floor of 2 s applies; with the 8 s games cap it polls every 120 ms for up to 8 s.
        long deadline = System.currentTimeMillis() + Math.max(2000L, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            if (GamesTabHelper.hasUsableCache(context)) return;
            yieldMs(120L);
        }
    }

    private static boolean invokePanelHasCache(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper");
            Object result = helper.getMethod("hasCache", Context.class).invoke(null, context);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokePanelSyncForcedBlocking(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper");
            helper.getMethod("syncForcedBlocking", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static void invokePanelPrepareCachedOnly(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper");
            helper.getMethod("prepareCachedItemsOnly", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static void waitForNovidadesCache(Context context, long timeoutMs) {
        // A floor of 1.5 s applies; each 150 ms round retries the cached-only prepare before
        // checking again.
        long deadline = System.currentTimeMillis() + Math.max(1500L, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            if (invokePanelHasCache(context)) return;
            invokePanelPrepareCachedOnly(context);
            yieldMs(150L);
        }
    }

    private static void invokeSliderHydrate(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.PanelSliderSyncHelper");
            helper.getMethod("hydrateFromDisk", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static void invokeVodNetwork(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.HomeVodBootstrapHelper");
            helper.getMethod("ensureVodNetwork", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static boolean invokeBrowseCachesReady(Context context) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.BrowseSplashPrefetchHelper");
            Object result = helper.getMethod("hasAllBrowsePosterCaches", Context.class).invoke(null, context);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokeBrowsePrefetchBlocking(Context context, long timeoutMs) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.BrowseSplashPrefetchHelper");
            helper.getMethod("prefetchBlocking", Context.class, long.class).invoke(null, context, timeoutMs);
        } catch (Throwable ignored) { }
    }

    /**
     * Stage 4 is posted only when the caches are not ready and the movies catalog is still
     * missing, so the stage never moves back. The catalog wait and both prefetches
     * share one deadline: if the wait uses 5 s of 12 s, the prefetch gets about 7 s.
     */
    private static void waitForBrowseVisualReady(final Activity activity, Context context, long timeoutMs) {
        // If all poster caches are already present, it returns without posting stage 4 or waiting.
        if (invokeBrowseCachesReady(context)) return;
        long deadline = System.currentTimeMillis() + timeoutMs;
        if (!SplashCatalogHelper.hasMoviesCatalog()) {
            postStage(activity, 4, "Montando kids e explorar...");
        }
        while (System.currentTimeMillis() < deadline) {
            hydrateCache(context);
            if (SplashCatalogHelper.hasMoviesCatalog()
                    && SplashCatalogHelper.hasSeriesCatalog()) break;
            yieldMs(50L);
        }
        long remaining = deadline - System.currentTimeMillis();
        if (remaining > 0 && !invokeBrowseCachesReady(context)) {
            invokeBrowsePrefetchBlocking(context, remaining);
        }
        // A second prefetch uses whatever time is left. Example: if the first prefetch returns
        // after 3 s of the 7 s remaining and caches are still incomplete, the second gets about 4
        // s.
        if (invokeBrowseCachesReady(context)) return;
        remaining = deadline - System.currentTimeMillis();
        if (remaining > 0) {
            invokeBrowsePrefetchBlocking(context, remaining);
        }
    }

    private static void scheduleEpgBackground(Context context) {
        try {
            Class<?> worker = Class.forName("com.belbenix.unitvpro.XmltvSyncWorker");
            worker.getMethod("scheduleBackgroundSync", Context.class).invoke(null, context);
        } catch (Throwable ignored) { }
    }

    private static void prefetchLiveLogos(Context context) {
        try {
            Class<?> logos = Class.forName("com.belbenix.unitvpro.LiveChannelLogoHelper");
            // The first-logos prefetch is capped at 4 s.
            logos.getMethod("prefetchFirstLogosBlocking", Context.class, long.class)
                    .invoke(null, context, 4000L);
        } catch (Throwable ignored) { }
    }

    private static void yieldMs(long ms) {
        try {
            // On interrupt the flag is restored; the polling loops here do not check it and keep
            // going until their own deadlines.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
