/*
 * Drives the step from a finished data sync to opening MainActivity. onSyncProgress shows progress
 * on either the login modal or the splash dots. On the last stage it checks catalog readiness and
 * either waits through SplashCatalogReadyWaiter or picks the cached-reopen or first-sync path.
 * Both paths set the shared static flags, prepare tabs and data flags, and then call
 * openMainFromSplash once the dots helper allows it; that call resolves a host activity and posts
 * launchMainActivityNow on its UI thread. The launch records session markers, starts Main through
 * LoginFlowGuard, finishes the pending login and splash screens and schedules background
 * refreshes, while failures or a finishing host clear the flags through resetOpenState.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pós-pré-loading: informa progresso e abre main forçado após barras.
 */
public final class SplashPostPreload {

    /**
     * Timeout returned by gamesWaitTimeoutMs when the main-open check passes; the 10-second value
     * below applies otherwise.
     */
    private static final long GAMES_WAIT_MAIN_READY_MS = 5_000L;
    private static final long GAMES_WAIT_COLD_MS = 10_000L;

    private SplashPostPreload() {}

    /**
     * Package-visible flags; every write to mainOpenInProgress here is mirrored into
     * LoginPostPreload.mainOpenInProgress, and resetOpenState clears all three flags plus that
     * mirror.
     */
    static boolean mainOpenInProgress = false;
    static boolean liveMainOpened = false;
    static boolean openedFromCachedSession = false;

    /**
     * Login screen to finish once Main starts; the two-argument openMainFromSplash sets it,
     * launchMainActivityNow consumes and clears it, and the early exits that reset state also
     * clear it.
     */
    private static volatile LoginActivity sLoginToFinishAfterMain;

    public static void onSyncProgress(Activity splash, int current, int total) {
        if (splash == null || splash.isFinishing()) return;
        // A non-positive total falls back to seven stages, which matches the named messages for
        // stages 0 to 6 in syncStageMessage.
        if (total <= 0) total = 7;
        String status = syncStageMessage(current, total);
        showSyncProgressUi(splash, current, total, status);
        // Only the final stage opens Main, and the in-progress flag keeps a repeated final
        // callback from opening it twice. Example: a total of 0 becomes 7, so current 7 triggers
        // the open while current 6 only shows a message.
        if (current >= total && !mainOpenInProgress) {
            Context ctx = app(splash);
            // Cached catalog data is loaded first so the readiness checks below can see it.
            SplashCatalogHelper.hydrateFromCache(ctx);
            // If the IPTV catalog is not ready, the waiter takes over and the in-progress flags
            // stay unset here.
            if (!SplashVisualReadyHelper.isIptvCatalogReady(ctx)) {
                SplashCatalogReadyWaiter.waitForIptvCatalogThenOpen(splash);
                return;
            }
            // The flags are raised before either branch, so later progress callbacks skip this
            // block while a wait is pending.
            mainOpenInProgress = true;
            LoginPostPreload.mainOpenInProgress = true;
            if (SplashCatalogHelper.isMainOpenReady(app(splash))) {
                openMainWhenCatalogReady(splash);
            } else {
                SplashCatalogReadyWaiter.waitUntilMainOpenReadyThenOpenMain(splash);
            }
        }
    }

    private static void showSyncProgressUi(Activity splash, int current, int total, String status) {
        // Login screens show progress in their loading modal; any other activity uses the splash
        // dots helper.
        if (splash instanceof LoginActivity) {
            LoginLoadingModal.updateSyncProgress((LoginActivity) splash, current, total, status);
        } else {
            SplashLoadingDotsHelper.setProgress(current, total);
            SplashLoadingDotsHelper.showStatus(splash, status);
        }
    }

    private static String syncStageMessage(int current, int total) {
        // This check comes before the switch, so any current at or past total reads as opening,
        // for example current 9 with total 7.
        if (current >= total) return "Abrindo...";
        switch (current) {
            case 0:
                return "Conectando...";
            case 1:
                return "Carregando canais...";
            case 2:
                return "Sincronizando filmes...";
            case 3:
                return "Sincronizando series...";
            case 4:
                return "Preparando catalogo...";
            case 5:
                return "Quase pronto...";
            case 6:
                return "Abrindo...";
            default:
                // Reached for negative stages, or for stages 7 and above when total is larger than
                // 7.
                return "Sincronizando...";
        }
    }

