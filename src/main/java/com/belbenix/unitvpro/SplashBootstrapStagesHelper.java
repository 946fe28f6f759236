/*
 * Runs the splash pre-load as five announced stages and records that it finished, both in a
 * volatile in-memory flag and in shared preferences as a completion time plus a fingerprint.
 * runAfterGamesReady checks completion first and, if the work is still needed, runs the stages
 * strictly in order on the calling thread, blocking it for up to each stage's budget.
 * markBootstrapStage feeds each stage number to SplashLoadingDotsHelper and to the activity's
 * status text. Every prefetch reaches its helper class by reflection and logs and swallows any
 * failure, so one failing stage never stops the later ones. markCompleteFromHome is the other path
 * to completion, used once Main is already open, and it skips the stages.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Pré-carregamento em etapas durante a splash.
 */
public final class SplashBootstrapStagesHelper {

    private static final String TAG = "UniTVSplashStages";
    /**
     * Fast path shared by all callers; it is volatile so a true written by the bootstrap thread is
     * seen by other threads without locking.
     */
    private static volatile boolean sBootstrapComplete;

    private SplashBootstrapStagesHelper() {}

    /**
     * Budgets in milliseconds, passed to the prefetch helpers and also used as join timeouts.
     */
    private static final long BROWSE_BUDGET_MS = 8000L;
    private static final long PROFILE_BUDGET_MS = 10000L;
    private static final long NOVIDADES_BUDGET_MS = 12000L;
    private static final long LIVE_LOGO_BUDGET_MS = 4000L;

    public static void runAfterGamesReady(Context context) {
        runAfterGamesReady(context, null);
    }

    /**
     * Checks memory first; otherwise it needs the application context obtained by reflection, and
     * a null context means "not complete".
     */
    public static boolean isBootstrapComplete() {
        if (sBootstrapComplete) {
            return true;
        }
        Context app = SplashCatalogHelper.getAppContextForBootstrap();
        return app != null && isBootstrapCompletePersisted(app);
    }

    public static boolean isBootstrapCompletePersisted(Context context) {
        if (context == null) {
            return false;
        }
        // Hydrating first makes the channel and catalog counts inside the fingerprint reflect the
        // disk cache and not a still-empty DataHolder.
        SplashCatalogHelper.hydrateFromCache(context);
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        long completedAt = prefs.getLong("BOOTSTRAP_LAST_COMPLETE_MS", 0L);
        String savedFp = prefs.getString("BOOTSTRAP_FINGERPRINT", "");
        // A completion older than 86400000 ms (one day), or never recorded (0), always forces the
        // stages to run again.
        if (!CachePolicyHelper.isFresh(completedAt, 86400000L)) {
            return false;
        }
        // The relaxed cache wins before the fingerprint is compared, so a changed channel count
        // does not invalidate it.
        if (SplashCatalogHelper.hasRelaxedSessionCache(context)) {
            return true;
        }
        // An empty stored fingerprint can never match; otherwise the live count, catalog flag and
        // highlight count must all be unchanged.
        return savedFp != null
                && !savedFp.isEmpty()
                && savedFp.equals(computeFingerprint(context));
    }

    private static void persistBootstrapComplete(Context context) {
        if (context == null) {
            return;
        }
        SplashCatalogHelper.hydrateFromCache(context);
        String fp = computeFingerprint(context);
        long now = System.currentTimeMillis();
        // commit() writes synchronously, so the completion is on disk before warmup is signalled.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putLong("BOOTSTRAP_LAST_COMPLETE_MS", now)
                .putString("BOOTSTRAP_FINGERPRINT", fp)
                .commit();
    }

    private static String computeFingerprint(Context context) {
        SplashCatalogHelper.hydrateFromCache(context);
        // Builds "live|catalog|highlights"; for example 1200 channels, movies present and 5
        // highlights give "1200|1|5", and any change in those values breaks the match.
        int liveCount = SplashCatalogHelper.countLiveStreams();
        boolean cat =
                SplashCatalogHelper.countMovies() > 0
                        || SplashCatalogHelper.countSeries() > 0
                        || SplashCatalogHelper.hasDiskIptvCache(context);
        int highlights = 0;
        try {
            highlights =
                    context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                            .getInt("PANEL_HIGHLIGHT_COUNT", 0);
        } catch (Throwable ignored) {
        }
        return liveCount + "|" + (cat ? 1 : 0) + "|" + highlights;
    }

    /** Executa as etapas de pré-carregamento, salvo se o bootstrap já estiver concluído. */
    public static void runAfterGamesReady(Context context, Activity activity) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Either source of completion sets the in-memory flag, so later calls skip the preferences
        // read and hydration.
        if (sBootstrapComplete || isBootstrapCompletePersisted(app)) {
            sBootstrapComplete = true;
            return;
        }
        markBootstrapStage(activity, 1);
        // Stage 1 blocks until both threads finish or their join timeouts pass.
        prefetchBrowseAndProfileParallel(app);

        markBootstrapStage(activity, 2);
        prefetchNovidades(app);

        markBootstrapStage(activity, 3);
        prefetchLiveLogos(app);

        markBootstrapStage(activity, 4);
        // Stage 4 only schedules work and returns without waiting for it.
        scheduleEpgAndLogoBackground(app);

