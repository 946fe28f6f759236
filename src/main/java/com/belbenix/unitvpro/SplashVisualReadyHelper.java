/*
 * Decides when the splash screen may hand over to the main screen, and loads cached state before
 * that screen opens. Each readiness check first calls SplashCatalogHelper.hydrateFromCache and
 * then reads its catalog flags. waitForMainLaunchReadyBlocking polls canOpenMainNow until a
 * deadline. prepareBeforeMainOpen runs the panel, slider, poster-cache and warmup steps, in that
 * order, on top of the loaded catalog. The panel, slider and prefetch helpers are reached by
 * reflection, and every Throwable is swallowed: a missing class, a missing method or a non-Boolean
 * result makes a check return false or a step do nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Entrada na [MainMovies]: catálogo no cache → fullscreen na hora.
 * Com cache total em disco, espera curta (≤8s) para hero/thumbs; senão até 30s.
 */
public final class SplashVisualReadyHelper {

    /**
     * Three tiers for the splash wait, chosen by mainLaunchWaitCapMs: 1500 ms for a fast reopen,
     * 8000 ms when the full launch cache is on disk, and this 30000 ms cap otherwise.
     */
    public static final long MAIN_LAUNCH_WAIT_CAP_MS = 30000L;
    private static final long MAIN_LAUNCH_WAIT_FAST_MS = 1500L;
    private static final long MAIN_LAUNCH_WAIT_WARM_MS = 8000L;

    /**
     * Time budget for the browse poster prefetch, used both by the background thread and by the
     * blocking path.
     */
    private static final long BROWSE_PREFETCH_CAP_MS = 12000L;

    private SplashVisualReadyHelper() {
    }

    /** Teto de espera do splash conforme o estado do cache. */
    public static long mainLaunchWaitCapMs(Context context) {
        // The fast-reopen check comes first, so it wins over the disk-cache tier. A null context
        // falls through to the 30000 ms cap.
        if (context != null && SplashCatalogHelper.isFastReopenReady(context)) {
            return MAIN_LAUNCH_WAIT_FAST_MS;
        }
        if (context != null && SplashCatalogHelper.hasFullLaunchDiskCache(context)) {
            return MAIN_LAUNCH_WAIT_WARM_MS;
        }
        return MAIN_LAUNCH_WAIT_CAP_MS;
    }

    /**
     * Apenas catálogo hidratado (filmes + séries).
     */
    public static boolean isIptvCatalogReady(Context context) {
        if (context == null) {
            return false;
        }
        Context app = context.getApplicationContext();
        // Loads the disk cache before the flags are read, so the flags reflect what is already
        // stored and not only what is in memory.
        SplashCatalogHelper.hydrateFromCache(app);
        if (!SplashCatalogHelper.isMainOpenReady(app)) {
            return false;
        }
        // Both catalogs must be present; a cache holding only movies or only series is not ready.
        return SplashCatalogHelper.hasMoviesCatalog() && SplashCatalogHelper.hasSeriesCatalog();
    }

    /**
     * Abre a MainMovies na hora se já houver catálogo no disco.
     */
    public static boolean canOpenMainNow(Context context) {
        if (context == null) {
            return false;
        }
        Context app = context.getApplicationContext();
        SplashCatalogHelper.hydrateFromCache(app);
        // Any one of these conditions is enough to open at once. The final check needs both
        // catalogs as well as the main-open flag.
        if (SplashCatalogHelper.isFastReopenReady(app)) {
            return true;
        }
        if (SplashCatalogHelper.isMainOpenReady(app)) {
            return true;
        }
        return isIptvCatalogReady(context);
    }

    /**
     * Catálogo + thumbs de destaque em cache.
     */
    public static boolean isMainLaunchReady(Context context) {
        if (context == null) {
            return false;
        }
        Context app = context.getApplicationContext();
        SplashCatalogHelper.hydrateFromCache(app);
        if (!SplashCatalogHelper.isMainOpenReady(app)) {
            return false;
        }
        if (!SplashCatalogHelper.hasMoviesCatalog() || !SplashCatalogHelper.hasSeriesCatalog()) {
            return false;
        }
        // Beyond the catalog, this also needs the panel highlight cache and every browse poster
        // cache.
        return hasPanelVisualCache(app) && hasBrowseVisualCache(app);
    }

    /**
     * Both of these methods only delegate, so they always agree with isMainLaunchReady.
     */
    public static boolean isVisualEnrichmentReady(Context context) {
        return isMainLaunchReady(context);
    }

    public static boolean isVisualHomeReady(Context context) {
        return isMainLaunchReady(context);
    }

