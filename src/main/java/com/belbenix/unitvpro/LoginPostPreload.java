/*
 * Moves a login from a running catalog sync to an open MainActivity. onSyncProgress is called once
 * per sync stage: it starts a one-time warmup, updates the login loading modal unless the login is
 * hosted by a splash or the modal is suppressed, and on the final stage it either waits for the
 * IPTV catalog, hands off to the splash host, or opens Main itself. The static flag
 * mainOpenInProgress is set before an open starts and cleared on the paths that give up, so
 * repeated final-stage callbacks don't start a second open. openMainNow and scheduleOpenMain open
 * Main directly, without the catalog-readiness check.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Login: aquecimento leve durante sync; abertura direta da MainActivity apos catalogo.
 */
public final class LoginPostPreload {

    /**
     * Private and only ever set to true here, so the warmup in ensureWarmupStarted runs at most
     * once per process.
     */
    private static volatile boolean warmupStarted;
    /** Evita abrir a Main duplicada. */
    static boolean mainOpenInProgress;

    private LoginPostPreload() {}

    /** Traduz o stage da sync para mensagem apropriada no modal/splash. */
    private static String syncStageMessage(int stage) {
        // Stages 1 to 7 line up with the default total of 7 used by onSyncProgress; 0, negatives
        // and anything above 7 get the generic message.
        switch (stage) {
            case 1: return "Conectando...";
            case 2: return "Carregando canais...";
            case 3: return "Sincronizando filmes...";
            case 4: return "Sincronizando series...";
            case 5: return "Preparando catalogo...";
            case 6: return "Quase pronto...";
            case 7: return "Abrindo...";
            default: return "Sincronizando...";
        }
    }

    /**
     * Both warmups receive the application context rather than the caller's context.
     */
    public static void ensureWarmupStarted(final Context appContext) {
        if (appContext == null || warmupStarted) {
            return;
        }
        warmupStarted = true;
        Context app = appContext.getApplicationContext();
        MainTabWarmupHelper.warmupDuringSync(app);
        warmGamesCache(app);
    }

    /**
     * The open path runs when stage reaches the total, so a stage past the total also triggers it;
     * for example stage 7 with total 0 becomes 7 >= 7 through the fallback below.
     */
    public static void onSyncProgress(final LoginActivity activity, int stage, int total) {
        if (activity == null) {
            return;
        }
        ensureWarmupStarted(activity.getApplicationContext());

        boolean splashHosted = SplashMacGateHelper.isSplashHostedLogin();
        // A missing or non-positive total is replaced by 7, the number of stages syncStageMessage
        // names.
        int safeTotal = total > 0 ? total : 7;

        updateSyncUi(activity, splashHosted, stage, safeTotal);

        if (stage >= safeTotal && !mainOpenInProgress) {
            final Context appCtx = activity.getApplicationContext();
            // The cached catalog is loaded before readiness is checked; if it is still not ready,
            // the modal is held at stage 6 and the waiter takes over while mainOpenInProgress
            // stays false, so a later final-stage call can try again.
            SplashCatalogHelper.hydrateFromCache(appCtx);
            if (!SplashVisualReadyHelper.isIptvCatalogReady(appCtx)) {
                if (!splashHosted && !SplashMacGateHelper.isSuppressLoginModal()) {
                    LoginLoadingModal.updateSyncProgress(
                            activity, 6, safeTotal, "Sincronizando catalogo...");
                }
                SplashCatalogReadyWaiter.waitForIptvCatalogThenOpenFromLogin(activity);
                return;
            }
            // Set before any hand-off so further final-stage callbacks skip this block.
            mainOpenInProgress = true;
            if (splashHosted) {
                Activity splash = SplashMacGateHelper.getSplashHostActivity();
                // If the splash host is gone or finishing, control falls through to
                // openMainAfterIptvSync, whose splash branch then falls back to launching Main
                // from the login activity.
                if (splash != null && !splash.isFinishing()) {
                    SplashCatalogReadyWaiter.waitForLiveThenOpenFromLogin(splash, activity);
                    return;
                }
            }
            openMainAfterIptvSync(activity, splashHosted);
        }
    }

