/*
 * Runs a full content reload off the main thread in eight fixed stages: live catalog, games,
 * highlights, banners, movies, series, kids and explore, then EPG scheduling. Each stage posts a
 * progress label to the main thread, then either posts UI work there or calls helpers directly,
 * some by reflection. Between stages there are short sleeps, except the catalog stage, which polls
 * a field on the host until the sync ends, and the movie and series stages, which pass a 30 s
 * limit to a wait helper. When the worker ends, even by an exception, the overlay closes, tabs
 * unlock and a toast shows.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recarga total: baixa conteúdo de todos os menus então libera abas + mostra conteúdo atualizado.
 */
public final class ContentRefreshCoordinator {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Upper bound for waiting on the live catalog sync: two minutes.
     */
    private static final long IPTV_REFRESH_TIMEOUT_MS = 120_000L;

    /**
     * Denominator of the progress label; it must match the number of postStage calls in
     * runFullRefresh.
     */
    private static final int TOTAL_STAGES = 8;

    /**
     * Blocks a second reload while one runs; cleared in the worker's finally.
     */
    private static volatile boolean sRunning;

    private ContentRefreshCoordinator() {
    }

    public static void onReloadClick(final Activity host) {
        if (host == null || host.isFinishing() || sRunning) {
            return;
        }
        sRunning = true;
        ContentUpdateNotifier.setPendingUpdate(false);
        HomeBootstrapProgressHelper.begin(host);

        final Context app = host.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    runFullRefresh(host, app);
                } finally {
                    sRunning = false;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            HomeBootstrapProgressHelper.finish(host);
                            HomeBootstrapProgressHelper.unlockAllTabs(host);
                            Toast.makeText(host, "Conteudo atualizado", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, "content-refresh").start();
    }

    /**
     * Stages are issued strictly in this order on the worker thread. Posted UI work is not
     * awaited, so a later stage may start before an earlier stage's UI update has run.
     */
    private static void runFullRefresh(Activity host, Context app) {
        postStage(host, 1, "Atualizando canais...");
        invokeIptvRefresh(host, app);
        yieldMs(200);

        postStage(host, 2, "Atualizando jogos...");
        runOnMainGames(host);
        yieldMs(150);

        postStage(host, 3, "Atualizando novidades...");
        PanelHighlightsHelper.syncForcedBlocking(app);
        runOnMainNovidades(host);
        yieldMs(150);

        postStage(host, 4, "Atualizando banners...");
        invokeSliderForced(app);
        yieldMs(100);

        postStage(host, 5, "Atualizando filmes...");
        invokeVodRefresh(app);
        runOnMainMovies(host);
        HomeVodBootstrapHelper.waitForMoviesStage(app, host, 30_000L, false);

        postStage(host, 6, "Atualizando series...");
        runOnMainSeries(host);
        HomeVodBootstrapHelper.waitForSeriesStage(app, host, 30_000L, false);

        postStage(host, 7, "Atualizando kids e explorar...");
        runOnMainKidsExplore(host);
        yieldMs(100);

        postStage(host, 8, "Atualizando EPG...");
        scheduleEpg(app);

        MainTabWarmupHelper.invalidateWarmupFingerprint();
    }