    public static void openMainWhenCatalogReady(Activity splash) {
        if (splash == null || splash.isFinishing()) return;
        // A fast-reopen flag or a full disk cache selects the cached path; otherwise the
        // first-sync path runs.
        if (isCachedReopenContext(splash)) openMainFromCachedSession(splash);
        else openMainAfterFirstSync(splash);
    }

    public static void openMainAfterFirstSync(final Activity splash) {
        if (splash == null || splash.isFinishing()) {
            return;
        }
        // Marks a fresh session, so startCatalogRefreshMonitors later runs the VOD refresh and
        // launchMainActivityNow skips markBootstrapComplete.
        openedFromCachedSession = false;
        mainOpenInProgress = true;
        LoginPostPreload.mainOpenInProgress = true;
        MainOpenTabHelper.prepareLiveTabOnSplashOpen(splash);
        SplashCatalogHelper.syncDataLoadedFlag();
        // Data-loaded reflects the real readiness check here, whereas the cached path forces it to
        // true.
        DataHolder.INSTANCE.setDataLoaded(SplashCatalogHelper.isMainOpenReady(app(splash)));
        SplashVisualReadyHelper.prepareBeforeMainOpen(app(splash));
        // The progress display is forced to the full 7 of 7 state before opening.
        showSyncProgressUi(splash, 7, 7, "Abrindo...");
        SplashLoadingDotsHelper.runImmediatelyWhenReady(splash, new Runnable() {
            @Override
            public void run() {
                SplashPostPreload.openMainFromSplash(splash);
            }
        });
    }

    private static boolean isCachedReopenContext(Activity splash) {
        Context ctx = app(splash);
        return SplashCatalogHelper.isFastReopenReady(ctx)
            || SplashCatalogHelper.hasFullLaunchDiskCache(ctx);
    }

    private static Context app(Activity a) {
        return a.getApplicationContext();
    }

    /**
     * Picks 5 seconds when the main-open check already passes and 10 seconds otherwise.
     */
    static long gamesWaitTimeoutMs(Context ctx) {
        return SplashCatalogHelper.isMainOpenReady(ctx)
            ? GAMES_WAIT_MAIN_READY_MS
            : GAMES_WAIT_COLD_MS;
    }

    public static void openMainWhenGamesReady(final Activity splash) {
        // A finishing splash cannot host the open, so the flags are cleared and a later attempt
        // can proceed.
        if (splash == null || splash.isFinishing()) {
            resetOpenState();
            return;
        }
        SplashLoadingDotsHelper.runImmediatelyWhenReady(splash,
                new GamesReadyOpen.OpenMainRunnable(new GamesReadyOpen(splash)));
    }

    public static void openMainFromSplash(Activity splash) {
        openMainFromSplash(splash, null);
    }

    /** Abre a {@link MainActivity} assim que o catálogo estiver pronto (splash ou login). */
    public static void openMainFromSplash(Activity splash, LoginActivity loginToFinishAfterMain) {
        // A null argument keeps any login stored by an earlier call instead of clearing it.
        if (loginToFinishAfterMain != null) {
            sLoginToFinishAfterMain = loginToFinishAfterMain;
        }
        // Prefers the splash host from SplashMacGateHelper while it is alive and falls back to the
        // given activity.
        Activity host = resolveMainLaunchHost(splash);
        if (host == null || host.isFinishing()) {
            resetOpenState();
            sLoginToFinishAfterMain = null;
            return;
        }

        Context ctx = host.getApplicationContext();
        SplashCatalogHelper.hydrateFromCache(ctx);
        // When the catalog is not yet ready, the waiter receives the host and the in-progress
        // flags stay set.
        if (!SplashCatalogHelper.isMainOpenReady(ctx)) {
            SplashCatalogReadyWaiter.waitUntilMainOpenReadyThenOpenMain(host);
            return;
        }
        // The launch runs on the host's UI thread because it starts and finishes activities.
        host.runOnUiThread(new ReadyLaunch.LaunchMainRunnable(new ReadyLaunch(host, splash, ctx)));
    }

