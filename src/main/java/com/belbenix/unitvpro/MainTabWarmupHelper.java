/*
 * Prepares the main screen's browse tabs ahead of use so that each tab can appear as soon as it is
 * opened. The WARMED bitmask records which tabs have been prepared. A fingerprint taken when the
 * home bootstrap ends lets later calls skip all work while the catalog presence, slider count and
 * mask stay the same. The splash and sync entry points set volatile readiness flags.
 * scheduleWarmupOnMainThread then either runs one synchronous pass through ensureBrowseTabsWarmup,
 * or walks runWarmupSteps through steps 0 to 5 with delays between them, re-posting itself while
 * the movie or series lists are still empty. The per-tab entry points show cached layers at once
 * and bind grids from background threads that post back to the main looper, and private
 * MainActivity members are reached by reflection with failures swallowed.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class MainTabWarmupHelper {
    /**
     * Bit flags ORed into WARMED, each with its own bit, so that one int holds all six tabs; for
     * example, Movies plus Anime gives 1 | 4 = 5.
     */
    private static final int TAB_MOVIES   = 1;
    private static final int TAB_SERIES   = 1 << 1;
    private static final int TAB_ANIME    = 1 << 2;
    private static final int TAB_KIDS     = 1 << 3;
    private static final int TAB_NOVIDADES= 1 << 4;
    private static final int TAB_EXPLORE  = 1 << 5;

    /** Aguarda o catálogo VOD até ~12s (240 tentativas de 50ms). */
    private static final int VOD_WARMUP_WAIT_MAX = 240;

    /**
     * Bitmask of tabs already warmed. It is read without locking and updated either by
     * markWarmed's compare-and-set loop or by addAndGet after a bit test.
     */
    private static final AtomicInteger WARMED = new AtomicInteger();
    /**
     * Shared main-looper handler used for the delayed bound-state rechecks and for posting
     * background-thread results back to the UI.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set once scheduleWarmupOnMainThread gets past its null check and never cleared in this
     * class, so every later call in the same process returns at once.
     */
    private static volatile boolean sMainWarmupScheduled;
    private static volatile boolean sSplashPreWarmed;
    private static volatile boolean sIptvWarmupReady;
    private static volatile boolean sMainWarmupDone;
    private static volatile boolean sKidsContentBound;
    private static volatile boolean sExploreContentBound;
    /**
     * Snapshot taken by onHomeBootstrapComplete. While it is null, fingerprintUnchanged is false
     * and warmup always proceeds.
     */
    private static volatile String sWarmupFingerprint;
    /**
     * Wait counters for runWarmupSteps steps 0 and 1, one per catalog, so each may wait its own
     * 240 polls. They are reset whenever the step proceeds or the chain stops.
     */
    private static int moviesWarmupWaitRetries;
    private static int seriesWarmupWaitRetries;

    private MainTabWarmupHelper() {}

    /**
     * Builds "movies|series|slider|mask", where movies and series are 1 or 0 for a non-empty list.
     * For example, both lists loaded, 8 saved highlights and mask 3 give "1|1|8|3". Only presence
     * counts, not list size, so adding titles to an already non-empty catalog leaves the string
     * unchanged. A null context contributes 0 for the slider part.
     */
    public static String dataFingerprint(Context context) {
        int movies = hasMoviesInDataHolder() ? 1 : 0;
        int series = hasSeriesInDataHolder() ? 1 : 0;
        int sliderN = context != null
                ? context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .getInt("PANEL_HIGHLIGHT_COUNT", 0) : 0;
        int warmed = WARMED.get();
        return movies + "|" + series + "|" + sliderN + "|" + warmed;
    }

    /**
     * Clearing the snapshot makes fingerprintUnchanged return false, so the next scheduled warmup
     * or warmup step runs instead of returning early.
     */
    public static void invalidateWarmupFingerprint() {
        sWarmupFingerprint = null;
    }

    /** Marca a aba como aquecida sem somar a mesma flag duas vezes. */
    private static void markWarmed(int flag) {
        // Rereads and retries until no other thread changed the mask between the read and the
        // swap. ORing a bit that is already set is a no-op, whereas adding a set flag would carry
        // into the next bit.
        int current;
        do {
            current = WARMED.get();
        } while (!WARMED.compareAndSet(current, current | flag));
    }

    /** Chamado ao fim do bootstrap da Home. */
    public static void onHomeBootstrapComplete(MainActivity activity) {
        if (activity == null) {
            return;
        }
        // With this snapshot stored and sSplashPreWarmed set, scheduleWarmupOnMainThread and
        // runWarmupSteps stop early for as long as dataFingerprint keeps returning the same
        // string.
        sWarmupFingerprint = dataFingerprint(activity);
        sSplashPreWarmed = true;
        sMainWarmupDone = true;
        sIptvWarmupReady = false;
    }

    private static boolean fingerprintUnchanged(Context context) {
        String current = dataFingerprint(context);
        // A null snapshot never matches, so before the first bootstrap, or after invalidation,
        // this always reports a change.
        return sWarmupFingerprint != null && sWarmupFingerprint.equals(current);
    }

    /** Cards Kids já montados na home. */
    public static boolean isKidsGridReady(MainActivity activity) {
        return KidsExploreGridHelper.isKidsGridBound(activity);
    }

    /** Cards Explorar + slot especial montados na home. */
    public static boolean isExploreGridReady(MainActivity activity) {
        return KidsExploreGridHelper.isExploreGridBound(activity)
                && KidsExploreGridHelper.isExploreSpecialBound(activity);
    }

    private static void syncKidsBoundState(MainActivity activity) {
        // Caches the bound state read from the views. warmupKidsAndExploreContent reads this flag
        // to decide whether to rebind Kids and set its bit.
        sKidsContentBound = KidsExploreGridHelper.isKidsGridBound(activity);
    }

    private static void syncExploreBoundState(MainActivity activity) {
        sExploreContentBound = KidsExploreGridHelper.isExploreGridBound(activity)
                && KidsExploreGridHelper.isExploreSpecialBound(activity);
    }

    /** Catálogo VOD já carregado na RAM — pode montar Kids/Explore agora. */
    private static boolean isVodCatalogReady() {
        // If the loaded check throws, only a non-empty movie list is required, so a failing
        // DataHolder call does not keep the ensure*ContentIfNeeded polls waiting.
        try {
            return DataHolder.INSTANCE.isDataLoaded() && hasMoviesInDataHolder();
        } catch (Throwable ignored) {
            return hasMoviesInDataHolder();
        }
    }

    /** ImageView com o id informado já tem imagem. */
    private static boolean hasPosterDrawable(Activity activity, String idName) {
        if (activity == null) {
            return false;
        }
        // Resolves the view id by name at runtime. An unknown name gives 0, and a view that is
        // missing, is not an ImageView or has no drawable reads as not bound.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            return false;
        }
        View view = activity.findViewById(id);
        if (!(view instanceof ImageView)) {
            return false;
        }
        return ((ImageView) view).getDrawable() != null;
    }

    private static boolean verifyKidsGridPostersBound(Activity activity) {
        // True as soon as any one of the three Kids images already has a drawable.
        return hasPosterDrawable(activity, "iv_kids_small2")
                || hasPosterDrawable(activity, "iv_kids_small3")
                || hasPosterDrawable(activity, "iv_kids_rect1");
    }

    private static boolean verifyExploreGridPostersBound(Activity activity) {
        return KidsExploreGridHelper.isExploreGridBound(activity)
                && KidsExploreGridHelper.isExploreSpecialBound(activity);
    }

    /** Monta Kids e reconfere o estado vinculado após um curto atraso. */
    public static void applyKidsGridContent(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The bound flag is not set here. scheduleKidsBoundRecheck reads it back from the views
        // 350 ms later, so sKidsContentBound keeps its previous value until that recheck runs.
        KidsExploreGridHelper.bindKidsGrid(activity);
        PanelMainBannerHelper.refreshKidsBannerOnTabShow(activity);
        scheduleKidsBoundRecheck(activity);
    }

    public static void applyExploreGridContent(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // As with Kids, sExploreContentBound is refreshed only by the recheck 350 ms later, not by
        // this bind.
        KidsExploreGridHelper.bindExploreGrid(activity);
        scheduleExploreBoundRecheck(activity);
    }

    private static void scheduleKidsBoundRecheck(final MainActivity activity) {
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted runnable keeps the activity reference until it runs, so a finishing
                // activity is checked before its views are read.
                if (activity.isFinishing()) {
                    return;
                }
                syncKidsBoundState(activity);
            }
        }, 350L);
    }

    private static void scheduleExploreBoundRecheck(final MainActivity activity) {
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                syncExploreBoundState(activity);
            }
        }, 350L);
    }

    /** Aba Kids: camadas + cache instantâneo; grid via warmup em segundo plano. */
    public static boolean tryInstantKidsTab(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        // The Kids bit is marked as soon as the tab opens, before any grid is bound. The method
        // returns true for every non-null activity, and the grid bind is left to
        // scheduleBrowseTabWarmup.
        onKidsTabOpened(activity);
        MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, "tab_kids_container");
        KidsExploreGridHelper.applyPosterCacheInstant(activity, true);
        // While the home bootstrap is still running without a movie catalog, only the cached
        // posters are shown and no background bind is scheduled.
        if (HomeBootstrapProgressHelper.isActive()
                && !KidsExploreGridHelper.isMoviesCatalogReady(activity)) {
            return true;
        }
        // The banner is refreshed here only for a grid that is already bound. The background job
        // refreshes it again after binding.
        if (isKidsGridReady(activity)) {
            PanelMainBannerHelper.refreshKidsBannerOnTabShow(activity);
        }
        scheduleBrowseTabWarmup(activity, /* kids */ true);
        return true;
    }

    /** Aba Explorar: camadas + cache instantâneo; grid via warmup em segundo plano. */
    public static boolean tryInstantExploreTab(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        // Unlike Kids, Explore returns without scheduling a background warmup when its grid and
        // special slot are already bound.
        markWarmed(TAB_EXPLORE);
        MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, "tab_explore");
        KidsExploreGridHelper.applyPosterCacheInstant(activity, false);
        KidsExploreGridHelper.applyExploreAdultosStaticPoster(activity);
        if (HomeBootstrapProgressHelper.isActive()
                && !KidsExploreGridHelper.isMoviesCatalogReady(activity)) {
            return true;
        }
        if (isExploreGridReady(activity)) {
            return true;
        }
        scheduleBrowseTabWarmup(activity, /* kids */ false);
        return true;
    }

    /** Monta Kids/Explore só quando ainda não estão montados (fallback). */
    public static void ensureKidsContentIfNeeded(final MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The flag is synced directly here instead of waiting for the 350 ms recheck.
        if (isKidsGridReady(activity)) {
            sKidsContentBound = true;
            return;
        }
        // Polls every 100 ms with no cap, re-entering this method each time. The loop ends only
        // when the activity is finishing, the grid turns out to be bound, or the catalog becomes
        // ready and the bind runs.
        if (!isVodCatalogReady()) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureKidsContentIfNeeded(activity);
                }
            }, 100L);
            return;
        }
        applyKidsGridContent(activity);
    }

    public static void ensureExploreContentIfNeeded(final MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isExploreGridReady(activity)) {
            sExploreContentBound = true;
            return;
        }
        if (!isVodCatalogReady()) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureExploreContentIfNeeded(activity);
                }
            }, 100L);
            return;
        }
        applyExploreGridContent(activity);
    }

    /** Prepara Kids/Explore apenas quando o catálogo VOD já está na RAM. */
    private static void warmupKidsAndExploreContent(MainActivity activity) {
        // Each grid is rebound while its bit is missing or its cached bound flag is false. Because
        // those flags change only in the delayed rechecks, the test right after apply* sees the
        // state from an earlier recheck, and the bit is set on a later pass once a recheck has
        // observed the bound views. Explore is handled before Kids.
        if (activity == null || !isVodCatalogReady()) {
            return;
        }
        if ((WARMED.get() & TAB_EXPLORE) == 0 || !sExploreContentBound) {
            applyExploreGridContent(activity);
            if (sExploreContentBound) {
                markWarmed(TAB_EXPLORE);
            }
        }
        if ((WARMED.get() & TAB_KIDS) == 0 || !sKidsContentBound) {
            applyKidsGridContent(activity);
            if (sKidsContentBound) {
                markWarmed(TAB_KIDS);
            }
        }
    }

    /**
     * Chamado após a sincronização IPTV.
     * Pré-carrega fundos das abas e o cache de jogos, exceto em aparelhos que pulam o warmup pesado.
     */
    public static void warmupAfterIptvSync(Context context) {
        if (context == null) {
            return;
        }
        HomeTabRotationHelper.onNewAppLaunch(context);
        // The ready flag is set before the low-RAM check, so devices that skip the heavy preloads
        // still get the 0 ms fast branch in scheduleWarmupOnMainThread. The preloads use the
        // application context, so no activity is retained.
        sIptvWarmupReady = true;
        if (LowRamDeviceHelper.shouldSkipHeavyWarmup(context)) {
            return;
        }
        preloadTabBackgrounds(context.getApplicationContext());
        preloadGamesCache(context.getApplicationContext());
    }

    /**
     * Chamado ao fim da splash: prepara os itens de Novidades em cache
     * e busca em segundo plano as capas de navegação que faltam.
     */
    public static void onSplashBootstrapComplete(Context context) {
        if (context == null) {
            return;
        }
        sIptvWarmupReady = true;
        sSplashPreWarmed = true;
        // The Novidades bit is marked only when a highlights cache exists to prepare from.
        if (PanelHighlightsHelper.hasCache(context)) {
            PanelHighlightsHelper.prepareCachedItemsOnly(context);
            markWarmed(TAB_NOVIDADES);
        }
        // The prefetch runs on its own thread and may block it for up to 12,000 ms, so this method
        // returns without waiting for it.
        if (!BrowseSplashPrefetchHelper.hasAllBrowsePosterCaches(context)) {
            final Context app = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BrowseSplashPrefetchHelper.prefetchBlocking(app, 12_000L);
                }
            }, "browse-prefetch-splash-bg").start();
        }
    }

    public static boolean isSplashPreWarmed() {
        return sSplashPreWarmed;
    }

    public static void warmupDuringSync(Context context) {
        if (context == null) {
            return;
        }
        HomeTabRotationHelper.onNewAppLaunch(context);
        // The slider is hydrated from disk first on every path, including low-RAM devices, which
        // then only prepare already cached highlight items.
        hydrateSliderFromDisk(context);

        if (LowRamDeviceHelper.shouldSkipHeavyWarmup(context)) {
            if (PanelHighlightsHelper.hasCache(context)) {
                PanelHighlightsHelper.prepareCachedItemsOnly(context);
            }
            return;
        }

        // Without a highlights cache, the forced sync runs on the caller's thread in place of the
        // Novidades preload. The tab backgrounds and the games cache follow in both cases.
        if (!PanelHighlightsHelper.hasCache(context)) {
            PanelHighlightsHelper.syncForcedBlocking(context);
        } else {
            PanelHighlightsHelper.preloadNovidadesItems(context);
        }
        preloadTabBackgrounds(context);
        preloadGamesCache(context.getApplicationContext());
    }

    public static void scheduleWarmupOnMainThread(final MainActivity activity) {
        if (activity == null || sMainWarmupScheduled) {
            return;
        }
        // The one-shot flag is set before the bootstrap check, so a call made while the home
        // bootstrap is active uses up the single chance and schedules nothing.
        sMainWarmupScheduled = true;

        if (HomeBootstrapProgressHelper.isActive()) {
            return;
        }

        // After a splash pre-warm with unchanged data, the pass is declared done without touching
        // any tab.
        if (sSplashPreWarmed && fingerprintUnchanged(activity)) {
            sMainWarmupDone = true;
            return;
        }

        if (LowRamDeviceHelper.shouldSkipHeavyWarmup(activity) && isOnLiveTab(activity)) {
            return;
        }

        // The runnable is posted through the decor view. With no window there is nothing to post
        // to and warmup is skipped.
        View decorView = activity.getWindow() != null
                ? activity.getWindow().getDecorView() : null;
        if (decorView == null) {
            return;
        }

        // Runs after 0 ms when either ready flag was set at scheduling time, otherwise after 350
        // ms. The flags are read again inside the runnable, so they may have changed by then.
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // Fast branch after a splash or IPTV sync: one synchronous ensureBrowseTabsWarmup
                // pass instead of the stepped chain, and the sync flag is cleared once consumed.
                if (sSplashPreWarmed || sIptvWarmupReady) {
                    ensureBrowseTabsWarmup(activity);
                    restoreLiveTabIfActive(activity);
                    sMainWarmupDone = true;
                    sIptvWarmupReady = false;
                    return;
                }
                // A pass has already finished, so it is redone only when the movies or series
                // design is missing from the screen.
                if (sMainWarmupDone) {
                    if (!isMoviesDesignBound(activity) || !isSeriesDesignBound(activity)) {
                        ensureBrowseTabsWarmup(activity);
                    }
                    return;
                }
                // Otherwise the stepped chain starts at the first tab that still needs work.
                int startStep = warmupStartStep(activity);
                runWarmupSteps(activity, startStep);
            }
        }, sSplashPreWarmed || sIptvWarmupReady ? 0L : 350L);
    }

    /** Capa de filme / poster principal já montado na tela Filmes. */
    public static boolean isMoviesDesignBound(MainActivity activity) {
        return hasPosterDrawable(activity, "iv_banner");
    }

    /** Capa de série / poster principal já montado na tela Séries. */
    public static boolean isSeriesDesignBound(MainActivity activity) {
        // Either of the two series images having a drawable counts as bound. Otherwise a non-blank
        // banner title counts, so "  " trims to empty and reads as unbound. The banner image is
        // the fallback only when the title view is absent or is not a TextView.
        if (activity == null) {
            return false;
        }
        if (hasPosterDrawable(activity, "iv_series_novelas")
                || hasPosterDrawable(activity, "iv_series_globoplay")) {
            return true;
        }
        int titleId = activity.getResources().getIdentifier(
                "tv_series_banner_title", "id", activity.getPackageName());
        if (titleId == 0) {
            return hasPosterDrawable(activity, "iv_series_banner");
        }
        View titleView = activity.findViewById(titleId);
        if (!(titleView instanceof TextView)) {
            return hasPosterDrawable(activity, "iv_series_banner");
        }
        CharSequence title = ((TextView) titleView).getText();
        return title != null && title.toString().trim().length() > 0;
    }

    public static void ensureMoviesWarmup(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // With an empty movie list nothing happens. When movies exist, the fetch runs on every
        // call even if the tab is already warmed, and the bit is added only after testing that it
        // is clear.
        if (!hasMoviesInDataHolder()) {
            return;
        }
        invokeFetch(activity, "fetchMoviesDesignContent");
        if ((WARMED.get() & TAB_MOVIES) == 0) {
            WARMED.addAndGet(TAB_MOVIES);
        }
    }

    public static void ensureSeriesWarmup(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!hasSeriesInDataHolder()) {
            return;
        }
        invokeFetch(activity, "fetchSeriesDesignContent");
        if ((WARMED.get() & TAB_SERIES) == 0) {
            WARMED.addAndGet(TAB_SERIES);
        }
    }

    public static void ensureBrowseTabsWarmup(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (LowRamDeviceHelper.shouldSkipHeavyWarmup(activity) && isOnLiveTab(activity)) {
            return;
        }
        // Synchronous, single-pass alternative to runWarmupSteps. Movies and Series are tested
        // against one mask snapshot, while Anime and Novidades reread the mask because
        // warmupKidsAndExploreContent may change it in between. When both lists are empty, the
        // stepped chain starts from step 0 and waits for the catalog.
        if (hasMoviesInDataHolder() || hasSeriesInDataHolder()) {
            int warmed = WARMED.get();
            if ((warmed & TAB_MOVIES) == 0 && hasMoviesInDataHolder()) {
                invokeFetch(activity, "fetchMoviesDesignContent");
                WARMED.addAndGet(TAB_MOVIES);
            }
            if ((warmed & TAB_SERIES) == 0 && hasSeriesInDataHolder()) {
                invokeFetch(activity, "fetchSeriesDesignContent");
                WARMED.addAndGet(TAB_SERIES);
            }
            // Kids and Explore are attempted only if isVodCatalogReady, even though this branch
            // may have been entered with series alone.
            warmupKidsAndExploreContent(activity);
            if ((WARMED.get() & TAB_ANIME) == 0) {
                invokeFetch(activity, "fetchAnimeDesignContent");
                WARMED.addAndGet(TAB_ANIME);
            }
            if ((WARMED.get() & TAB_NOVIDADES) == 0) {
                PanelHighlightsHelper.prepareCachedItemsOnly(activity);
                WARMED.addAndGet(TAB_NOVIDADES);
            }
            prebindGamesTabIfCached(activity);
            return;
        }
        runWarmupSteps(activity, 0);
    }

    /** Monta UI Jogos a partir do cache e revincula os grids Kids/Explorar. */
    private static void prebindGamesTabIfCached(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Each group has its own try, so a games failure does not stop the Kids and Explore binds.
        // Those two are bound here without the 350 ms recheck.
        try {
            GamesTabHelper.bindFromCacheQuiet(activity);
        } catch (Throwable ignored) {
        }
        try {
            KidsExploreGridHelper.bindKidsGrid(activity);
            KidsExploreGridHelper.bindExploreGrid(activity);
        } catch (Throwable ignored) {
        }
    }

    private static int warmupStartStep(MainActivity activity) {
        // Picks the first runWarmupSteps step. Mask 0 with both lists loaded gives 0, mask 1 with
        // series loaded gives 1, and mask 3 gives 2. Step 2 is also returned whenever neither list
        // has pending work, including when both are empty.
        int warmed = WARMED.get();
        if ((warmed & TAB_SERIES) == 0 && hasSeriesInDataHolder()) {
            return (warmed & TAB_MOVIES) == 0 && hasMoviesInDataHolder() ? 0 : 1;
        }
        if ((warmed & TAB_MOVIES) == 0 && hasMoviesInDataHolder()) {
            return 1;
        }
        return 2;
    }

    /**
     * Warmup em cadeia com delay entre abas.
     * 0=Filmes, 1=Series, 2=Anime + Kids/Explore, 3=Kids/Explore, 4=Novidades, 5=Jogos + aba Ao Vivo.
     */
    private static void runWarmupSteps(final MainActivity activity, final int step) {
        // Every run first checks three stop conditions: a finishing activity, an unchanged
        // fingerprint after splash, and a low-RAM device on the Live tab. Each condition ends the
        // chain and resets both wait counters. Otherwise each step posts the next one after
        // LowRamDeviceHelper.warmupStepDelayMs.
        if (activity.isFinishing()) {
            moviesWarmupWaitRetries = 0;
            seriesWarmupWaitRetries = 0;
            return;
        }
        if (fingerprintUnchanged(activity) && sSplashPreWarmed) {
            moviesWarmupWaitRetries = 0;
            seriesWarmupWaitRetries = 0;
            sMainWarmupDone = true;
            sIptvWarmupReady = false;
            return;
        }
        if (LowRamDeviceHelper.shouldSkipHeavyWarmup(activity) && isOnLiveTab(activity)) {
            moviesWarmupWaitRetries = 0;
            seriesWarmupWaitRetries = 0;
            sMainWarmupDone = true;
            sIptvWarmupReady = false;
            return;
        }
        // A fresh handler on the main looper; its posts land on the same queue as MAIN.
        final Handler handler = new Handler(Looper.getMainLooper());

        switch (step) {
            case 0:
                // Movies are already on screen and loaded, so the fetch is skipped and the chain
                // moves on.
                if (isMoviesDesignBound(activity) && hasMoviesInDataHolder()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runWarmupSteps(activity, 1);
                        }
                    }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                    return;
                }
                // Re-polls every 50 ms while the list is empty. After 240 polls (about 12 s plus
                // queue time) the condition fails, and the fetch runs even with no movies. In that
                // case the bit stays clear because of the check below.
                if (!hasMoviesInDataHolder() && moviesWarmupWaitRetries < VOD_WARMUP_WAIT_MAX) {
                    moviesWarmupWaitRetries++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runWarmupSteps(activity, 0);
                        }
                    }, 50L);
                    return;
                }
                // Reset before moving on, so a later chain gets the full wait again.
                moviesWarmupWaitRetries = 0;
                invokeFetch(activity, "fetchMoviesDesignContent");
                if (hasMoviesInDataHolder()) {
                    markWarmed(TAB_MOVIES);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runWarmupSteps(activity, 1);
                    }
                }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                break;
            case 1:
                // Same pattern as step 0 for series, using its own counter.
                if (isSeriesDesignBound(activity) && hasSeriesInDataHolder()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runWarmupSteps(activity, 2);
                        }
                    }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                    return;
                }
                if (!hasSeriesInDataHolder() && seriesWarmupWaitRetries < VOD_WARMUP_WAIT_MAX) {
                    seriesWarmupWaitRetries++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runWarmupSteps(activity, 1);
                        }
                    }, 50L);
                    return;
                }
                seriesWarmupWaitRetries = 0;
                invokeFetch(activity, "fetchSeriesDesignContent");
                if (hasSeriesInDataHolder()) {
                    markWarmed(TAB_SERIES);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runWarmupSteps(activity, 2);
                    }
                }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                break;
            case 2:
                // The Anime bit is marked unconditionally after the fetch attempt, and the first
                // Kids/Explore attempt follows.
                invokeFetch(activity, "fetchAnimeDesignContent");
                markWarmed(TAB_ANIME);
                warmupKidsAndExploreContent(activity);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runWarmupSteps(activity, 3);
                    }
                }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                break;
            case 3:
                // Repeated so that bound flags refreshed by the rechecks queued in step 2 can now
                // set the Kids and Explore bits.
                warmupKidsAndExploreContent(activity);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runWarmupSteps(activity, 4);
                    }
                }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                break;
            case 4:
                // Only already cached highlight items are prepared; the bit is set regardless of
                // whether any existed.
                PanelHighlightsHelper.prepareCachedItemsOnly(activity);
                markWarmed(TAB_NOVIDADES);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runWarmupSteps(activity, 5);
                    }
                }, LowRamDeviceHelper.warmupStepDelayMs(activity));
                break;
            case 5:
                // Terminal step: nothing further is posted, and the Live tab layout is restored if
                // it is the active tab.
                prebindGamesTabIfCached(activity);
                restoreLiveTabIfActive(activity);
                sMainWarmupDone = true;
                sIptvWarmupReady = false;
                break;
            default:
                break;
        }
    }

    /** Aplica layout Filmes somente quando o catálogo já está na RAM. */
    public static boolean applyMoviesLayoutIfReady(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        // With no movies yet, this returns false and starts a background wait. A new waiting
        // thread is started on every such call. Otherwise the fetch runs only when the design is
        // missing, and the result is read back from the views.
        if (!hasMoviesInDataHolder()) {
            scheduleVodMoviesWarmup(activity);
            return false;
        }
        if (!isMoviesDesignBound(activity)) {
            ensureMoviesWarmup(activity);
        }
        return isMoviesDesignBound(activity);
    }

    /** Aplica layout Séries somente quando o catálogo já está na RAM. */
    public static boolean applySeriesLayoutIfReady(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        // Mirrors the movies path, using the series list and the series design checks.
        if (!hasSeriesInDataHolder()) {
            scheduleVodSeriesWarmup(activity);
            return false;
        }
        if (!isSeriesDesignBound(activity)) {
            ensureSeriesWarmup(activity);
        }
        return isSeriesDesignBound(activity);
    }

    public static boolean isMoviesCatalogReady() {
        return hasMoviesInDataHolder();
    }

    public static boolean isSeriesCatalogReady() {
        return hasSeriesInDataHolder();
    }

    private static void scheduleVodMoviesWarmup(final MainActivity activity) {
        final Context appCtx = activity.getApplicationContext();
        // Polls every 120 ms for up to 15,000 ms, asking the refresh runner through reflection to
        // start on each iteration, for about 125 iterations at most. It then posts to the main
        // thread whether or not movies arrived. ensureMoviesWarmup does nothing on an empty list,
        // and the chrome is applied only once the banner is bound.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long deadline = System.currentTimeMillis() + 15_000L;
                    while (System.currentTimeMillis() < deadline
                            && !hasMoviesInDataHolder()) {
                        try {
                            Class<?> runner = Class.forName(
                                    "com.belbenix.unitvpro.SplashVodRefreshRunner");
                            runner.getMethod("startIfNeeded", Context.class)
                                    .invoke(null, appCtx);
                        } catch (Throwable ignored) {
                        }
                        try {
                            Thread.sleep(120L);
                        } catch (InterruptedException e) {
                            // Interruption restores the interrupt flag and ends the thread without
                            // posting the main-thread follow-up.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        ensureMoviesWarmup(activity);
                        applyCachedMoviesChromeInstant(activity);
                    }
                });
            }
        }, "movies-vod-warmup").start();
    }

    private static void scheduleVodSeriesWarmup(final MainActivity activity) {
        final Context appCtx = activity.getApplicationContext();
        // Same 15,000 ms polling loop as for movies, ending when the series list is non-empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long deadline = System.currentTimeMillis() + 15_000L;
                    while (System.currentTimeMillis() < deadline
                            && !hasSeriesInDataHolder()) {
                        try {
                            Class<?> runner = Class.forName(
                                    "com.belbenix.unitvpro.SplashVodRefreshRunner");
                            runner.getMethod("startIfNeeded", Context.class)
                                    .invoke(null, appCtx);
                        } catch (Throwable ignored) {
                        }
                        try {
                            Thread.sleep(120L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        ensureSeriesWarmup(activity);
                        applyCachedSeriesChromeInstant(activity);
                    }
                });
            }
        }, "series-vod-warmup").start();
    }

    /** Abertura Filmes: banner + posters laterais, quando o design já está montado. */
    public static void applyCachedMoviesChromeInstant(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Applied only when the banner image already holds a drawable, so cached chrome is never
        // shown over an unbuilt layout.
        if (!isMoviesDesignBound(activity)) {
            return;
        }
        PanelMainBannerHelper.refreshMoviesBannerOnTabShow(activity);
        VodTabBannerHelper.applyMoviesSidePosters(activity);
    }

    /** Abertura Séries: banner + posters laterais, quando o design já está montado. */
    public static void applyCachedSeriesChromeInstant(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Guarded by isSeriesDesignBound, which may accept a non-blank title alone.
        if (!isSeriesDesignBound(activity)) {
            return;
        }
        PanelMainBannerHelper.refreshSeriesBannerOnTabShow(activity);
        VodTabBannerHelper.applySeriesSidePosters(activity);
    }

    public static void onAnimeTabOpened(MainActivity activity) {
        if (activity == null) {
            return;
        }
        // Only records the Anime bit; no views are touched.
        markWarmed(TAB_ANIME);
    }

    /** Abertura Anime: camadas + cache instantâneo; grid via warmup em segundo plano. */
    public static boolean tryInstantAnimeTab(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        onAnimeTabOpened(activity);
        MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, "tab_anime");
        AnimeGridHelper.applyPosterCacheInstant(activity);
        // During the home bootstrap, the background bind is skipped only when the series catalog
        // is not ready, as reported by AnimeGridHelper.
        if (HomeBootstrapProgressHelper.isActive()
                && !AnimeGridHelper.isSeriesCatalogReady(activity)) {
            return true;
        }
        scheduleAnimeTabWarmup(activity);
        return true;
    }

    private static void scheduleBrowseTabWarmup(final MainActivity activity, final boolean kids) {
        final Context appCtx = activity.getApplicationContext();
        // Prefetches only when the matching poster cache is missing, which may block this worker
        // for up to 12,000 ms. All failures are swallowed, so the main-thread apply and bind are
        // always posted. Only the Kids path also refreshes its banner.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (kids) {
                        if (!BrowseSplashPrefetchHelper.hasKidsPosterCache(appCtx)) {
                            BrowseSplashPrefetchHelper.prefetchBlocking(appCtx, 12_000L);
                        }
                    } else {
                        if (!BrowseSplashPrefetchHelper.hasExplorePosterCache(appCtx)) {
                            BrowseSplashPrefetchHelper.prefetchBlocking(appCtx, 12_000L);
                        }
                    }
                } catch (Throwable ignored) {
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (kids) {
                            KidsExploreGridHelper.applyPosterCacheInstant(activity, true);
                            KidsExploreGridHelper.bindKidsGrid(activity);
                            PanelMainBannerHelper.refreshKidsBannerOnTabShow(activity);
                        } else {
                            KidsExploreGridHelper.applyPosterCacheInstant(activity, false);
                            KidsExploreGridHelper.bindExploreGrid(activity);
                        }
                    }
                });
            }
        }, kids ? "kids-tab-warmup" : "explore-tab-warmup").start();
    }

    private static void scheduleAnimeTabWarmup(final MainActivity activity) {
        final Context appCtx = activity.getApplicationContext();
        // Same pattern as scheduleBrowseTabWarmup, using the anime poster cache and the anime grid
        // bind.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!BrowseSplashPrefetchHelper.hasAnimePosterCache(appCtx)) {
                        BrowseSplashPrefetchHelper.prefetchBlocking(appCtx, 12_000L);
                    }
                } catch (Throwable ignored) {
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        AnimeGridHelper.applyPosterCacheInstant(activity);
                        AnimeGridHelper.bindAnimeGrid(activity);
                    }
                });
            }
        }, "anime-tab-warmup").start();
    }

    public static void onKidsTabOpened(MainActivity activity) {
        if (activity == null) {
            return;
        }
        markWarmed(TAB_KIDS);
    }

    /** Mesmo que {@link #tryInstantAnimeTab}. */
    public static boolean applyAnimeLayoutIfReady(MainActivity activity) {
        return tryInstantAnimeTab(activity);
    }

    /** Mesmo que {@link #tryInstantKidsTab}. */
    public static boolean applyKidsLayoutIfReady(MainActivity activity) {
        return tryInstantKidsTab(activity);
    }

    /** Abre a tela Novidades imediatamente. */
    public static boolean showNovidadesTabIfReady(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        // Returns true for any non-null activity without checking whether the highlights are
        // prepared.
        MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, "tab_highlights");
        return true;
    }

    /** Abre Explorar instantaneamente e monta o conteúdo se ainda faltar. */
    public static boolean showExploreTabIfReady(MainActivity activity) {
        if (!tryInstantExploreTab(activity)) {
            return false;
        }
        // tryInstantExploreTab returns false only for a null activity. After it, the content is
        // bound through the polling fallback if still missing.
        ensureExploreContentIfNeeded(activity);
        return true;
    }

    private static boolean hasMoviesInDataHolder() {
        // A null list counts as empty, so a catalog that has not yet been created reads as not
        // loaded.
        return countList(DataHolder.INSTANCE.getAllMovies()) > 0;
    }

    private static boolean hasSeriesInDataHolder() {
        return countList(DataHolder.INSTANCE.getAllSeries()) > 0;
    }

    /**
     * Package-level views of the same presence checks, for callers outside this class.
     */
    static boolean hasMoviesCatalogFallback() {
        return hasMoviesInDataHolder();
    }

    static boolean hasSeriesCatalogFallback() {
        return hasSeriesInDataHolder();
    }

    private static int countList(List<?> list) {
        return list == null ? 0 : list.size();
    }

    private static void showGrid(Activity activity, String gridIdName) {
        // Does nothing during the home bootstrap. It hides every grid through reflection, shows
        // the grid whose id name resolves, then pauses the activity's player field if one exists.
        // Each reflective failure is ignored.
        if (HomeBootstrapProgressHelper.isActive()) {
            return;
        }
        hideAllGridsSafe(activity);
        int gridId = activity.getResources().getIdentifier(gridIdName, "id", activity.getPackageName());
        if (gridId != 0) {
            View grid = activity.findViewById(gridId);
            if (grid != null) {
                grid.setVisibility(View.VISIBLE);
            }
        }
        try {
            Field playerField = activity.getClass().getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(activity);
            if (player != null) {
                player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, false);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void hideAllGridsSafe(Activity activity) {
        try {
            Method m = activity.getClass().getDeclaredMethod("hideAllGrids");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    private static void restoreLiveTabIfActive(MainActivity activity) {
        if (!isOnLiveTab(activity)) {
            return;
        }
        // Restores the Live layout only when the active tab id matches the Live tab.
        restoreLiveTab(activity);
    }

    private static void restoreLiveTab(MainActivity activity) {
        try {
            // The private layout method is called reflectively, and the two layering calls below
            // run even if that call fails.
            Method m = activity.getClass().getDeclaredMethod("showTvLayout");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }

        MainGridLayoutHelper.hideNovidadesUi(activity);
        MainGridLayoutHelper.ensureLiveTabLayering(activity);
    }

    private static boolean isOnLiveTab(MainActivity activity) {
        if (activity == null) {
            return false;
        }
        int tabId = activity.getResources().getIdentifier("tab_live", "id", activity.getPackageName());
        // A failed read of activeTabId returns 0, and an unresolved tab id is also 0; both count
        // as not on the Live tab.
        return tabId != 0 && getActiveTabId(activity) == tabId;
    }

    private static int getActiveTabId(MainActivity activity) {
        try {
            Field f = MainActivity.class.getDeclaredField("activeTabId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void invokeFetch(MainActivity activity, String methodName) {
        try {
            // Looks up only a no-arg method declared on MainActivity itself. A missing name or an
            // exception inside the fetch is swallowed, so callers still set their bits afterwards.
            Method m = MainActivity.class.getDeclaredMethod(methodName);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    private static void preloadGamesCache(Context context) {
        try {
            // Starts the games preload without waiting; any failure is ignored.
            GamesTabHelper.startLaunchPreloadAsync(context);
        } catch (Throwable ignored) {
        }
    }

    /** Pré-carregamento síncrono do cache de jogos, limitado por timeout. */
    public static void preloadGamesCacheBlocking(Context context, long timeoutMs) {
        if (context == null) {
            return;
        }
        try {
            // Blocks the caller for up to timeoutMs while the games data is made ready; failures
            // are ignored.
            GamesTabHelper.ensureReadyBeforeMainOpen(context, timeoutMs);
        } catch (Throwable ignored) {
        }
    }

    /** Carrega o slider salvo em disco. */
    private static void hydrateSliderFromDisk(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Resolved by name and called as a static method with the application context; any
            // reflective failure leaves the slider unhydrated.
            Class<?> sync = Class.forName("com.belbenix.unitvpro.PanelSliderSyncHelper");
            sync.getMethod("hydrateFromDisk", Context.class)
                    .invoke(null, context.getApplicationContext());
        } catch (Throwable ignored) {
        }
    }

    private static void preloadTabBackgrounds(Context context) {
        // Skipped entirely on legacy TV profiles and low-RAM devices.
        if (context == null || TvCompatProfile.isLegacy() || LowRamDeviceHelper.isLowRam(context)) {
            return;
        }
        String[] backgrounds = new String[]{
                "bg_main",
                "bg_games_brazil_flag",
                "bg_movies",
                "bg_series",
                "bg_news",
                "bg_novidades",
                "bg_kids",
                "bg_animes",
                "bg_anime"
        };
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        for (String name : backgrounds) {
            try {
                // Names without a drawable resolve to 0 and are skipped. Each decoded bitmap is
                // recycled at once, so no pixels are kept after this loop. Every name has its own
                // try, so a decode failure does not stop the remaining names.
                int id = resources.getIdentifier(name, "drawable", packageName);
                if (id > 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