    private static void postStage(final Activity host, final int step, final String message) {
        if (host == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                HomeBootstrapProgressHelper.setStage(host, step, TOTAL_STAGES, message);
            }
        });
    }

    /**
     * Calls the host's triggerFullCatalogRefresh on the main thread and ignores failures.
     * getDeclaredMethod finds only a method declared on the host's runtime class, not an inherited
     * one. The worker then waits for the sync, loads categories, and waits up to 10 s for them to
     * be applied to the UI.
     */
    private static void invokeIptvRefresh(final Activity host, Context app) {
        if (host == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = host.getClass().getDeclaredMethod("triggerFullCatalogRefresh");
                    m.setAccessible(true);
                    m.invoke(host);
                } catch (Throwable ignore) {
                    // ok
                }
            }
        });
        waitForCatalogRefreshComplete(host, IPTV_REFRESH_TIMEOUT_MS);
        LiveCategoriesBootstrapHelper.ensureCategoriesBlocking(app);
        runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                if (!host.isFinishing()) {
                    LiveCategoriesBootstrapHelper.applyCategoriesUi(host);
                }
            }
        }, 10_000L);
    }

    /** Espera o sync IPTV em background terminar, observando a flag catalogRefreshInProgress. */
    private static void waitForCatalogRefreshComplete(Activity host, long timeoutMs) {
        // The deadline is taken before the grace period and is at least 5 s: 120000 gives two
        // minutes, 1000 would give 5 s.
        long deadline = System.currentTimeMillis() + Math.max(5_000L, timeoutMs);
        yieldMs(50);
        boolean seenBusy = isCatalogRefreshInProgress(host);
        /* a flag pode levar um instante até subir */
        if (!seenBusy) {
            long graceEnd = System.currentTimeMillis() + 2_000L;
            while (System.currentTimeMillis() < graceEnd && !seenBusy) {
                yieldMs(50);
                seenBusy = isCatalogRefreshInProgress(host);
            }
        }
        // If the flag never rose, nothing more is waited for.
        if (!seenBusy) {
            return; /* já concluiu ou nunca iniciou */
        }
        while (System.currentTimeMillis() < deadline) {
            if (!isCatalogRefreshInProgress(host)) {
                return;
            }
            yieldMs(100);
        }
    }

    /**
     * Reads the host's field by reflection. Any failure, such as a host without that field, reads
     * as false and ends the wait after the grace period.
     */
    private static boolean isCatalogRefreshInProgress(Activity host) {
        if (host == null) {
            return false;
        }
        try {
            Field f = host.getClass().getDeclaredField("catalogRefreshInProgress");
            f.setAccessible(true);
            return f.getBoolean(host);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Posts work to the main thread and blocks until it finishes or the timeout (at least 100 ms)
     * passes; exceptions in the work are swallowed. After a timeout it returns while the work may
     * still run later. Called from the main thread, it would always wait the full timeout, because
     * the posted work cannot run until the wait ends.
     */
    private static void runOnMainAndWait(final Runnable work, long timeoutMs) {
        if (work == null) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (Throwable ignore) {
                    // ok
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(Math.max(100L, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This reflective static call and the next two skip their stage's work without error when the
     * class or method is absent.
     */
    private static void invokeSliderForced(Context app) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.PanelSliderSyncHelper");
            helper.getMethod("syncForced", Context.class).invoke(null, app);
        } catch (Throwable ignore) {
            // ok
        }
    }

    private static void invokeVodRefresh(Context app) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.SplashVodRefreshRunner");
            helper.getMethod("startIfNeeded", Context.class).invoke(null, app);
        } catch (Throwable ignore) {
            // ok
        }
    }

    private static void scheduleEpg(Context app) {
        try {
            Class<?> worker = Class.forName("com.belbenix.unitvpro.XmltvSyncWorker");
            worker.getMethod("scheduleBackgroundSync", Context.class).invoke(null, app);
        } catch (Throwable ignore) {
            // ok
        }
    }

    /**
     * Only a MainActivity host gets the games, movies, series and kids/explore work; other hosts
     * see only the progress labels for those stages.
     */
    private static void runOnMainGames(Activity host) {
        if (!(host instanceof MainActivity)) {
            return;
        }
        final MainActivity main = (MainActivity) host;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    GamesTabHelper.forceRefresh(main);
                } catch (Throwable ignore) {
                    // ok
                }
            }
        });
    }

    /**
     * Unlike the neighbouring stage helpers, this runs for any host type.
     */
    private static void runOnMainNovidades(Activity host) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PanelHighlightsHelper.prepareCachedItemsOnly(host);
                    PanelHighlightsHelper.applyCachedStrip(host);
                } catch (Throwable ignore) {
                    // ok
                }
            }
        });
    }

    private static void runOnMainMovies(Activity host) {
        if (!(host instanceof MainActivity)) {
            return;
        }
        final MainActivity main = (MainActivity) host;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainTabWarmupHelper.invalidateWarmupFingerprint();
                    MainTabWarmupHelper.ensureMoviesWarmup(main);
                } catch (Throwable ignore) {
                    // ok
                }
            }
        });
    }

    private static void runOnMainSeries(Activity host) {
        if (!(host instanceof MainActivity)) {
            return;
        }
        final MainActivity main = (MainActivity) host;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainTabWarmupHelper.ensureSeriesWarmup(main);
                } catch (Throwable ignore) {
                    // ok
                }
            }
        });
    }

    private static void runOnMainKidsExplore(Activity host) {
        if (!(host instanceof MainActivity)) {
            return;
        }
        final MainActivity main = (MainActivity) host;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainTabWarmupHelper.applyKidsGridContent(main);
                    MainTabWarmupHelper.applyExploreGridContent(main);
                } catch (Throwable ignore) {
                    // ok
                }
            }
        });
    }

    /**
     * Restores the interrupt flag; once it is set, every later sleep returns at once, so the
     * remaining pauses shrink to nothing.
     */
    private static void yieldMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }
}