    private static void updateSyncUi(LoginActivity activity, boolean splashHosted,
                                     int stage, int total) {
        if (splashHosted || SplashMacGateHelper.isSuppressLoginModal()) {
            return;
        }
        String msg = syncStageMessage(stage);
        LoginLoadingModal.updateSyncProgress(activity, stage, total, msg);
    }

    /**
     * Warmups, pre-open preparation and the data-loaded flag run on the calling thread; only the
     * activity launch is moved to the UI thread. isFinishing is checked again inside the runnable
     * because the activity can finish before it runs.
     */
    private static void openMainAfterIptvSync(LoginActivity activity, boolean splashHosted) {
        if (activity == null) {
            mainOpenInProgress = false;
            return;
        }
        final Context appCtx = activity.getApplicationContext();
        MainTabWarmupHelper.warmupAfterIptvSync(appCtx);
        warmGamesCache(appCtx);
        SplashVisualReadyHelper.prepareBeforeMainOpen(appCtx);
        DataHolder.INSTANCE.setDataLoaded(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    mainOpenInProgress = false;
                    return;
                }
                if (splashHosted) {
                    openMainFromSplashHost(activity);
                } else {
                    launchMainDirect(activity);
                }
            }
        });
    }

    /**
     * Delegates to the splash when it is alive and leaves mainOpenInProgress as it is; otherwise
     * it clears the flag and launches Main from the login activity.
     */
    public static void openMainFromSplashHost(LoginActivity activity) {
        Activity splash = SplashMacGateHelper.getSplashHostActivity();
        if (splash != null && !splash.isFinishing()) {
            SplashPostPreload.openMainFromSplash(splash, activity);
            return;
        }
        mainOpenInProgress = false;
        if (activity != null) {
            launchMainDirect(activity);
        }
    }

    /**
     * When the login is splash-hosted, the splash path is taken without checking whether the login
     * activity is finishing or destroyed.
     */
    public static void openMainNow(LoginActivity activity) {
        if (activity == null) {
            return;
        }
        if (SplashMacGateHelper.isSplashHostedLogin()) {
            openMainFromSplashHost(activity);
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            LoginFlowGuard.resetOnLoginFailure();
            mainOpenInProgress = false;
            return;
        }
        openMainAfterIptvSync(activity, false);
    }

    /**
     * Success leaves mainOpenInProgress true; only the early exit and the catch clear it.
     */
    private static void launchMainDirect(LoginActivity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            LoginFlowGuard.resetOnLoginFailure();
            mainOpenInProgress = false;
            return;
        }
        SplashVisualReadyHelper.prepareBeforeMainOpen(activity.getApplicationContext());
        try {
            LoginFlowGuard.resetOnLoginFailure();
            LoginFlowGuard.tryLaunchMain();
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            // Called after startActivity and again after finish to suppress both the enter and the
            // exit transition.
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            SplashLoadingDotsHelper.hideLogin(activity);
            LoginLoadingModal.hide(activity);
            // Overlays are hidden and refresh monitors started only after Main has been started
            // and the login finished; a throw at any step lands in the catch, and earlier steps
            // are not undone.
            SplashPostPreload.startCatalogRefreshMonitors(
                    activity.getApplicationContext());
        } catch (Throwable ignored) {
            LoginFlowGuard.resetOnLoginFailure();
            mainOpenInProgress = false;
        }
    }

    /**
     * Posting to the main looper makes openMainNow run on the main thread after the current
     * message, whatever thread calls this.
     */
    public static void scheduleOpenMain(final LoginActivity activity) {
        if (activity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new OpenMainRunnable(activity));
    }

    /**
     * Holds a strong reference to the activity until the posted runnable runs.
     */
    private static final class OpenMainRunnable implements Runnable {
        private final LoginActivity activity;

        OpenMainRunnable(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            openMainNow(activity);
        }
    }

    /**
     * Any throwable from the games preload is swallowed so it cannot interrupt the login flow.
     */
    private static void warmGamesCache(Context app) {
        if (app == null) {
            return;
        }
        try {
            GamesTabHelper.startLaunchPreloadAsync(app);
        } catch (Throwable ignored) {
        }
    }
}
