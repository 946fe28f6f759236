/*
 * Waits on background threads until the app's catalog state is ready, or until a deadline passes,
 * and then opens the Home screen from a splash or login activity. Each wait reloads the catalog
 * from cache, runs a readiness check, sleeps, and then posts the open step to the UI thread, where
 * `isFinishing` is checked again. The waits chain into fallbacks: the 15 s live-minimal wait falls
 * back to the 60 s main-open wait, and that one falls back to the full live wait. The full live
 * wait can come back to the main-open wait if the catalog is still not ready. Two volatile flags
 * make a call return at once while a wait of the same kind is running.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

/**
 * Espera o catálogo IPTV (disco/DataHolder) antes de abrir a Home a partir da Splash ou do Login.
 */
public final class SplashCatalogReadyWaiter {

    /**
     * Bounds the retry loop in `pollUntilCatalogReady`: 60 rounds × 250 ms is about 15 s of
     * polling, not counting time spent in hydration or blocking calls.
     */
    private static final int MAX_ATTEMPTS = 60;
    private static final long POLL_MS = 250L;
    /** Tempo máximo para a Home abrir só com LIVE (TV não fica infinitamente na splash). */
    private static final long LIVE_MINIMAL_WAIT_MS = 15000L;
    /**
     * Shared by the live-minimal and main-open loops; 15000 / 200 gives up to about 75 checks for
     * the live-minimal wait.
     */
    private static final long LIVE_MINIMAL_POLL_MS = 200L;

    /**
     * Guards `waitForLiveThenOpen`. It is set before the thread starts and cleared in `finally`
     * once polling ends, so a call made meanwhile returns without ever running its `onReady`.
     */
    private static volatile boolean waitStarted;
    /**
     * One flag for both IPTV waits, so a login-side call made while the splash-side wait runs
     * returns without opening anything.
     */
    private static volatile boolean iptvWaitStarted;
    /** Catálogo IPTV (cache + sync) — até 90s. */
    private static final long IPTV_CATALOG_WAIT_MS = 90000L;

    private SplashCatalogReadyWaiter() {}

