/*
 * Runs a full IPTV sync on a background thread during the splash. It loads live categories and
 * then live streams through the app repository, waiting for each callback with a latch, saves the
 * live streams to disk, then polls until both the movies and series catalogs load. Progress is
 * reported out of 7 on the UI thread. A static flag turns away a second start while a sync is
 * running, and any failure or timeout hands off to the catalog waiter.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sync IPTV completo na splash: categorias e streams Live pelo repositório,
 * depois espera o catálogo de filmes e séries antes de abrir a Home.
 */
public final class SplashLiveFirstSyncHelper {

    /**
     * Cleared in a finally block, so a sync that fails or times out still allows a later start.
     */
    private static volatile boolean running;
    /**
     * Upper bound for the VOD catalog polling loop, 90 s.
     */
    private static final long VOD_WAIT_MS = 90000L;

    private SplashLiveFirstSyncHelper() {}

    public static void start(final Activity splash, String dns, String user, String pass) {
        if (splash == null || splash.isFinishing()) return;
        // A second call while a sync is running returns silently, without showing a status.
        if (running) return;
        running = true;
        final String safeDns = safe(dns);
        final String safeUser = safe(user);
        final String safePass = safe(pass);
        splash.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splash.isFinishing()) return;
                SplashLoadingDotsHelper.showStatus(splash, "Conectando...");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runFullIptvSync(splash, safeDns, safeUser, safePass);
                } finally {
                    running = false;
                }
            }
        }, "splash-full-iptv").start();
    }

    private static void runFullIptvSync(Activity splash, String dns, String user, String pass) {
        Context app = splash.getApplicationContext();
        SplashCatalogHelper.hydrateFromCache(app);

        // Fast path: reports 7 of 7 and opens without touching the repository.
        if (SplashVisualReadyHelper.isIptvCatalogReady(app)
                && SplashCatalogHelper.isMainOpenReady(app)) {
            reportProgress(splash, 7, 7);
            postOpenWhenReady(splash);
            return;
        }

        try {
            Object repository = getRepository();
            // Progress runs 0 before categories, 1 after them, 2 after streams, 3 to 6 during the
            // VOD wait, and 7 at the end.
            reportProgress(splash, 0, 7);
            // Categories get 35 s and streams 45 s; a timeout throws and is handled by the catch
            // below.
            awaitCallback(repository, "loadLiveCategories", dns, user, pass, 35);
            reportProgress(splash, 1, 7);
            awaitCallback(repository, "loadLiveStreams", dns, user, pass, 45);
            saveLiveDisk(app, dns, user, pass);

            reportProgress(splash, 2, 7);
            waitForVodCatalog(app, splash);

            reportProgress(splash, 7, 7);
            postOpenWhenReady(splash);
        } catch (Throwable ignored) {
            final Activity splashRef = splash;
            splash.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (splashRef.isFinishing()) return;
                    SplashCatalogReadyWaiter.waitForIptvCatalogThenOpen(splashRef);
                }
            });
        }
    }

    private static void waitForVodCatalog(Context app, Activity splash) {
        if (SplashCatalogHelper.hasMoviesCatalog()
                && SplashCatalogHelper.hasSeriesCatalog()) {
            reportProgress(splash, 6, 7);
            return;
        }
        triggerVodRefresh(app);
        long deadline = System.currentTimeMillis() + VOD_WAIT_MS;
        // Starts at 2 to match the last report. Each 250 ms round adds one until 6, so 6 is shown
        // after four rounds, about 1 s, even if the catalogs have not loaded yet.
        int shown = 2;
        while (System.currentTimeMillis() < deadline) {
            SplashCatalogHelper.hydrateFromCache(app);
            if (SplashCatalogHelper.hasMoviesCatalog()
                    && SplashCatalogHelper.hasSeriesCatalog()) {
                reportProgress(splash, 6, 7);
                return;
            }
            if (shown < 6) {
                shown++;
                reportProgress(splash, shown, 7);
            }
            triggerVodRefresh(app);
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt the wait stops early, and the caller still reports 7 of 7 and tries
                // to open.
                break;
            }
        }
    }

    private static void triggerVodRefresh(Context app) {
        try {
            Class<?> runner = Class.forName("com.belbenix.unitvpro.SplashVodRefreshRunner");
            runner.getMethod("startIfNeeded", Context.class).invoke(null, app);
        } catch (Throwable ignored) { }
    }

    private static void postOpenWhenReady(final Activity splash) {
        splash.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splash.isFinishing()) return;
                Context app = splash.getApplicationContext();
                SplashCatalogHelper.hydrateFromCache(app);
                // When the catalog is ready, it sends the same 7 of 7 report as a normal
                // completion; otherwise it defers to SplashCatalogReadyWaiter.
                if (SplashVisualReadyHelper.isIptvCatalogReady(app)) {
                    SplashPostPreload.onSyncProgress(splash, 7, 7);
                    return;
                }
                SplashCatalogReadyWaiter.waitForIptvCatalogThenOpen(splash);
            }
        });
    }

    private static void saveLiveDisk(Context app, String dns, String user, String pass) {
        try {
            Class<?> cache = Class.forName("com.belbenix.unitvpro.LiveStreamsDiskCache");
            cache.getMethod("saveFromDataHolder", Context.class, String.class, String.class, String.class)
                    .invoke(null, app, dns, user, pass);
        } catch (Throwable ignored) { }
    }

    private static void reportProgress(final Activity splash, final int current, final int total) {
        splash.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splash.isFinishing()) return;
                SplashPostPreload.onSyncProgress(splash, current, total);
            }
        });
    }

    private static void awaitCallback(Object repository, String method, String dns, String user,
                                      String pass, long seconds) throws Exception {
        // A single count: the first callback invocation releases the wait whatever its argument,
        // so a failed load also counts as done.
        final CountDownLatch latch = new CountDownLatch(1);
        Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
        // The proxy implements Kotlin's Function1 and returns Unit.INSTANCE, the value a
        // Unit-returning lambda gives back; null is returned if that lookup fails.
        Object callback = Proxy.newProxyInstance(
                fn1.getClassLoader(),
                new Class<?>[]{fn1},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        latch.countDown();
                        try {
                            return Class.forName("kotlin.Unit").getField("INSTANCE").get(null);
                        } catch (Throwable ignored) {
                            return null;
                        }
                    }
                });
        // The repository method must match exactly three Strings followed by a Function1, or
        // getMethod throws.
        repository.getClass()
                .getMethod(method, String.class, String.class, String.class, fn1)
                .invoke(repository, dns, user, pass, callback);
        // A timeout is turned into an IllegalStateException, which runFullIptvSync catches.
        if (!latch.await(seconds, TimeUnit.SECONDS)) {
            throw new IllegalStateException("timeout " + method);
        }
    }

    private static Object getRepository() throws Exception {
        // The repository is reached through the Kotlin companion's getInstance; any missing member
        // or null along the way throws to the caller's catch.
        Class<?> appClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
        Object companion = appClass.getField("Companion").get(null);
        Object app = companion.getClass().getMethod("getInstance").invoke(companion);
        return app.getClass().getMethod("getRepository").invoke(app);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
