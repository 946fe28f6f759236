/*
 * Switches the main screen's category in two stages. First it writes activeTabId into the activity
 * by reflection, applies the tab's instant chrome and layout, and marks the tab selected. Then it
 * posts a debounced content reload on the main handler. Three static runnables (debounced reload,
 * post-profile reload and heavy-work retry) let each new request replace the older one, and
 * cancelPendingReload removes all three. sPostProfileStale, set by markPostProfileRefresh, forces
 * a switch and a reload even for the current tab until a reload of the active tab clears it.
 * Reload work is chosen by entry name and goes either to other helpers or to MainActivity methods
 * called reflectively by name.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Troca o shell da aba na hora; recarrega o grid com debounce.
 */
public final class MainCategoryTabSwitchHelper {

    /**
     * Post-profile reload delays; the 500 ms value is used when
     * TvFocusKit.needsConstrainedHeavyWork reports a constrained device.
     */
    private static final long POST_PROFILE_RELOAD_DELAY_MS = 400L;
    private static final long POST_PROFILE_RELOAD_DELAY_LEGACY_MS = 500L;

    /**
     * 48 MiB, which is 48 × 1024 × 1024 = 50,331,648 bytes of remaining heap headroom.
     */
    private static final long HEAP_HARD_CLEAR_THRESHOLD_BYTES = 48L * 1024L * 1024L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most one debounced reload is queued; scheduleContentReload removes the previous one
     * before posting.
     */
    private static Runnable sPendingReload;
    /**
     * Token checked when the debounced runnable runs: a newer schedule overwrites it, and a cancel
     * sets NO_ID, so an older runnable returns without reloading.
     */
    private static volatile int sPendingReloadTabId = View.NO_ID;
    /**
     * Read by both switchOnFocus and the reload runnables; cleared only after a reload of the tab
     * that is still active.
     */
    private static volatile boolean sPostProfileStale;
    private static Runnable sPostProfileReload;
    private static Runnable sHeavyWorkRetry;

    private MainCategoryTabSwitchHelper() {
    }

    /** Layout na hora, recarga com debounce se precisar. */
    public static void switchOnFocus(final Activity activity, final View tab) {
        if (activity == null || tab == null || activity.isFinishing()) {
            return;
        }
        final int tabId = tab.getId();
        if (tabId == View.NO_ID) {
            return;
        }
        // The same tab is ignored unless the post-profile flag is set; in that case layout and
        // reload are applied again.
        if (tabId == getActiveTabId(activity) && !sPostProfileStale) {
            return;
        }

        // Must come before scheduleContentReload, because reloadDebounceMs and the reload runnable
        // both read the active id. If the field is absent, nothing is written, getActiveTabId
        // returns NO_ID and the runnable stops at its active-tab check.
        setActiveTabId(activity, tabId);
        applyInstantLayout(activity, tab);
        invokeSelectTab(activity, tab);
        notifyPresenceTabChanged(activity);
        scheduleContentReload(activity, tabId);
    }

    /** Marca que o conteúdo precisa refetch após volta do perfil. */
    public static void markPostProfileRefresh() {
        sPostProfileStale = true;
    }

    /** Recarrega a aba ativa após o perfil; delay maior em aparelhos limitados. */
    public static void schedulePostProfileReload(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Rescheduling replaces the earlier post, so only the latest request reloads.
        if (sPostProfileReload != null) {
            MAIN.removeCallbacks(sPostProfileReload);
        }
        final long delay = needsLegacyTiming(activity)
                ? POST_PROFILE_RELOAD_DELAY_LEGACY_MS
                : POST_PROFILE_RELOAD_DELAY_MS;
        sPostProfileReload = new Runnable() {
            @Override
            public void run() {
                // Cleared first so the static reference never points at a runnable that has
                // already run.
                sPostProfileReload = null;
                if (activity.isFinishing()) {
                    return;
                }
                int tabId = getActiveTabId(activity);
                if (tabId == View.NO_ID) {
                    return;
                }
                // The flag is cleared once reloadTabContent returns, including when it only posted
                // a heavy-work retry.
                reloadTabContent(activity, tabId);
                sPostProfileStale = false;
            }
        };
        MAIN.postDelayed(sPostProfileReload, delay);
    }