    /**
     * Libera a Home assim que o catálogo IPTV (cache ou sync) estiver pronto, ou ao fim do tempo máximo.
     */
    public static void waitForIptvCatalogThenOpen(final Activity splash) {
        // A call made while an IPTV wait is running simply returns and leaves opening Home to the
        // running wait.
        if (splash == null || splash.isFinishing() || iptvWaitStarted) {
            return;
        }
        final Context app = splash.getApplicationContext();
        // Hydrating before the check lets a catalog already on disk open Home straight away, with
        // no thread and without touching the flag.
        SplashCatalogHelper.hydrateFromCache(app);
        if (SplashVisualReadyHelper.isIptvCatalogReady(app)) {
            splash.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (splash.isFinishing()) {
                        return;
                    }
                    SplashPostPreload.openMainWhenCatalogReady(splash);
                }
            });
            return;
        }
        // Set on the calling thread before the worker starts, so a second call arriving right
        // after sees it.
        iptvWaitStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is reset in `finally`, and the open is posted afterwards whether
                // polling ended on ready, deadline or interrupt, so a timeout still opens Home.
                try {
                    pollUntilIptvReady(app);
                } finally {
                    iptvWaitStarted = false;
                }
                splash.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (splash.isFinishing()) {
                            return;
                        }
                        SplashPostPreload.openMainWhenCatalogReady(splash);
                    }
                });
            }
        }, "splash-iptv-catalog-wait").start();
    }

    /**
     * Same flow as the splash variant, including the shared flag, but Home is opened through
     * `LoginPostPreload.openMainNow`.
     */
    public static void waitForIptvCatalogThenOpenFromLogin(final LoginActivity login) {
        if (login == null || login.isFinishing() || iptvWaitStarted) {
            return;
        }
        final Context app = login.getApplicationContext();
        SplashCatalogHelper.hydrateFromCache(app);
        if (SplashVisualReadyHelper.isIptvCatalogReady(app)) {
            login.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (login.isFinishing()) {
                        return;
                    }
                    LoginPostPreload.openMainNow(login);
                }
            });
            return;
        }
        iptvWaitStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pollUntilIptvReady(app);
                } finally {
                    iptvWaitStarted = false;
                }
                login.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (login.isFinishing()) {
                            return;
                        }
                        LoginPostPreload.openMainNow(login);
                    }
                });
            }
        }, "login-iptv-catalog-wait").start();
    }

    /**
     * Each round hydrates, checks readiness, nudges the VOD refresh and sleeps 250 ms; 90000 / 250
     * allows up to 360 rounds. It returns on ready, deadline or interrupt, and the caller cannot
     * tell which.
     */
    private static void pollUntilIptvReady(Context context) {
        long deadline = System.currentTimeMillis() + IPTV_CATALOG_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            SplashCatalogHelper.hydrateFromCache(context);
            if (SplashVisualReadyHelper.isIptvCatalogReady(context)) {
                return;
            }
            try {
                // Resolved by reflection on every round; any failure, including a missing class or
                // method, is swallowed so polling goes on.
                Class.forName("com.belbenix.unitvpro.SplashVodRefreshRunner")
                        .getMethod("startIfNeeded", Context.class)
                        .invoke(null, context);
            } catch (Throwable ignored) {
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt status and stops early; the caller then posts the open as
                // if the wait had timed out.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Libera a Home assim que houver catálogo usável; senão cai na espera por catálogo mínimo. */
    public static void waitForLiveMinimalThenOpenMain(final Activity splash) {
        // No guard flag here, so every call starts its own polling thread.
        if (splash == null || splash.isFinishing()) {
            return;
        }
        final Context app = splash.getApplicationContext();
        final LiveMinimalWorker outer = new LiveMinimalWorker(splash);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + LIVE_MINIMAL_WAIT_MS;
                while (System.currentTimeMillis() < deadline) {
                    SplashCatalogHelper.hydrateFromCache(app);
                    // Takes no context and reads the shared state that the `hydrateFromCache` call
                    // just before it fills in.
                    if (SplashCatalogHelper.hasUsableCatalog()) {
                        // Called before posting the open; its return value is not used here.
                        SplashCatalogHelper.countLiveStreams();
                        splash.runOnUiThread(new LiveMinimalWorker.OpenMainRunnable(outer));
                        return;
                    }
                    try {
                        Thread.sleep(LIVE_MINIMAL_POLL_MS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        // An interrupt breaks out to the main-open fallback rather than abandoning
                        // the splash.
                        break;
                    }
                }
                // Runs on this worker thread; the fallback either posts to the UI thread itself or
                // starts its own polling thread.
                waitUntilMainOpenReadyThenOpenMain(splash);
            }
        }, "splash-live-minimal").start();
    }

    /**
     * Libera a Home com catálogo mínimo usável.
     * Fallback se o LIVE mínimo não completou no tempo.
     */
    public static void waitUntilMainOpenReadyThenOpenMain(final Activity splash) {
        if (splash == null || splash.isFinishing()) {
            return;
        }
        final Context app = splash.getApplicationContext();
        // Fast path: when main-open readiness already holds, Home is posted at once without a
        // thread.
        if (SplashCatalogHelper.isMainOpenReady(app)) {
            splash.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (splash.isFinishing()) {
                        return;
                    }
                    SplashPostPreload.openMainWhenCatalogReady(splash);
                }
            });
            return;
        }
        final MainOpenWorker outer = new MainOpenWorker(splash);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fixed 60 s deadline polled every 200 ms, which is about 300 checks before the
                // last-resort live wait.
                long deadline = System.currentTimeMillis() + 60000L;
                while (System.currentTimeMillis() < deadline) {
                    SplashCatalogHelper.hydrateFromCache(app);
                    if (SplashCatalogHelper.isMainOpenReady(app)) {
                        SplashCatalogHelper.countLiveStreams();
                        splash.runOnUiThread(new MainOpenWorker.OpenMainRunnable(outer));
                        return;
                    }
                    try {
                        Thread.sleep(LIVE_MINIMAL_POLL_MS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Fallback: espera completa até LIVE no sync (último recurso)
                splash.runOnUiThread(new MainOpenWorker.WaitForLiveRunnable(outer));
            }
        }, "splash-main-open-wait").start();
    }

    /**
     * `onReady` runs on the UI thread after the full poll. If main-open readiness still fails, it
     * goes back to `waitUntilMainOpenReadyThenOpenMain`, which can end here again. The cycle
     * repeats until the catalog is ready or the splash finishes.
     */
    public static void waitForLiveThenOpenMain(final Activity splash) {
        waitForLiveThenOpen(splash, new Runnable() {
            @Override
            public void run() {
                if (splash == null || splash.isFinishing()) {
                    // With the splash gone, nothing opens Home, so the open state is reset.
                    SplashPostPreload.resetOpenState();
                    return;
                }
                Context ctx = splash.getApplicationContext();
                // Re-checked because `waitForLiveThenOpen` posts `onReady` even when polling timed
                // out.
                if (!SplashCatalogHelper.isMainOpenReady(ctx)) {
                    waitUntilMainOpenReadyThenOpenMain(splash);
                    return;
                }
                // Warmup, warmup marking and setting `dataLoaded` all happen before the games step
                // that actually opens Home.
                MainTabWarmupHelper.warmupAfterIptvSync(ctx);
                LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(splash);
                DataHolder.INSTANCE.setDataLoaded(true);
                ensureGamesThenOpenSplash(splash);
            }
        });
    }

    /** Mesma espera, mas a Home é aberta a partir da LoginActivity. */
    public static void waitForLiveThenOpenFromLogin(final Activity splash, final LoginActivity loginActivity) {
        // When the splash is gone, Home is opened from the login activity directly instead of only
        // resetting state.
        waitForLiveThenOpen(splash, new Runnable() {
            @Override
            public void run() {
                if (splash == null || splash.isFinishing()) {
                    SplashPostPreload.resetOpenState();
                    if (loginActivity != null) {
                        LoginPostPreload.openMainNow(loginActivity);
                    }
                    return;
                }
                Context ctx = splash.getApplicationContext();
                if (!SplashCatalogHelper.isMainOpenReady(ctx)) {
                    waitUntilMainOpenReadyThenOpenMain(splash);
                    return;
                }
                MainTabWarmupHelper.warmupAfterIptvSync(ctx);
                LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(splash);
                DataHolder.INSTANCE.setDataLoaded(true);
                ensureGamesThenOpenFromLogin(splash, loginActivity);
            }
        });
    }

    /**
     * Returns silently on a null or finishing splash, a null `onReady`, or a live wait already
     * running. `onReady` is posted whether or not the catalog became ready, because the poll's
     * result is dropped.
     */
    private static void waitForLiveThenOpen(final Activity splash, final Runnable onReady) {
        if (splash == null || splash.isFinishing() || onReady == null || waitStarted) {
            return;
        }
        waitStarted = true;
        final Context app = splash.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pollUntilCatalogReady(app);
                } finally {
                    waitStarted = false;
                }
                splash.runOnUiThread(onReady);
            }
        }, "splash-live-wait").start();
    }

    /**
     * Three stages. First, a fast path for a cached reopen or main-open readiness. Second, a
     * blocking bootstrap of up to 15 s and a blocking warmup of 12 s, followed by one check.
     * Third, up to 60 rounds of 250 ms polling.
     */
    private static boolean pollUntilCatalogReady(Context context) {
        SplashCatalogHelper.hydrateFromCache(context);
        if (SplashPostPreload.isCachedReopen() || SplashCatalogHelper.isMainOpenReady(context)) {
            LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(context);
            runSplashWarmupBackground(context);
            return true;
        }
        LegacySplashBootstrapHelper.ensureBlockingDuringSplash(context, 15000L);
        // `Math.min(12000, 15000)` is 12000 ms, so the blocking warmup gets 12 s.
        runSplashWarmupBlocking(context, Math.min(12000L, 15000L));
        if (SplashCatalogHelper.isSplashCatalogReady()) {
            LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(context);
            return true;
        }
        SplashVodRefreshRunner.startIfNeeded(context);
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            // Re-hydrates on rounds 4, 8, …, 56, roughly once per second; round 0 is skipped
            // because hydration has just happened.
            if (i > 0 && i % 4 == 0) {
                SplashCatalogHelper.hydrateFromCache(context);
            }
            if (SplashCatalogHelper.isSplashCatalogReady()) {
                LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(context);
                return true;
            }
            // The VOD refresh is retried at rounds 8 and 40, about 2 s and 10 s into polling.
            if (i == 8 || i == 40) {
                SplashVodRefreshRunner.startIfNeeded(context);
            }
            if (i == 4 || i == 20) {
                // Remaining time out of the 15 s budget. At i=4 it is 15000 − 1000 = 14000 ms; at
                // i=20 it is 15000 − 5000 = 10000 ms. It never drops below 500 ms.
                long remaining = Math.max(500L, 15000L - (i * POLL_MS));
                LegacySplashBootstrapHelper.ensureBlockingDuringSplash(context, remaining);
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Marked even on timeout; the returned full-bootstrap flag is ignored by
        // `waitForLiveThenOpen`.
        LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(context);
        return SplashCatalogHelper.isFullBootstrapReady(context);
    }

    private static void runSplashWarmupBlocking(Context context, long timeoutMs) {
        if (context == null || timeoutMs <= 0L) {
            return;
        }
        // Already ready: only the non-blocking early sync is started, and nothing waits.
        if (SplashCatalogHelper.isMainOpenReady(context)) {
            runSplashWarmupBackground(context);
            return;
        }
        // Any failure here, whether a missing class or method or an exception from the sync
        // itself, falls back to the tab warmup.
        try {
            Class.forName("com.belbenix.unitvpro.PanelBootstrapSync")
                    .getMethod("startAndAwait", Context.class, long.class)
                    .invoke(null, context.getApplicationContext(), timeoutMs);
        } catch (Throwable ignored) {
            // Sem sync bloqueante: aquece as abas durante o sync
            try {
                Class.forName("com.belbenix.unitvpro.MainTabWarmupHelper")
                        .getMethod("warmupDuringSync", Context.class)
                        .invoke(null, context.getApplicationContext());
            } catch (Throwable ignoredFallback) {
            }
        }
    }

    private static void ensureGamesThenOpenSplash(Activity splash) {
        if (splash == null || splash.isFinishing()) {
            return;
        }
        // The wait for games readiness and the actual open are left to `SplashPostPreload`.
        SplashPostPreload.openMainWhenGamesReady(splash);
    }

    /**
     * Opens from login directly if the splash is gone or the games cache is usable. Otherwise a
     * worker waits up to `gamesWaitTimeoutMs`, and Home is opened afterwards even if that wait
     * failed.
     */
    private static void ensureGamesThenOpenFromLogin(final Activity splash, final LoginActivity loginActivity) {
        if (splash == null || splash.isFinishing()) {
            if (loginActivity != null) {
                LoginPostPreload.openMainFromSplashHost(loginActivity);
            }
            return;
        }
        final Context ctx = splash.getApplicationContext();
        if (GamesTabHelper.hasUsableCache(ctx)) {
            LoginPostPreload.openMainFromSplashHost(loginActivity);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GamesTabHelper.ensureReadyBeforeMainOpen(ctx,
                            SplashPostPreload.gamesWaitTimeoutMs(ctx));
                } catch (Throwable ignored) {
                }
                // Posted to the splash's UI thread without an `isFinishing` check; only the login
                // activity is null-checked.
                splash.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loginActivity != null) {
                            LoginPostPreload.openMainFromSplashHost(loginActivity);
                        }
                    }
                });
            }
        }, "splash-login-games-ready").start();
    }

    private static void runSplashWarmupBackground(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Prefers `startEarlyOnly` and falls back to `startEarly` only when the first method
            // does not exist; every other failure is swallowed.
            Class<?> cls = Class.forName("com.belbenix.unitvpro.PanelBootstrapSync");
            try {
                cls.getMethod("startEarlyOnly", Context.class).invoke(null, context.getApplicationContext());
            } catch (NoSuchMethodException ignored) {
                cls.getMethod("startEarly", Context.class).invoke(null, context.getApplicationContext());
            }
        } catch (Throwable ignored) {
        }
    }

    /** The live-minimal wait's worker: the splash its runnables open Home on. */
    static class LiveMinimalWorker {
        final Activity splash;

        LiveMinimalWorker(Activity splash) {
            this.splash = splash;
        }

        /**
         * Opens Home on the UI thread unless the splash is already finishing.
         */
        static class OpenMainRunnable implements Runnable {
            final LiveMinimalWorker outer;

            OpenMainRunnable(LiveMinimalWorker outer) {
                super();
                this.outer = outer;
            }

            public void run() {
                if (!this.outer.splash.isFinishing()) {
                    SplashPostPreload.openMainWhenCatalogReady(this.outer.splash);
                }
            }
        }

        /**
         * Re-enters the full live wait for the same splash if it is still running.
         */
        static class WaitForLiveRunnable implements Runnable {
            final LiveMinimalWorker outer;

            WaitForLiveRunnable(LiveMinimalWorker outer) {
                super();
                this.outer = outer;
            }

            public void run() {
                if (!this.outer.splash.isFinishing()) {
                    SplashCatalogReadyWaiter.waitForLiveThenOpenMain(this.outer.splash);
                }
            }
        }
    }

    /** The main-open wait's worker: the splash its runnables open Home on. */
    static class MainOpenWorker {
        final Activity splash;

        MainOpenWorker(Activity splash) {
            this.splash = splash;
        }

        /**
         * Posted when main-open readiness is reached; opens Home unless the splash is finishing.
         */
        static class OpenMainRunnable implements Runnable {
            final MainOpenWorker outer;

            OpenMainRunnable(MainOpenWorker outer) {
                super();
                this.outer = outer;
            }

            public void run() {
                if (!this.outer.splash.isFinishing()) {
                    SplashPostPreload.openMainWhenCatalogReady(this.outer.splash);
                }
            }
        }

        /**
         * Posted as the last resort after the 60 s main-open wait runs out; starts the full live
         * wait unless the splash is finishing.
         */
        static class WaitForLiveRunnable implements Runnable {
            final MainOpenWorker outer;

            WaitForLiveRunnable(MainOpenWorker outer) {
                super();
                this.outer = outer;
            }

            public void run() {
                if (!this.outer.splash.isFinishing()) {
                    SplashCatalogReadyWaiter.waitForLiveThenOpenMain(this.outer.splash);
                }
            }
        }
    }
}