        markBootstrapStage(activity, 5);
        // The flag is set before persisting, so isBootstrapComplete answers true even while the
        // commit is still running.
        sBootstrapComplete = true;
        persistBootstrapComplete(app);
        markMainWarmupFromBootstrap(app);
    }

    /** Quando a Main já abriu após splash. */
    public static void markCompleteFromHome(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Marks completion without running any prefetch stage, then also closes the splash session
        // in CachePolicyHelper.
        sBootstrapComplete = true;
        persistBootstrapComplete(app);
        markMainWarmupFromBootstrap(app);
        CachePolicyHelper.markSplashSessionDone(app);
    }

    private static void markMainWarmupFromBootstrap(Context app) {
        // Invoked by reflection; if the warmup class or method is absent the failure is only
        // logged.
        try {
            Class.forName("com.belbenix.unitvpro.MainTabWarmupHelper")
                    .getMethod("onSplashBootstrapComplete", Context.class)
                    .invoke(null, app);
        } catch (Throwable t) {
            Log.w(TAG, "warmup mark: " + t.getMessage());
        }
    }

    private static void markBootstrapStage(Activity act, int stage) {
        // The stage is stored even with a null or finishing activity; only the status text needs a
        // live activity.
        SplashLoadingDotsHelper.setBootstrapStage(stage);
        if (act != null && !act.isFinishing()) {
            act.runOnUiThread(
                    () -> {
                        // Checked again because the runnable runs later on the UI thread, when the
                        // activity may already be finishing.
                        if (!act.isFinishing()) {
                            SplashLoadingDotsHelper.showStatus(
                                    act, bootstrapStageMessage(stage));
                        }
                    });
        }
    }

    private static String bootstrapStageMessage(int stage) {
        switch (stage) {
            case 1:
                return "Carregando categorias...";
            case 2:
                return "Preparando novidades...";
            case 3:
                return "Preparando imagens...";
            case 4:
                return "Sincronizando programacao...";
            case 5:
                return "Quase pronto...";
            // Any number outside 1 to 5 gets the generic message.
            default:
                return "Preparando seu acesso...";
        }
    }

    private static void prefetchBrowseAndProfileParallel(Context app) {
        Thread browseThread =
                new Thread(
                        () -> prefetchBrowse(app),
                        "splash-browse");
        Thread profileThread =
                new Thread(
                        () -> prefetchProfile(app),
                        "splash-profile");
        // Both threads start before either join, so the two prefetches overlap. Because the
        // profile join starts only after the browse join ends, the total wait can reach 8000 +
        // 10000 ms. The threads are not stopped when a join times out.
        browseThread.start();
        profileThread.start();
        joinQuiet(browseThread, BROWSE_BUDGET_MS);
        joinQuiet(profileThread, PROFILE_BUDGET_MS);
    }

    private static void joinQuiet(Thread thread, long budgetMs) {
        if (thread == null) {
            return;
        }
        try {
            // Waits at least 500 ms even for a smaller budget. On interrupt it restores the flag,
            // and the next join then throws at once, so later stages are not waited for.
            thread.join(Math.max(500L, budgetMs));
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void prefetchBrowse(Context app) {
        try {
            Class.forName("com.belbenix.unitvpro.BrowseSplashPrefetchHelper")
                    .getMethod("prefetchBlocking", Context.class, long.class)
                    .invoke(null, app, BROWSE_BUDGET_MS);
        } catch (Throwable t) {
            Log.w(TAG, "browse prefetch: " + t.getMessage());
        }
    }

    private static void prefetchProfile(Context app) {
        try {
            Class.forName("com.belbenix.unitvpro.AccountProfileSplashCache")
                    .getMethod("prefetchBlocking", Context.class, long.class)
                    .invoke(null, app, PROFILE_BUDGET_MS);
        } catch (Throwable t) {
            Log.w(TAG, "profile prefetch: " + t.getMessage());
        }
    }

    private static void prefetchNovidades(Context app) {
        try {
            Class.forName("com.belbenix.unitvpro.NovidadesSplashPrefetchHelper")
                    .getMethod("prefetchBlocking", Context.class, long.class)
                    .invoke(null, app, NOVIDADES_BUDGET_MS);
        } catch (Throwable t) {
            Log.w(TAG, "novidades prefetch: " + t.getMessage());
        }
    }

    private static void prefetchLiveLogos(Context app) {
        try {
            Class.forName("com.belbenix.unitvpro.LiveChannelLogoHelper")
                    .getMethod("prefetchFirstLogosBlocking", Context.class, long.class)
                    .invoke(null, app, LIVE_LOGO_BUDGET_MS);
        } catch (Throwable t) {
            Log.w(TAG, "live logos prefetch: " + t.getMessage());
        }
    }

    private static void scheduleEpgAndLogoBackground(Context app) {
        // This block and the next are separate, so a failure while scheduling EPG sync does not
        // skip the logo disk prefetch.
        try {
            Class.forName("com.belbenix.unitvpro.XmltvSyncWorker")
                    .getMethod("scheduleBackgroundSync", Context.class)
                    .invoke(null, app);
        } catch (Throwable t) {
            Log.w(TAG, "epg sync schedule: " + t.getMessage());
        }
        try {
            Class<?> diskCache = Class.forName("com.belbenix.unitvpro.ChannelLogoDiskCache");
            // Up to 150 logos are prefetched, lowered to 48 only when the low-RAM check returns
            // Boolean true. A failing or non-Boolean check keeps 150.
            int limit = 150;
            try {
                Object lowRam =
                        Class.forName("com.belbenix.unitvpro.LowRamDeviceHelper")
                                .getMethod("isLowRam", Context.class)
                                .invoke(null, app);
                if (lowRam instanceof Boolean && (Boolean) lowRam) {
                    limit = 48;
                }
            } catch (Throwable ignored) {
            }
            diskCache
                    .getMethod("prefetchAllFromLiveList", Context.class, int.class)
                    .invoke(null, app, limit);
        } catch (Throwable t) {
            Log.w(TAG, "logo disk prefetch: " + t.getMessage());
        }
    }
}