    /**
     * Clearing the tab id also stops a reload runnable that is already dequeued. The heavy-work
     * retry posted by reloadTabContent is removed as well.
     */
    public static void cancelPendingReload() {
        if (sPendingReload != null) {
            MAIN.removeCallbacks(sPendingReload);
            sPendingReload = null;
        }
        if (sPostProfileReload != null) {
            MAIN.removeCallbacks(sPostProfileReload);
            sPostProfileReload = null;
        }
        if (sHeavyWorkRetry != null) {
            MAIN.removeCallbacks(sHeavyWorkRetry);
            sHeavyWorkRetry = null;
        }
        sPendingReloadTabId = View.NO_ID;
    }

    /**
     * Hard clear ao voltar do perfil?
     * Sem contexto = sim; só em aparelhos limitados com pouca heap livre.
     */
    public static boolean shouldHardClearForProfile(Context context) {
        if (context == null) {
            return true;
        }
        if (!needsLegacyTiming(context)) {
            return false;
        }
        Runtime rt = Runtime.getRuntime();
        // Headroom is the maximum heap minus the heap in use. For example, a max of 192 MiB, a
        // total of 160 MiB and 20 MiB free give 192 − 140 = 52 MiB, which is not under 48, so the
        // result is false.
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return free < HEAP_HARD_CLEAR_THRESHOLD_BYTES;
    }