    /**
     * Bloqueia o splash até catálogo no cache (ou timeout) — não abre a tela com layout vazio.
     */
    public static void waitForMainLaunchReadyBlocking(
            Activity activity, Context context, long maxWaitMs) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Returns before the status label is posted, so a warm start never shows "Carregando
        // canais...".
        if (canOpenMainNow(app)) {
            return;
        }
        // The wait is never shorter than 5000 ms. For example, maxWaitMs 1500 gives a 5000 ms
        // wait, and 30000 gives 30000. On timeout the method simply returns, so callers cannot
        // tell a timeout from success.
        long deadline = System.currentTimeMillis() + Math.max(5000L, maxWaitMs);
        postLaunchStage(activity, "Carregando canais...");
        while (System.currentTimeMillis() < deadline) {
            SplashCatalogHelper.hydrateFromCache(app);
            if (canOpenMainNow(app)) {
                return;
            }
            try {
                // Polls every 200 ms. An interrupt restores the thread's flag and ends the wait
                // early.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Prepara painéis, slider e warmup a partir do cache (não baixa catálogo).
     */
    public static void prepareBeforeMainOpen(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Hydrates first, so the panel, slider and prefetch steps below work from the loaded
        // catalog.
        SplashCatalogHelper.hydrateFromCache(app);
        invokePanelPrepareCachedOnly(app);
        invokeSliderHydrate(app);
        // When called on the main thread, this only starts a background prefetch and returns
        // without waiting for it.
        ensureBrowsePosterCache(app);
        // Each warmup call is wrapped on its own, so a failure in the first one still lets the
        // second run.
        try {
            MainTabWarmupHelper.warmupAfterIptvSync(app);
        } catch (Throwable ignored) {
        }
        try {
            MainTabWarmupHelper.onSplashBootstrapComplete(app);
        } catch (Throwable ignored) {
        }
        // The data-loaded flag is set only when a usable catalog exists. The legacy marker on the
        // next line runs in every case.
        if (SplashCatalogHelper.hasUsableCatalog()) {
            DataHolder.INSTANCE.setDataLoaded(true);
        }
        LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(app);
    }

    private static boolean hasPanelVisualCache(Context context) {
        // When the panel helper reports no cache, this falls back to counts kept in XTREAM_PREFS.
        // All three counts must be positive, and a missing key reads as 0.
        if (invokePanelHasCache(context)) {
            return true;
        }
        SharedPreferences p = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        return p.getInt("PANEL_HIGHLIGHT_COUNT", 0) > 0
                && p.getInt("PANEL_MOVIE_BANNER_COUNT", 0) > 0
                && p.getInt("PANEL_SERIES_BANNER_COUNT", 0) > 0;
    }

    private static boolean hasBrowseVisualCache(Context context) {
        try {
            Class<?> prefetch = Class.forName("com.belbenix.unitvpro.BrowseSplashPrefetchHelper");
            Object ok = prefetch.getMethod("hasAllBrowsePosterCaches", Context.class)
                    .invoke(null, context);
            // Only a true Boolean counts. A null or any other result counts as not cached.
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Garante thumbs em disco para filmes + séries; na thread principal roda em segundo plano.
     */
    private static void ensureBrowsePosterCache(Context context) {
        try {
            Class<?> prefetch = Class.forName("com.belbenix.unitvpro.BrowseSplashPrefetchHelper");
            Object cached = prefetch.getMethod("hasAllBrowsePosterCaches", Context.class)
                    .invoke(null, context);
            // When every poster cache is already present, nothing is fetched.
            if (cached instanceof Boolean && (Boolean) cached) {
                return;
            }
            SplashCatalogHelper.hydrateFromCache(context);
            // On the main looper the prefetch goes to a thread so the UI is not blocked. On any
            // other thread it blocks for up to 12000 ms.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                startBrowsePrefetchBackground(context, prefetch);
            } else {
                ensureBrowsePosterCacheBlocking(context, BROWSE_PREFETCH_CAP_MS);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Splash: espera o catálogo e busca thumbs até {@code timeoutMs}, com uma segunda tentativa se sobrar tempo.
     */
    private static void ensureBrowsePosterCacheBlocking(Context context, long timeoutMs) {
        if (context == null || timeoutMs <= 0) {
            return;
        }
        try {
            Class<?> prefetch = Class.forName("com.belbenix.unitvpro.BrowseSplashPrefetchHelper");
            Object ok = prefetch.getMethod("hasAllBrowsePosterCaches", Context.class)
                    .invoke(null, context);
            if (ok instanceof Boolean && (Boolean) ok) {
                return;
            }
            // The deadline is at least 1500 ms from now, however small a positive timeoutMs is.
            long deadline = System.currentTimeMillis() + Math.max(1500L, timeoutMs);
            // Waits in 80 ms steps until both catalogs load, since the prefetch needs them. When
            // time runs out, the loop ends without a prefetch.
            while (System.currentTimeMillis() < deadline) {
                SplashCatalogHelper.hydrateFromCache(context);
                if (SplashCatalogHelper.hasMoviesCatalog() && SplashCatalogHelper.hasSeriesCatalog()) {
                    break;
                }
                yieldMs(80L);
            }
            // The first prefetch gets whatever time is left. For example, with 12000 ms and
            // catalogs ready after 2000 ms, the prefetch is given about 10000 ms.
            long remaining = deadline - System.currentTimeMillis();
            if (remaining > 0) {
                prefetch.getMethod("prefetchBlocking", Context.class, long.class)
                        .invoke(null, context, remaining);
            }
            remaining = deadline - System.currentTimeMillis();
            // A second attempt runs only if time remains and the caches are still incomplete,
            // again limited to the time left.
            if (remaining > 0) {
                Object second = prefetch.getMethod("hasAllBrowsePosterCaches", Context.class)
                        .invoke(null, context);
                if (second instanceof Boolean && (Boolean) second) {
                    return;
                }
                prefetch.getMethod("prefetchBlocking", Context.class, long.class)
                        .invoke(null, context, remaining);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void kickVodNetwork(Context context) {
        try {
            Class<?> boot = Class.forName("com.belbenix.unitvpro.HomeVodBootstrapHelper");
            // Reflection failures are ignored, so this call does nothing when the helper is
            // absent.
            boot.getMethod("ensureVodNetwork", Context.class).invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

    private static void kickVodRefresh(Context context) {
        try {
            Class<?> runner = Class.forName("com.belbenix.unitvpro.SplashVodRefreshRunner");
            runner.getMethod("startIfNeeded", Context.class).invoke(null, context);
        } catch (Throwable ignored) {
        }
        // Runs even if starting the refresh runner failed.
        kickVodNetwork(context);
    }

    private static void invokePanelSyncIfNeeded(Context context) {
        // With a panel cache, this only prepares items from it. Otherwise it forces a blocking
        // sync and then prepares, and a failed sync skips the prepare step.
        if (invokePanelHasCache(context)) {
            invokePanelPrepareCachedOnly(context);
            return;
        }
        try {
            Class<?> panel = Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper");
            Method sync = panel.getMethod("syncForcedBlocking", Context.class);
            sync.invoke(null, context);
            Method prepare = panel.getMethod("prepareCachedItemsOnly", Context.class);
            prepare.invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

    private static void postLaunchStage(final Activity activity, final String label) {
        // With no live activity, only the stage state is updated and no status text is shown.
        if (activity == null || activity.isFinishing()) {
            SplashLoadingDotsHelper.setRealStage(4, 5, label);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted task, because the activity may finish before the
                // task runs.
                if (!activity.isFinishing()) {
                    SplashLoadingDotsHelper.setRealStage(4, 5, label);
                    SplashLoadingDotsHelper.showStatus(activity, label);
                }
            }
        });
    }

    /**
     * Unlike the 200 ms wait above, an interrupt here restores the flag but returns normally, so
     * the calling loop keeps running until its deadline.
     */
    private static void yieldMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void startBrowsePrefetchBackground(final Context app, final Class<?> prefetchCl) {
        // A fire-and-forget thread: no handle is kept and nothing waits for it, so the main screen
        // can open before the posters arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prefetchCl.getMethod("prefetchBlocking", Context.class, long.class)
                            .invoke(null, app, BROWSE_PREFETCH_CAP_MS);
                } catch (Throwable ignored) {
                }
            }
        }, "splash-browse-prefetch").start();
    }

    private static boolean invokePanelHasCache(Context context) {
        try {
            Class<?> panel = Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper");
            Method has = panel.getMethod("hasCache", Context.class);
            Object ok = has.invoke(null, context);
            // A null or non-Boolean result counts as no cache.
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokePanelPrepareCachedOnly(Context context) {
        try {
            Class<?> panel = Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper");
            panel.getMethod("prepareCachedItemsOnly", Context.class).invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeSliderHydrate(Context context) {
        try {
            Class<?> slider = Class.forName("com.belbenix.unitvpro.PanelSliderSyncHelper");
            slider.getMethod("hydrateFromDisk", Context.class).invoke(null, context);
        } catch (Throwable ignored) {
        }
    }
}