    static void launchMainActivityNow(final Activity host, final Activity splash, Context ctx) {
        if (host.isFinishing()) {
            resetOpenState();
            sLoginToFinishAfterMain = null;
            return;
        }
        try {
            // Clears the login guard state before a new launch attempt.
            LoginFlowGuard.resetOnLoginFailure();
            // With no movies, the VOD tabs' warm marks are cleared so those tabs do not count as
            // warmed.
            if (SplashCatalogHelper.countMovies() <= 0) {
                clearWarmVodTabs();
            }
            SplashVisualReadyHelper.prepareBeforeMainOpen(ctx);
            DataHolder.INSTANCE.setDataLoaded(
                SplashCatalogHelper.isMainOpenReady(ctx)
                    || SplashCatalogHelper.isFastReopenReady(ctx));
            // Bootstrap completion is marked only for cached reopens, while the splash-session
            // mark is set on both paths.
            if (openedFromCachedSession) {
                CachePolicyHelper.markBootstrapComplete(ctx);
            }
            CachePolicyHelper.markSplashSessionDone(ctx);

            // The guard decides whether this call may start Main; if it refuses, the steps below
            // still run and close the login and splash screens.
            if (LoginFlowGuard.tryLaunchMain()) {
                Intent i = new Intent(host, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                host.startActivity(i);
                host.overridePendingTransition(0, 0);
            }

            // The field is read and cleared before use, so a second launch cannot finish the same
            // login again.
            LoginActivity loginRef = sLoginToFinishAfterMain;
            sLoginToFinishAfterMain = null;
            if (loginRef != null && !loginRef.isFinishing()) {
                LoginLoadingModal.hide(loginRef);
                loginRef.finish();
                loginRef.overridePendingTransition(0, 0);
            } else if (host instanceof LoginActivity) {
                LoginLoadingModal.hide((LoginActivity) host);
            }
            SplashMacGateHelper.finishSplashActivityAfterMainStart(host);
            // The original splash is finished separately only when it differs from the resolved
            // host.
            if (splash != null && splash != host && !splash.isFinishing()) {
                SplashMacGateHelper.finishSplashActivityAfterMainStart(splash);
            }
            startCatalogRefreshMonitors(host.getApplicationContext());
        } catch (Throwable ignored) {
            LoginFlowGuard.resetOnLoginFailure();
            resetOpenState();
            sLoginToFinishAfterMain = null;
        }
    }

    public static boolean isCachedReopen() {
        return openedFromCachedSession;
    }

    public static void openMainFromCachedSession(final Activity splash) {
        if (splash == null || splash.isFinishing()) {
            return;
        }

        // Marks a cached reopen, which later skips the VOD refresh and enables
        // markBootstrapComplete in launchMainActivityNow.
        openedFromCachedSession = true;
        mainOpenInProgress = true;
        LoginPostPreload.mainOpenInProgress = true;
        MainOpenTabHelper.prepareLiveTabOnSplashOpen(splash);
        SplashCatalogHelper.syncDataLoadedFlag();
        // Data-loaded is forced to true on this path, unlike the first-sync path, which computes
        // it.
        DataHolder.INSTANCE.setDataLoaded(true);
        LegacySplashBootstrapHelper.markMainWarmupFromDataHolder(splash);

        SplashVisualReadyHelper.prepareBeforeMainOpen(app(splash));

        SplashLoadingDotsHelper.showStatus(splash, "Abrindo...");
        SplashLoadingDotsHelper.runImmediatelyWhenReady(splash, new Runnable() {
            @Override
            public void run() {
                SplashPostPreload.openMainFromSplash(splash);
            }
        });
    }

    private static Activity resolveMainLaunchHost(Activity splash) {
        Activity host = SplashMacGateHelper.getSplashHostActivity();
        if (host != null && !host.isFinishing()) {
            return host;
        }
        return splash;
    }

    /**
     * Clears both open flags, the cached-session mark and liveMainOpened, so a new open can start
     * from onSyncProgress.
     */
    static void resetOpenState() {
        mainOpenInProgress = false;
        LoginPostPreload.mainOpenInProgress = false;
        openedFromCachedSession = false;
        liveMainOpened = false;
    }

    static void startCatalogRefreshMonitors(Context ctx) {
        if (ctx == null) return;
        // Slider hydration and EPG and logo scheduling run on both paths. The live refresh is
        // attempted each time and the VOD refresh only after a first-sync open, and each is
        // wrapped so one failure does not stop the rest.
        schedulePanelSliderHydrateOnly(ctx);
        SplashFullBootstrapCoordinator.scheduleEpgAndLogosBackground(ctx);
        try {
            MainLiveRefreshHelper.ensureLiveAfterMainOpen(ctx);
        } catch (Throwable ignored) {
        }
        if (!openedFromCachedSession) {
            try {
                MainVodRefreshHelper.ensureVodAfterMainOpen(ctx);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void schedulePanelSliderHydrateOnly(Context ctx) {
        final Context app = ctx.getApplicationContext();
        try {
            // Reached through reflection, so a missing class or method is silently ignored;
            // hydrateFromDisk is called as a static method with the application context.
            Class<?> psc = Class.forName("com.belbenix.unitvpro.PanelSliderSyncHelper");
            java.lang.reflect.Method m = psc.getMethod("hydrateFromDisk", Context.class);
            m.invoke(null, app);
        } catch (Throwable ignored) {
        }
    }

    private static void clearWarmVodTabs() {
        try {
            // Reads MainTabWarmupHelper's static WARMED counter through reflection; a missing or
            // differently typed field is swallowed by the catch.
            Field f = MainTabWarmupHelper.class.getDeclaredField("WARMED");
            f.setAccessible(true);
            // Example: a WARMED value of 7 becomes 4, and every higher bit is kept.
            AtomicInteger warmed = (AtomicInteger) f.get(null);
            // Limpa os dois bits baixos de WARMED (abas VOD).
            warmed.updateAndGet(v -> v & ~3);
        } catch (Throwable ignored) {
        }
    }

    /** The games-ready open: the splash its runnable opens Main from. */
    static class GamesReadyOpen {
        final Activity splash;

        GamesReadyOpen(Activity splash) {
            this.splash = splash;
        }

        static class OpenMainRunnable implements Runnable {
            final GamesReadyOpen outer;

            OpenMainRunnable(GamesReadyOpen outer) {
                this.outer = outer;
            }

            @Override
            public void run() {
                // The splash is checked again here because it may finish while the dots helper is
                // still delaying this runnable.
                if (!outer.splash.isFinishing()) SplashPostPreload.openMainFromSplash(outer.splash);
            }
        }
    }

    /** A ready catalog's launch: the host, splash and app context its runnable launches Main with. */
    static class ReadyLaunch {
        final Activity launchHost;
        final Activity splash;
        final Context app;

        ReadyLaunch(Activity launchHost, Activity splash, Context app) {
            this.launchHost = launchHost;
            this.splash = splash;
            this.app = app;
        }

        /**
         * Passes the stored host, splash and app context straight to launchMainActivityNow.
         */
        static class LaunchMainRunnable implements Runnable {
            final ReadyLaunch outer;

            LaunchMainRunnable(ReadyLaunch outer) {
                this.outer = outer;
            }

            @Override
            public void run() {
                SplashPostPreload.launchMainActivityNow(outer.launchHost, outer.splash, outer.app);
            }
        }
    }

    /**
     * Runnable wrapper that defers openMainWhenGamesReady for the given splash.
     */
    static class OpenMainWhenGamesReadyRunnable implements Runnable {
        final Activity splash;

        OpenMainWhenGamesReadyRunnable(Activity splash) {
            this.splash = splash;
        }

        @Override
        public void run() {
            SplashPostPreload.openMainWhenGamesReady(splash);
        }
    }

    /**
     * Starts HomeBackgroundBootstrapCoordinator with the activity held in
     * IptvStreamGate.mainActivityRef, found through reflection. Nothing happens if the field is
     * not a WeakReference, if the reference is cleared or if any lookup throws.
     */
    static class StartHomeBootstrapRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Field f = Class.forName("com.belbenix.unitvpro.IptvStreamGate")
                    .getDeclaredField("mainActivityRef");
                f.setAccessible(true);
                Object o = f.get(null);
                if (o instanceof WeakReference) {
                    o = ((WeakReference<?>) o).get();
                    if (o instanceof Activity) {
                        Class.forName("com.belbenix.unitvpro.HomeBackgroundBootstrapCoordinator")
                            .getMethod("start", Activity.class)
                            .invoke(null, o);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    static class WarmupDuringSyncRunnable implements Runnable {
        final Context context;

        WarmupDuringSyncRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Warms the main tabs during the sync using the stored context's application context,
            // and any error is swallowed.
            try {
                MainTabWarmupHelper.warmupDuringSync(context.getApplicationContext());
            } catch (Throwable ignored) {
            }
        }
    }
}