    private static void applyInstantLayout(Activity activity, View tab) {
        // Other activity types get no instant layout; only the selection mark and the reload
        // follow.
        if (!(activity instanceof MainActivity)) {
            return;
        }
        MainActivity main = (MainActivity) activity;
        String tabName = resourceEntryName(activity, tab.getId());
        if (tabName == null) {
            return;
        }
        // Banner rotation keeps running only for movies, series and kids, the tabs whose banners
        // PanelMainBannerHelper refreshes in this class.
        if (!"tab_movies".equals(tabName)
                && !"tab_series".equals(tabName)
                && !"tab_kids_container".equals(tabName)) {
            MainBannerRotationHelper.stopAll(main);
        }
        // Any tab except live reflectively tells LivePlaybackLowRamHelper that playback is
        // stopping.
        if (!"tab_live".equals(tabName)) {
            resumeHeavyUiAfterLive(main);
        }
        // The shared chrome is applied before the per-tab branch, so every tab name gets it.
        TabInstantChromeHelper.applyInstantChrome(activity, tab, tabName);
        // Movies and series show cached chrome right away; their layout and banner follow on later
        // main-loop turns.
        if ("tab_movies".equals(tabName)) {
            MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, tabName);
            MainTabWarmupHelper.applyCachedMoviesChromeInstant(main);
            scheduleDeferredMoviesSeries(main, true, false);
        } else if ("tab_series".equals(tabName)) {
            MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, tabName);
            MainTabWarmupHelper.applyCachedSeriesChromeInstant(main);
            scheduleDeferredMoviesSeries(main, false, true);
        } else if ("tab_games".equals(tabName)) {
            MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, tabName);
            scheduleDeferredGames(main);
        } else if ("tab_anime".equals(tabName)) {
            MainTabWarmupHelper.tryInstantAnimeTab(main);
        } else if ("tab_kids_container".equals(tabName)) {
            MainTabWarmupHelper.tryInstantKidsTab(main);
        } else if ("tab_highlights".equals(tabName)) {
            MainTabWarmupHelper.showNovidadesTabIfReady(main);
        } else if ("tab_explore".equals(tabName)) {
            MainTabWarmupHelper.tryInstantExploreTab(main);
        } else if ("tab_live".equals(tabName)) {
            MainGridLayoutHelper.prepareLiveTvTabInstant(activity);
        }
    }

    /**
     * Its own post makes the banner refresh run one loop turn after the deferred layout that
     * schedules it.
     */
    private static void scheduleDeferredBanner(
            final MainActivity main,
            final boolean movies,
            final boolean series,
            final boolean kids) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                if (movies) {
                    PanelMainBannerHelper.refreshMoviesBannerOnTabShow(main);
                }
                if (series) {
                    PanelMainBannerHelper.refreshSeriesBannerOnTabShow(main);
                }
                if (kids) {
                    PanelMainBannerHelper.refreshKidsBannerOnTabShow(main);
                }
            }
        });
    }

    /**
     * Two hops: this post applies the layout, then posts the banner refresh, so neither runs
     * inside the key event that caused the switch.
     */
    private static void scheduleDeferredMoviesSeries(
            final MainActivity main,
            final boolean movies,
            final boolean series) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                if (movies) {
                    MainTabWarmupHelper.applyMoviesLayoutIfReady(main);
                }
                if (series) {
                    MainTabWarmupHelper.applySeriesLayoutIfReady(main);
                }
                scheduleDeferredBanner(main, movies, series, false);
            }
        });
    }

    private static void scheduleDeferredGames(final MainActivity main) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                GamesTabHelper.applyInstantOnTabFocus(main);
            }
        });
    }

    private static void scheduleDeferredAnime(final MainActivity main) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                MainTabWarmupHelper.onAnimeTabOpened(main);
                MainTabWarmupHelper.applyAnimeLayoutIfReady(main);
            }
        });
    }

    private static void scheduleDeferredKidsExplore(
            final MainActivity main,
            final boolean kids) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                if (kids) {
                    MainTabWarmupHelper.ensureKidsContentIfNeeded(main);
                } else {
                    MainTabWarmupHelper.ensureExploreContentIfNeeded(main);
                }
            }
        });
    }

    /**
     * Debounce: the previous runnable is removed and the token is set to this tab. When it fires,
     * the runnable checks the token, the active tab and the need to load, in that order.
     */
    private static void scheduleContentReload(final Activity activity, final int tabId) {
        if (sPendingReload != null) {
            MAIN.removeCallbacks(sPendingReload);
        }
        sPendingReloadTabId = tabId;

        // Captured when scheduled, so a switch made while stale still reloads even if the content
        // already looks loaded when the runnable runs.
        final boolean postProfile = sPostProfileStale;
        // Computed after switchOnFocus set the active id, so it reflects the target tab.
        final long delay = reloadDebounceMs(activity);
        sPendingReload = new Runnable() {
            @Override
            public void run() {
                sPendingReload = null;
                if (activity.isFinishing()) {
                    return;
                }
                if (sPendingReloadTabId != tabId) {
                    return;
                }
                if (getActiveTabId(activity) != tabId) {
                    return;
                }
                if (!postProfile && !needsContentReload(activity, tabId)) {
                    return;
                }
                reloadTabContent(activity, tabId);
                // The stale flag is cleared only if the tab is still active after the reload,
                // since a reload can switch state.
                if (getActiveTabId(activity) == tabId) {
                    sPostProfileStale = false;
                }
            }
        };
        MAIN.postDelayed(sPendingReload, delay);
    }

    private static void reloadTabContent(Activity activity, int tabId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Retries after the heavy-work delay until deferral ends. Only one retry is kept, and it
        // is dropped if another tab became active.
        if (shouldDeferHeavyWork(activity)) {
            if (sHeavyWorkRetry != null) {
                MAIN.removeCallbacks(sHeavyWorkRetry);
            }
            sHeavyWorkRetry = new Runnable() {
                @Override
                public void run() {
                    sHeavyWorkRetry = null;
                    if (getActiveTabId(activity) != tabId) {
                        return;
                    }
                    reloadTabContent(activity, tabId);
                }
            };
            MAIN.postDelayed(sHeavyWorkRetry, TvFocusKit.heavyWorkDeferMs(activity));
            return;
        }
        String tabName = resourceEntryName(activity, tabId);
        if (tabName == null) {
            return;
        }
        if (!(activity instanceof MainActivity)) {
            return;
        }
        MainActivity main = (MainActivity) activity;
        // Live is prepared again only if it was not prepared recently, since the instant layout
        // may just have done it.
        if ("tab_live".equals(tabName)) {
            if (!MainGridLayoutHelper.wasLiveTabPreparedRecently()) {
                MainGridLayoutHelper.prepareLiveTvTabInstant(activity);
            }
            return;
        }
        if ("tab_highlights".equals(tabName)) {
            // An unbound strip first tries the cache; if none is applied, the content is fetched
            // and the cache tried again. A bound strip only refreshes its carousel.
            if (!NovidadesStripHelper.isGridBound()) {
                if (!PanelHighlightsHelper.applyCachedStrip(activity)) {
                    invokeMainMethod(activity, "fetchHighlightsContent");
                    PanelHighlightsHelper.applyCachedStrip(activity);
                }
            } else {
                NovidadesStripHelper.refreshCarousel(main);
            }
            return;
        }
        if ("tab_movies".equals(tabName)) {
            invokeMainMethod(activity, "fetchMoviesDesignContent");
            return;
        }
        if ("tab_series".equals(tabName)) {
            invokeMainMethod(activity, "fetchSeriesDesignContent");
            return;
        }
        if ("tab_anime".equals(tabName)) {
            invokeMainMethod(activity, "fetchAnimeDesignContent");
            return;
        }
        // Kids builds its grid when not ready; otherwise only the banner is refreshed.
        if ("tab_kids_container".equals(tabName)) {
            if (!MainTabWarmupHelper.isKidsGridReady(main)) {
                MainTabWarmupHelper.applyKidsGridContent(main);
            } else {
                PanelMainBannerHelper.refreshKidsBannerOnTabShow(main);
            }
            return;
        }
        if ("tab_explore".equals(tabName)) {
            if (!MainTabWarmupHelper.isExploreGridReady(main)) {
                MainTabWarmupHelper.applyExploreGridContent(main);
            }
            // Explore always calls the instant path, after building the grid when needed.
            MainTabWarmupHelper.tryInstantExploreTab(main);
            return;
        }
        if ("tab_games".equals(tabName)) {
            GamesTabHelper.applyInstantOnTabFocus(main);
            return;
        }
    }

    /** Indica se a aba ainda precisa carregar conteúdo. */
    private static boolean needsContentReload(Activity activity, int tabId) {
        // Unresolvable ids and non-MainActivity activities (for the tab-specific checks) report
        // false. Live always reports true.
        String tabName = resourceEntryName(activity, tabId);
        if (tabName == null) {
            return false;
        }
        if ("tab_live".equals(tabName)) {
            return true;
        }
        if ("tab_highlights".equals(tabName)) {
            return !NovidadesStripHelper.isGridBound();
        }
        if ("tab_kids_container".equals(tabName)) {
            return activity instanceof MainActivity
                    && !MainTabWarmupHelper.isKidsGridReady((MainActivity) activity);
        }
        if ("tab_explore".equals(tabName)) {
            return activity instanceof MainActivity
                    && !MainTabWarmupHelper.isExploreGridReady((MainActivity) activity);
        }
        if ("tab_games".equals(tabName)) {
            return activity instanceof MainActivity
                    && !GamesTabHelper.isContentBound((MainActivity) activity);
        }
        // Movies (and series below) need a load when either the design is unbound or the catalog
        // is not ready.
        if ("tab_movies".equals(tabName)) {
            return activity instanceof MainActivity
                    && (!MainTabWarmupHelper.isMoviesDesignBound((MainActivity) activity)
                    || !MainTabWarmupHelper.isMoviesCatalogReady());
        }
        if ("tab_series".equals(tabName)) {
            return activity instanceof MainActivity
                    && (!MainTabWarmupHelper.isSeriesDesignBound((MainActivity) activity)
                    || !MainTabWarmupHelper.isSeriesCatalogReady());
        }
        // Other names fall back to their content root: a missing view, or one that is INVISIBLE or
        // GONE, counts as needing a load; no known root gives false.
        String root = MainGridLayoutHelper.contentRootForTab(tabName);
        if (root == null) {
            return false;
        }
        View container = findByName(activity, root);
        return container == null || container.getVisibility() != View.VISIBLE;
    }

    private static void invokeSelectTab(Activity activity, View tab) {
        resourceEntryName(activity, tab.getId());
        // The selection is marked through the chrome helper.
        TabInstantChromeHelper.markTabSelected(activity, tab);
    }

    /**
     * Embedded fetches are suppressed while selectTab runs. If selectTab cannot be called, the
     * layering fallback is used, and the flag is reset even when that fallback throws.
     */
    private static void invokeSelectTabLightForLive(Activity activity, View tab) {
        MainGridLayoutHelper.setSuppressEmbeddedFetch(true);
        try {
            Method m = activity.getClass().getDeclaredMethod("selectTab", View.class);
            m.setAccessible(true);
            m.invoke(activity, tab);
        } catch (Throwable ignored) {
            try {
                MainGridLayoutHelper.applyTabLayeringForSelectedTab(activity, tab, true);
            } catch (Throwable t) {
                MainGridLayoutHelper.setSuppressEmbeddedFetch(false);
                throw t;
            }
        }
        MainGridLayoutHelper.setSuppressEmbeddedFetch(false);
        notifyPresenceTabChanged(activity);
    }

    /**
     * Same suppression, but presence is notified only after a successful select or a successful
     * fallback, and the fallback path resets the flag in finally.
     */
    private static void invokeSelectTabNow(Activity activity, View tab) {
        MainGridLayoutHelper.setSuppressEmbeddedFetch(true);
        try {
            Method m = activity.getClass().getDeclaredMethod("selectTab", View.class);
            m.setAccessible(true);
            m.invoke(activity, tab);
            notifyPresenceTabChanged(activity);
        } catch (Throwable ignored) {
            try {
                MainGridLayoutHelper.applyTabLayeringForSelectedTab(activity, tab, true);
                notifyPresenceTabChanged(activity);
            } finally {
                MainGridLayoutHelper.setSuppressEmbeddedFetch(false);
            }
            return;
        }
        MainGridLayoutHelper.setSuppressEmbeddedFetch(false);
    }

    private static void setActiveTabId(Activity activity, int tabId) {
        try {
            // getDeclaredField searches only the runtime class, not superclasses; any failure
            // leaves the value unchanged.
            Field f = activity.getClass().getDeclaredField("activeTabId");
            f.setAccessible(true);
            f.setInt(activity, tabId);
        } catch (Throwable ignored) {
        }
    }

    private static int getActiveTabId(Activity activity) {
        try {
            // Same field lookup as the setter; any failure reads as NO_ID.
            Field f = activity.getClass().getDeclaredField("activeTabId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Throwable ignored) {
            return View.NO_ID;
        }
    }

    private static void invokeMainMethod(Activity activity, String name) {
        try {
            // Only a no-arg method declared on the runtime class is found; errors, including
            // exceptions thrown inside the method, are swallowed.
            Method m = activity.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    private static boolean shouldDeferHeavyWork(Activity activity) {
        try {
            // Looked up by class name at run time; a missing class or method, or a result that is
            // not Boolean.TRUE, means no deferral.
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LivePlaybackLowRamHelper");
            Method m = cls.getMethod("shouldDeferHeavyUiWork", Context.class);
            Object result = m.invoke(null, activity);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void resumeHeavyUiAfterLive(MainActivity activity) {
        if (activity == null) {
            return;
        }
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LivePlaybackLowRamHelper");
            Method m = cls.getMethod("onPlaybackStopping", Context.class);
            m.invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Switching to movies with the design bound, the catalog ready and no stale flag gives 0 ms;
     * the runnable then returns at its needsContentReload check. A NO_ID active tab uses the
     * TvFocusKit default.
     */
    private static long reloadDebounceMs(Activity activity) {
        int tabId = getActiveTabId(activity);
        if (tabId == View.NO_ID) {
            return TvFocusKit.tabReloadDebounceMs(activity);
        }
        if (!sPostProfileStale && !needsContentReload(activity, tabId)) {
            // Aba já carregada — troca instantânea sem esperar debounce.
            return 0L;
        }
        String tabName = resourceEntryName(activity, tabId);
        // Live skips the debounce even when it needs a load.
        if ("tab_live".equals(tabName)) {
            return 0L;
        }
        return TvFocusKit.tabReloadDebounceMs(activity);
    }

    private static boolean needsLegacyTiming(Context ctx) {
        return TvFocusKit.needsConstrainedHeavyWork(ctx);
    }

    private static String resourceEntryName(Activity activity, int id) {
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static View findByName(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return activity.findViewById(id);
    }

    /**
     * Calls the static AppPresenceHelper.refreshNow(Activity) reflectively; any lookup or call
     * failure is ignored.
     */
    private static void notifyPresenceTabChanged(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.AppPresenceHelper");
            cls.getMethod("refreshNow", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }
}
