/*
 * Decides which content root of the main screen is on top when the user changes tabs. It finds
 * views by resource name, shows the chosen tab's root and hides the rest, resets card elevation,
 * brings the chosen root to the front, and blocks or unblocks descendant focus. Browse tabs go
 * through ensureBrowseTabLayering (full) or ensureBrowseTabLayeringInstant (shell now, the rest
 * posted to the main looper). The Live tab goes through ensureLiveTabLayering, then
 * prepareLiveTvTab or prepareLiveTvTabInstant. Live player work is delegated by reflection, and
 * each reflective call swallows failures, so a missing method only skips that step. Static flags
 * carry mute, debounce and switch-in-progress state between calls and posted Runnables.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Grid principal (explore) ↔ faixa Novidades ↔ re-ancoragem de cards ao trocar de aba.
 */
public final class MainGridLayoutHelper {

    private MainGridLayoutHelper() {}

    /**
     * Handler on the main looper. Every deferred step in this class is posted here, so it runs on
     * the main thread after the current call returns.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The one pending Live finish Runnable. scheduleLiveTvTabFinish removes it before posting a
     * new one, so rapid switches leave at most one queued; the Runnable clears it as its first
     * step.
     */
    private static Runnable sPendingLiveFinish;
    /**
     * Uptime in ms of the last Live prepare. Read by wasLiveTabPreparedRecently and the debounce
     * in prepareLiveTvTab; written by prepareLiveTvTab and by the finally block of
     * prepareLiveTvTabInstant. It starts at 0.
     */
    private static long sLastPrepareLiveTvAt;
    /**
     * Reentrancy guard. While true, both prepare methods return at once, so a helper they call
     * cannot start a second prepare.
     */
    private static boolean sPrepareLiveTvInProgress;

    /**
     * While true, prepareLiveTvTab returns early and applyTabLayeringForSelectedTab skips the Live
     * prepare. Highlight fetches are also skipped in the full and deferred browse paths, but views
     * are still layered.
     */
    public static void setSuppressEmbeddedFetch(boolean suppress) {
        sSuppressEmbeddedFetch = suppress;
    }

    /** Prepare da aba Live ocorreu nos últimos 3 s. */
    public static boolean wasLiveTabPreparedRecently() {
        // Uses uptimeMillis, so time in deep sleep does not count. Example: last prepare at 10000
        // and now 12500 gives 2500 < 3000, so true; at 13000 the gap is 3000 and the result is
        // false.
        return SystemClock.uptimeMillis() - sLastPrepareLiveTvAt < 3000L;
    }

    public static boolean isExploreTabSelected(Activity activity) {
        if (activity == null) return false;
        try {
            // getDeclaredMethod only sees methods declared on the runtime class itself, not
            // inherited ones. If the lookup or call fails, the catch makes the result false.
            Method getActive = activity.getClass().getDeclaredMethod("getActiveTabId");
            getActive.setAccessible(true);
            Object active = getActive.invoke(activity);
            // A result that is not an Integer becomes -1, and that is compared with the resource
            // id below.
            int activeId = active instanceof Integer ? (Integer) active : -1;
            int expId = activity.getResources().getIdentifier("tab_explore", "id", activity.getPackageName());
            // getIdentifier returns 0 when no id named tab_explore exists; that case counts as not
            // selected.
            return expId != 0 && activeId == expId;
        } catch (Throwable ignored) {}
        return false;
    }

    public static void showExploreTab(Activity activity) {
        if (activity == null) return;
        // Nothing changes while the home bootstrap progress is active or when Explore is not the
        // active tab, so a late call cannot pull the grid over another tab.
        if (HomeBootstrapProgressHelper.isActive()) return;
        if (!isExploreTabSelected(activity)) return;
        // Novidades and Live are hidden first so that main_grid, brought to the front afterwards,
        // ends above them. hideLiveTvUi also mutes the Live preview, at most once until the mute
        // flag is rearmed.
        hideNovidadesUi(activity);
        hideLiveTvUi(activity);
        View mainGrid = findByName(activity, "main_grid");
        if (mainGrid != null) {
            mainGrid.setVisibility(View.VISIBLE);
            TvVisualKit.applyCardElevation(mainGrid, 12);
            mainGrid.bringToFront();
        }
    }

    public static void showNovidadesTab(Activity activity) {
        if (activity == null) return;
        // The morph overlay is cleared and the preview muted before main_grid is hidden. The mute
        // only happens while tv_layout is visible.
        invokeLiveTvExpand("clearMorphOverlay", activity);
        muteLivePreviewBleedIfVisible(activity);
        View mainGrid = findByName(activity, "main_grid");
        if (mainGrid != null) mainGrid.setVisibility(View.GONE);
        NovidadesStripHelper.applyScreenSizing(activity);
        View strip = findByName(activity, "novidades_strip_scroll");
        if (strip != null) {
            // FrameLayout params are reused as they are. Any other type is rebuilt from width and
            // height alone, and both are then forced to MATCH_PARENT so the strip fills its
            // parent.
            FrameLayout.LayoutParams params = asFrameLayoutParams(strip.getLayoutParams());
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.NO_GRAVITY;
            strip.setLayoutParams(params);
            strip.setBackgroundColor(Color.TRANSPARENT);
            strip.setVisibility(View.VISIBLE);
            TvVisualKit.applyCardElevation(strip, 18);
            // The strip itself stays unfocusable while FOCUS_AFTER_DESCENDANTS lets D-pad focus
            // reach its cards; unblockGridFocus sets the same pair.
            strip.setFocusable(false);
            strip.setFocusableInTouchMode(false);
            if (strip instanceof ViewGroup) {
                ((ViewGroup) strip).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            strip.bringToFront();
        }
    }

    /** Live: tv_layout acima; demais grids ocultos. */
    public static void ensureLiveTabLayering(Activity activity) {
        if (activity == null) return;
        // Browse roots are hidden without touching the preview. The strip is then hidden, but that
        // helper only blocks focus when the strip was visible.
        hideBrowseGridsForLiveTab(activity);
        hideNovidadesUiShellInstant(activity);
        // Blocks the strip's descendants even when it was already gone, so focus cannot move into
        // the hidden strip from the Live tab.
        View novidadesStrip = findByName(activity, "novidades_strip_scroll");
        if (novidadesStrip != null) {
            novidadesStrip.setFocusable(false);
            novidadesStrip.setFocusableInTouchMode(false);
            if (novidadesStrip instanceof ViewGroup) {
                ((ViewGroup) novidadesStrip).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        // If no id named tab_live exists, the showcase helper is not told to stop.
        int liveId = activity.getResources().getIdentifier("tab_live", "id", activity.getPackageName());
        if (liveId != 0) {
            NovidadesShowcaseHelper.stopWhenNotNovidadesTab(activity, liveId);
        }
        // tv_layout is shown last and brought to the front so it sits above every root hidden
        // earlier, and its descendants may take focus again.
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout != null) {
            tvLayout.setVisibility(View.VISIBLE);
            TvVisualKit.applyCardElevation(tvLayout, 12);
            tvLayout.bringToFront();
            unblockGridFocus(tvLayout);
        }
    }

    /**
     * True if either expand helper reports its fullscreen or expanded state. Any reflective
     * failure counts as false. The activity argument is not read.
     */
    private static boolean isMainLiveFullscreenActive(Activity activity) {
        try {
            Object result = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper")
                    .getMethod("isMainLiveFullscreenActive")
                    .invoke(null);
            if (result instanceof Boolean && (Boolean) result) return true;
        } catch (Throwable ignored) {}
        try {
            Object result = Class.forName("com.belbenix.unitvpro.MainTvExpandOverlayHelper")
                    .getMethod("isExpandedOnMain")
                    .invoke(null);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Aplica padding do tv_layout e normaliza o card 16:9 do player. */
    public static void applyLiveTvDisplayMetrics(Activity activity) {
        // Skipped in fullscreen so the card constraints and padding do not overwrite the expanded
        // player's layout.
        if (activity == null || isMainLiveFullscreenActive(activity)) return;
        normalizeLiveTvCardLayout(activity);
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout != null) {
            // If either dimen name is missing, getIdentifier returns 0 and getDimensionPixelSize
            // throws. The catch then leaves the current padding, and bottom padding is always
            // kept.
            try {
                int padH = activity.getResources().getDimensionPixelSize(
                        activity.getResources().getIdentifier("app_tv_layout_padding_h", "dimen",
                                activity.getPackageName()));
                int padTop = activity.getResources().getDimensionPixelSize(
                        activity.getResources().getIdentifier("app_tv_layout_margin_top", "dimen",
                                activity.getPackageName()));
                tvLayout.setPadding(padH, padTop, padH, tvLayout.getPaddingBottom());
            } catch (Throwable ignored) { }
            tvLayout.requestLayout();
        }
        View container = findByName(activity, "layout_channels_container");
        if (container != null) container.requestLayout();
    }

    public static void restoreLiveTvTabUi(Activity activity) {
        // Unlike prepareLiveTvTab, this has no debounce, busy check or guard; it runs the restore
        // chain directly unless fullscreen is active.
        if (activity == null || isMainLiveFullscreenActive(activity)) return;
        sLiveTvBleedSuppressed = false;
        restoreLiveTvAfterBrowseTab(activity);
        normalizeLiveTvCardLayout(activity);
        reattachLivePlayerSurface(activity);
        invokeLiveTvExpand("attach", activity);
    }

    /** Troca rápida para a aba Live em andamento; bloqueia o prepare completo. */
    private static volatile boolean sLiveTabFocusSwitchActive;

    public static void prepareLiveTvTab(Activity activity) {
        if (activity == null || sPrepareLiveTvInProgress) return;
        if (sSuppressEmbeddedFetch || sLiveTabFocusSwitchActive) return;
        // The 3 s window is checked first, so the debounce below only rejects a call when
        // prepareLiveDebounceMs returns more than 3000.
        if (wasLiveTabPreparedRecently()) return;
        long now = SystemClock.uptimeMillis();
        if (now - sLastPrepareLiveTvAt < TvFocusKit.prepareLiveDebounceMs(activity)) return;
        // The timestamp is set before the busy checks, so a call that stops because a transition
        // is busy still starts a new 3 s window.
        sLastPrepareLiveTvAt = now;
        boolean returnBusy = false;
        boolean morphBusy = false;
        boolean mainLiveBusy = false;
        // If LiveTvPreviewExpandHelper is missing, all its flags stay false. The fullscreen query
        // has its own try, so its failure does not discard the two flags already read.
        try {
            Class<?> el = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object rb = el.getMethod("isReturnCollapseActive").invoke(null);
            returnBusy = rb instanceof Boolean && (Boolean) rb;
            Object mb = el.getMethod("isExpandTransitionActive").invoke(null);
            morphBusy = mb instanceof Boolean && (Boolean) mb;
            try {
                Object fb = el.getMethod("isMainLiveFullscreenActive").invoke(null);
                mainLiveBusy = fb instanceof Boolean && (Boolean) fb;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        boolean previewBusy = false;
        try {
            Object pb = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer")
                    .getMethod("isPreviewPlaybackBusy").invoke(null);
            previewBusy = pb instanceof Boolean && (Boolean) pb;
        } catch (Throwable ignored) {}
        // Layering is applied even when busy, so tv_layout is on top either way. The heavy restore
        // below is skipped while a collapse, morph, busy preview or fullscreen is active.
        ensureLiveTabLayering(activity);
        if (returnBusy || morphBusy || previewBusy || mainLiveBusy) return;
        // The guard is set before the restore chain. The catch clears it and rethrows, so a
        // failure in a direct call does not leave every later prepare blocked.
        sPrepareLiveTvInProgress = true;
        try {
            // Rearms the once-only mute so the next switch away from Live mutes again, and clears
            // the bleed flag.
            sLivePreviewStopDone = false;
            sLiveTvBleedSuppressed = false;
            restoreLiveTvAfterBrowseTab(activity);
            applyLiveTvDisplayMetrics(activity);
            normalizeLiveTvCardLayout(activity);
            restoreLastLiveCategory(activity);
            try {
                Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer")
                        .getMethod("reclaimOnMain", Object.class).invoke(null, activity);
            } catch (Throwable ignored) {}
            reattachLivePlayerSurface(activity);
            invokeLiveTvExpand("attach", activity);
        } catch (Throwable e) {
            sPrepareLiveTvInProgress = false;
            throw e;
        }
        // The loading listener and preview resume run only after the surface is reattached and the
        // player reclaimed; a failure in either is ignored.
        try {
            Class.forName("com.belbenix.unitvpro.LivePreviewPlayerHelper")
                    .getMethod("ensureLoadingListener", Object.class).invoke(null, activity);
        } catch (Throwable ignored) {}
        try {
            Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer")
                    .getMethod("resumePreviewOnLiveTab", Object.class).invoke(null, activity);
        } catch (Throwable ignored) {}
        // The guard is cleared before the logo refresh, so the refresh runs with no prepare marked
        // as in progress.
        sPrepareLiveTvInProgress = false;
        LiveChannelLogoHelper.refreshWhenLiveTabVisible(activity);
    }

    /** Browse → Live: shell instantâneo; preview via {@link LiveTvSharedPlayer}. */
    public static void prepareLiveTvTabInstant(Activity activity) {
        // Returns while another prepare is running or the activity is finishing. The finally block
        // clears the guard and stamps the time even if a step throws, so prepareLiveTvTab within
        // the next 3 s does nothing.
        if (activity == null || activity.isFinishing() || sPrepareLiveTvInProgress) return;
        // Set before any work, so prepareLiveTvTab calls made during the switch return early.
        sLiveTabFocusSwitchActive = true;
        sPrepareLiveTvInProgress = true;
        try {
            sLivePreviewStopDone = false;
            sLiveTvBleedSuppressed = false;
            ensureLiveTabLayering(activity);
            showLiveTabShellInstant(activity);
            restoreLiveTvVisibilityLight(activity);
            invokeLivePreview("resumePreviewSurfaceInstant", activity);
            // Example: a warm preview clears the switch flag now and only posts a logo refresh. A
            // cold preview keeps the flag true until the scheduled finish Runnable has run.
            if (isLivePreviewWarm(activity)) {
                sLiveTabFocusSwitchActive = false;
                deferLiveTabHeavyFinish(activity);
            } else {
                scheduleLiveTvTabFinish(activity);
            }
        } finally {
            sPrepareLiveTvInProgress = false;
            sLastPrepareLiveTvAt = SystemClock.uptimeMillis();
        }
    }

    /** Torna visíveis EPG, tv_layout e player sem restore pesado. */
    private static void restoreLiveTvVisibilityLight(Activity activity) {
        // The bleed flag is cleared before the fullscreen check, so it is cleared even when no
        // view is shown.
        sLiveTvBleedSuppressed = false;
        if (activity == null || isMainLiveFullscreenActive(activity)) return;
        View epg = findByName(activity, "epg_bar");
        if (epg != null) epg.setVisibility(View.VISIBLE);
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout != null) tvLayout.setVisibility(View.VISIBLE);
        View pv = findByName(activity, "player_view");
        if (pv != null) pv.setVisibility(View.VISIBLE);
        View pc = findByName(activity, "player_container");
        if (pc != null) pc.setVisibility(View.VISIBLE);
    }

    /** Preview já visível — adia a atualização dos logos sem tocar no surface. */
    private static void deferLiveTabHeavyFinish(Activity activity) {
        // Posted so the logo refresh runs after the tab switch returns. The isFinishing check
        // covers an activity that closes before the post runs.
        MAIN.post(() -> {
            if (activity.isFinishing()) return;
            LiveChannelLogoHelper.refreshWhenLiveTabVisible(activity);
        });
    }

    /** Shell mínimo visível imediatamente. */
    private static void showLiveTabShellInstant(Activity activity) {
        if (activity == null) return;
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout != null) {
            tvLayout.setVisibility(View.VISIBLE);
            TvVisualKit.applyCardElevation(tvLayout, 12);
            tvLayout.bringToFront();
        }
        View pv = findByName(activity, "player_view");
        if (pv != null) pv.setVisibility(View.VISIBLE);
        View pc = findByName(activity, "player_container");
        if (pc != null) pc.setVisibility(View.VISIBLE);
        View epg = findByName(activity, "epg_bar");
        // The EPG bar stays hidden in fullscreen; the other shell views are shown either way.
        if (epg != null && !isMainLiveFullscreenActive(activity)) epg.setVisibility(View.VISIBLE);
    }

    private static void scheduleLiveTvTabFinish(Activity activity) {
        if (activity == null) return;
        // Drops an earlier finish that has not run yet, so only the latest switch completes.
        if (sPendingLiveFinish != null) MAIN.removeCallbacks(sPendingLiveFinish);
        sPendingLiveFinish = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a schedule made while the body runs posts a fresh Runnable.
                sPendingLiveFinish = null;
                if (activity.isFinishing()) {
                    sLiveTabFocusSwitchActive = false;
                    return;
                }
                // In fullscreen the restore is skipped so the card layout is not forced over the
                // expanded player. The switch flag is still cleared.
                if (isMainLiveFullscreenActive(activity)) {
                    sLiveTabFocusSwitchActive = false;
                    return;
                }
                // Order: container back to card and visible, surface rebound, expand helper
                // attached, preview resumed and reclaimed, then category, loading listener, logos
                // and focus. One try wraps them all, so a throw skips the rest but the switch flag
                // is still cleared below.
                try {
                    restoreLiveTvAfterBrowseTab(activity);
                    reattachLivePlayerSurface(activity);
                    invokeLiveTvExpand("attach", activity);
                    invokeLivePreview("resumePreviewOnLiveTab", activity);
                    invokeLivePreview("reclaimOnMain", activity);
                    restoreLastLiveCategory(activity);
                    try {
                        Class.forName("com.belbenix.unitvpro.LivePreviewPlayerHelper")
                                .getMethod("ensureLoadingListener", Object.class).invoke(null, activity);
                    } catch (Throwable ignored) {}
                    LiveChannelLogoHelper.refreshWhenLiveTabVisible(activity);
                    LiveTabFocusHelper.wireHomeFocus(activity);
                } catch (Throwable ignored) {}
                sLiveTabFocusSwitchActive = false;
            }
        };
        MAIN.post(sPendingLiveFinish);
    }

    private static void deferPrepareLiveTab(Activity activity) {
        // Runs prepareLiveTvTabInstant synchronously; the deferred part is the Runnable that
        // method posts.
        prepareLiveTvTabInstant(activity);
    }

    public static void hideLiveTvUi(Activity activity) {
        if (activity == null) return;
        View tvLayout = findByName(activity, "tv_layout");
        // Returns when tv_layout exists but is not VISIBLE, treating Live as already hidden. If no
        // tv_layout view is found, the hide steps still run.
        if (tvLayout != null && tvLayout.getVisibility() != View.VISIBLE) return;
        invokeLiveTvExpand("onLiveTabHidden", activity);
        stopLivePreviewPlayback(activity);
        View epg = findByName(activity, "epg_bar");
        if (epg != null) epg.setVisibility(View.GONE);
        if (tvLayout != null) {
            tvLayout.setVisibility(View.GONE);
            TvVisualKit.applyCardElevation(tvLayout, 0);
        }
        View playerView = findByName(activity, "player_view");
        if (playerView != null) playerView.setVisibility(View.GONE);
        View playerContainer = findByName(activity, "player_container");
        // player_container is only changed when VISIBLE, so an INVISIBLE state is left as it is.
        if (playerContainer != null
                && playerContainer.getVisibility() == View.VISIBLE) {
            playerContainer.setVisibility(View.GONE);
        }
        View loading = findByName(activity, "player_loading");
        if (loading != null) loading.setVisibility(View.GONE);
    }

    /**
     * Once true, stopLivePreviewPlayback does nothing. Both prepare paths set it false, and the
     * forced-mute paths set it false just before stopping.
     */
    private static boolean sLivePreviewStopDone;
    /** Quando ativo, não dispara fetch/prepare embutido ao trocar de aba. */
    private static boolean sSuppressEmbeddedFetch;
    /** Silencia o preview da Live uma única vez até o flag ser rearmado. */
    private static void stopLivePreviewPlayback(Activity activity) {
        // Example: two switches away from Live in a row through hideLiveTvUi mute once; the second
        // returns here until a Live prepare resets the flag.
        if (sLivePreviewStopDone) return;
        sLivePreviewStopDone = true;
        invokeLivePreview("mutePreviewForBrowseTabSwitch", activity);
    }

    /**
     * Calls a public static method of LiveTvSharedPlayer whose single parameter is declared as
     * Object. getMethod matches parameter types exactly, so a method declared with Activity is not
     * found and the call is skipped.
     */
    private static void invokeLivePreview(String method, Activity activity) {
        if (activity == null) return;
        try {
            Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer")
                    .getMethod(method, Object.class).invoke(null, activity);
        } catch (Throwable ignored) {}
    }

    /**
     * Any reflective failure reports cold, which sends prepareLiveTvTabInstant down the scheduled
     * finish path.
     */
    private static boolean isLivePreviewWarm(Activity activity) {
        if (activity == null) return false;
        try {
            Object warm = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer")
                    .getMethod("isLivePreviewWarm", Object.class).invoke(null, activity);
            return warm instanceof Boolean && (Boolean) warm;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns without rebinding when the steady home preview is already playing. Otherwise it
     * reads the fields player and playerView declared on the activity's runtime class, and stops
     * if either is null.
     */
    private static void reattachLivePlayerSurface(Activity activity) {
        try {
            Object steady = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer")
                    .getMethod("isSteadyHomePreviewPlaying", Object.class).invoke(null, activity);
            if (steady instanceof Boolean && (Boolean) steady) return;
        } catch (Throwable ignored) {}
        try {
            Field playerField = activity.getClass().getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(activity);
            Field pvField = activity.getClass().getDeclaredField("playerView");
            pvField.setAccessible(true);
            Object pv = pvField.get(activity);
            if (player == null || pv == null) return;
            Class<?> exoPlayer = Class.forName("androidx.media3.common.Player");
            // setPlayer is looked up with the Media3 Player interface as its parameter type, then
            // playback is asked to resume with setPlayWhenReady(true).
            pv.getClass().getMethod("setPlayer", exoPlayer).invoke(pv, player);
            if (pv instanceof View) ((View) pv).setVisibility(View.VISIBLE);
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, true);
        } catch (Throwable ignored) {}
    }

    /** Marca que o vazamento do preview da Live já foi suprimido. */
    private static boolean sLiveTvBleedSuppressed;

    public static void suppressLiveTvPreviewBleed(Activity activity) {
        if (activity == null) return;
        muteLivePreviewBleedIfVisible(activity);
        // The mute and shell hide above run on every call while Live is visible; only the flag is
        // set once.
        if (sLiveTvBleedSuppressed) return;
        sLiveTvBleedSuppressed = true;
    }

    private static void muteLivePreviewBleedIfVisible(Activity activity) {
        if (activity == null || !isLiveTvShellVisible(activity)) return;
        // Rearms the once-only flag before stopping, so this mute fires even after an earlier one.
        // It runs only while tv_layout is VISIBLE.
        sLivePreviewStopDone = false;
        stopLivePreviewPlayback(activity);
        hideLiveTvUiShellInstant(activity);
    }

    public static void restoreLiveTvAfterBrowseTab(Activity activity) {
        sLiveTvBleedSuppressed = false;
        // The bleed flag is cleared before the null and fullscreen checks, so it is cleared on
        // every call.
        if (activity == null || isMainLiveFullscreenActive(activity)) return;
        // The expand helper moves the container back to the card first; normalizeLiveTvCardLayout
        // then applies the 16:9 constraints on top of that.
        invokeLiveTvExpand("recoverPlayerContainerToCard", activity);
        normalizeLiveTvCardLayout(activity);
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout != null) tvLayout.setVisibility(View.VISIBLE);
        View pv = findByName(activity, "player_view");
        if (pv != null) pv.setVisibility(View.VISIBLE);
    }

    /** Alias de {@link #restoreLiveTvAfterBrowseTab(Activity)}. */
    public static void restoreAfterNovidadesTab(Activity activity) {
        restoreLiveTvAfterBrowseTab(activity);
    }

    public static void applyTabLayeringForSelectedTab(Activity activity, View tabView) {
        applyTabLayeringForSelectedTab(activity, tabView, false);
    }

    public static void applyTabLayeringForSelectedTab(Activity activity, View tabView, boolean deferFetch) {
        // Views without a resource id, or with one that has no entry name, are ignored. For Live,
        // the layering runs now and the instant prepare follows unless deferFetch or suppression
        // is set; any other name goes to ensureBrowseTabLayering.
        if (activity == null || tabView == null) return;
        String tabName = resourceEntryName(activity, tabView.getId());
        if (tabName == null) return;
        if ("tab_live".equals(tabName)) {
            ensureLiveTabLayering(activity);
            if (!deferFetch && !sSuppressEmbeddedFetch) deferPrepareLiveTab(activity);
        } else {
            ensureBrowseTabLayering(activity, tabName, deferFetch);
        }
    }

    /** Oculta grids de navegação sem tocar no preview. */
    public static void hideBrowseGridsForLiveTab(Activity activity) {
        if (activity == null) return;
        for (String root : BROWSE_CONTENT_ROOTS) {
            // tv_layout is in the list but skipped here so the Live root is not hidden. Only
            // VISIBLE roots are changed, so roots that were already gone keep their focus
            // settings.
            if ("tv_layout".equals(root)) continue;
            View v = findByName(activity, root);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
                TvVisualKit.applyCardElevation(v, 0);
                blockGridFocus(v);
            }
        }
    }

    private static void ensureHighlightsFetched(Activity activity) {
        if (activity == null) return;
        // A cached strip avoids the fetch. Otherwise MainActivity's private fetch is called
        // reflectively, and the cache is applied again in case the fetch filled it synchronously.
        if (PanelHighlightsHelper.applyCachedStrip(activity)) return;
        try {
            // getDeclaredMethod looks up the method on MainActivity; if the activity is not a
            // MainActivity, invoke throws and the fetch is skipped.
            Class<?> mainClass = Class.forName("com.belbenix.unitvpro.MainActivity");
            java.lang.reflect.Method fetch = mainClass.getDeclaredMethod("fetchHighlightsContent");
            fetch.setAccessible(true);
            fetch.invoke(activity);
            PanelHighlightsHelper.applyCachedStrip(activity);
        } catch (Throwable ignored) {}
    }

    private static String resourceEntryName(Activity activity, int viewId) {
        // NO_ID returns null without a lookup. getResourceEntryName throws for ids that are not
        // resources, and that also becomes null.
        if (viewId == View.NO_ID) return null;
        try {
            return activity.getResources().getResourceEntryName(viewId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Iteration order for applyBrowseContentVisibility and hideBrowseGridsForLiveTab. tv_layout is
     * included so browse tabs hide the Live root and block its focus. A root is only shown when
     * its name equals the contentRootForTab result.
     */
    private static final String[] BROWSE_CONTENT_ROOTS = {
            "main_grid", "movies_grid", "series_grid", "games_grid",
            "anime_grid", "kids_grid", "novidades_strip_scroll", "tv_layout"
    };

    public static void ensureBrowseTabLayering(Activity activity, String tabName) {
        ensureBrowseTabLayering(activity, tabName, false);
    }

    public static void ensureBrowseTabLayering(Activity activity, String tabName, boolean deferFetch) {
        if (activity == null || tabName == null) return;
        // Live is routed to Live layering even here. Any other name takes the full path; an
        // unknown name maps to a null root, which hides every root.
        if ("tab_live".equals(tabName)) {
            ensureLiveTabLayering(activity);
            return;
        }
        applyBrowseTabLayeringFull(activity, tabName, deferFetch);
    }

    /** Troca de aba browse: shell imediato; o restante é adiado. */
    public static void ensureBrowseTabLayeringInstant(Activity activity, String tabName) {
        // Live is not handled on this path.
        if (activity == null || tabName == null || "tab_live".equals(tabName)) return;
        // Visibility is read before the shell is hidden, so the mute decision reflects the state
        // before the switch.
        boolean liveWasVisible = isLiveTvShellVisible(activity);
        if (liveWasVisible) {
            // Silencia o preview da Live antes de ocultá-lo.
            sLivePreviewStopDone = false;
            stopLivePreviewPlayback(activity);
        }
        hideLiveTvUiShellInstant(activity);
        // Highlights shows the strip now and disables its content focus; focus is wired later by
        // wireFocusForBrowseTab.
        if ("tab_highlights".equals(tabName)) {
            showNovidadesTab(activity);
            NovidadesStripHelper.disableStripContentFocus(activity);
        } else {
            hideNovidadesUiShellInstant(activity);
        }
        // main_grid is raised now; applyBrowseContentVisibility then also sets its elevation and
        // unblocks its focus.
        if ("tab_explore".equals(tabName)) {
            View mainGrid = findByName(activity, "main_grid");
            if (mainGrid != null) {
                mainGrid.setVisibility(View.VISIBLE);
                mainGrid.bringToFront();
            }
        }
        applyBrowseContentVisibility(activity, tabName);
        TvVisualKit.applyBrowseDimens(activity);
        // Games gets no focus wiring on this instant path.
        if (!"tab_games".equals(tabName)) wireFocusForBrowseTab(activity, tabName);
        // deferFetch is passed as true, so the posted Runnable never calls
        // ensureHighlightsFetched.
        scheduleBrowseTabLayeringDeferred(activity, tabName, true, liveWasVisible);
    }

    private static void applyBrowseTabLayeringFull(Activity activity, String tabName, boolean deferFetch) {
        // Hides the Live UI, muting once, then tells the games helper it is hidden when leaving
        // Games. Games is told it is visible only after Novidades has been handled.
        hideLiveTvUi(activity);
        if (!"tab_games".equals(tabName) && activity instanceof MainActivity) {
            GamesTabHelper.onTabHidden((MainActivity) activity);
        }
        if ("tab_highlights".equals(tabName)) {
            showNovidadesTab(activity);
            NovidadesShowcaseHelper.onTabVisible(activity);
            // The highlight fetch runs only when neither deferFetch nor global suppression is set.
            if (!deferFetch && !sSuppressEmbeddedFetch) ensureHighlightsFetched(activity);
        } else {
            hideNovidadesUi(activity);
        }
        if ("tab_games".equals(tabName) && activity instanceof MainActivity) {
            GamesTabHelper.onTabVisible((MainActivity) activity);
        }
        applyBrowseContentVisibility(activity, tabName);
        TvVisualKit.applyBrowseDimens(activity);
        wireFocusForBrowseTab(activity, tabName);
    }

    private static void applyBrowseContentVisibility(Activity activity, String tabName) {
        // Example: tab_movies gives movies_grid, which is shown at elevation 12, raised and
        // unblocked. The other seven roots drop to elevation 0 only if they were VISIBLE, and
        // every one of them has focus blocked.
        String activeRoot = contentRootForTab(tabName);
        for (String rootName : BROWSE_CONTENT_ROOTS) {
            View root = findByName(activity, rootName);
            if (root == null) continue;
            if (rootName.equals(activeRoot)) {
                if (root.getVisibility() != View.VISIBLE) root.setVisibility(View.VISIBLE);
                TvVisualKit.applyCardElevation(root, 12);
                root.bringToFront();
                unblockGridFocus(root);
            } else {
                if (root.getVisibility() == View.VISIBLE) {
                    root.setVisibility(View.GONE);
                    TvVisualKit.applyCardElevation(root, 0);
                }
                blockGridFocus(root);
            }
        }
    }

    private static boolean isLiveTvShellVisible(Activity activity) {
        View tvLayout = findByName(activity, "tv_layout");
        // Only VISIBLE counts; INVISIBLE, GONE or a missing tv_layout all give false.
        return tvLayout != null && tvLayout.getVisibility() == View.VISIBLE;
    }

    private static void hideLiveTvUiShellInstant(Activity activity) {
        if (activity == null) return;
        View tvLayout = findByName(activity, "tv_layout");
        // Unlike hideLiveTvUi, this does not notify the expand helper or mute the preview, and it
        // does nothing when tv_layout is missing.
        if (tvLayout == null || tvLayout.getVisibility() != View.VISIBLE) return;
        View epg = findByName(activity, "epg_bar");
        if (epg != null) epg.setVisibility(View.GONE);
        tvLayout.setVisibility(View.GONE);
        TvVisualKit.applyCardElevation(tvLayout, 0);
        View pv = findByName(activity, "player_view");
        if (pv != null) pv.setVisibility(View.GONE);
        View pc = findByName(activity, "player_container");
        if (pc != null && pc.getVisibility() == View.VISIBLE) pc.setVisibility(View.GONE);
        View loading = findByName(activity, "player_loading");
        if (loading != null) loading.setVisibility(View.GONE);
    }

    private static void hideNovidadesUiShellInstant(Activity activity) {
        if (activity == null) return;
        View strip = findByName(activity, "novidades_strip_scroll");
        // Acts only on a VISIBLE strip and does not notify the showcase helper.
        if (strip == null || strip.getVisibility() != View.VISIBLE) return;
        strip.setVisibility(View.GONE);
        TvVisualKit.applyCardElevation(strip, 0);
        blockGridFocus(strip);
    }

    private static void scheduleBrowseTabLayeringDeferred(Activity activity, String tabName,
            boolean deferFetch, boolean liveWasVisible) {
        if (activity == null || tabName == null) return;
        // The posted Runnable captures the tab name and deferFetch, and checks isFinishing first
        // since the activity may close before it runs.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (!"tab_games".equals(tabName) && activity instanceof MainActivity) {
                    GamesTabHelper.onTabHidden((MainActivity) activity);
                }
                // For highlights the strip preview and showcase are refreshed. Other tabs hide the
                // strip again when the Runnable runs and stop the showcase.
                if ("tab_highlights".equals(tabName)) {
                    NovidadesStripHelper.refreshStripTabPreview(activity);
                    NovidadesShowcaseHelper.onTabVisible(activity);
                    if (!deferFetch && !sSuppressEmbeddedFetch) ensureHighlightsFetched(activity);
                } else {
                    hideNovidadesUiShellInstant(activity);
                    NovidadesShowcaseHelper.stopBleedLight(activity);
                }
            }
        });
    }

    private static void wireFocusForBrowseTab(Activity activity, String tabName) {
        if (activity == null || tabName == null) return;
        // Only Games and Highlights get focus wiring; other tabs keep whatever focus setup they
        // already had.
        if ("tab_games".equals(tabName)) {
            GamesTabFocusHelper.wireGamesTabFocus(activity);
        } else if ("tab_highlights".equals(tabName)) {
            NovidadesStripHelper.wireNovidadesTabFocus(activity);
        }
    }

    public static String contentRootForTab(String tabName) {
        if (tabName == null) return null;
        // Maps tab entry names to content root names; note tab_kids_container maps to kids_grid.
        // Unknown names give null, which makes applyBrowseContentVisibility hide every root.
        switch (tabName) {
            case "tab_live": return "tv_layout";
            case "tab_movies": return "movies_grid";
            case "tab_series": return "series_grid";
            case "tab_games": return "games_grid";
            case "tab_anime": return "anime_grid";
            case "tab_kids_container": return "kids_grid";
            case "tab_highlights": return "novidades_strip_scroll";
            case "tab_explore": return "main_grid";
            default: return null;
        }
    }

    /** Libera o foco dos descendentes do grid. */
    public static void unblockGridFocus(View view) {
        if (view == null) return;
        // The container itself stays non-focusable, and FOCUS_AFTER_DESCENDANTS lets its children
        // take focus.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    public static void blockGridFocus(View view) {
        if (view == null) return;
        // FOCUS_BLOCK_DESCENDANTS keeps every descendant from taking focus, so D-pad movement
        // cannot enter a hidden root.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public static void hideNovidadesUi(Activity activity) {
        if (activity == null) return;
        View strip = findByName(activity, "novidades_strip_scroll");
        // Unlike the instant variant, this runs whatever the strip's current visibility is, and it
        // always notifies the showcase helper.
        if (strip != null) {
            strip.setVisibility(View.GONE);
            TvVisualKit.applyCardElevation(strip, 0);
            strip.setFocusable(false);
            strip.setFocusableInTouchMode(false);
            if (strip instanceof ViewGroup) {
                ((ViewGroup) strip).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        NovidadesShowcaseHelper.onTabHidden(activity);
    }

    // ── Aliases ───────────────────────────────────────────────────────────────

    public static void applyNovidadesStripGrid(Activity activity) {
        showNovidadesTab(activity);
    }

    public static void applyExploreGrid(Activity activity) {
        // applyExploreGrid and applyFullHeightGrid both call showExploreTab, which does nothing
        // unless Explore is the active tab.
        showExploreTab(activity);
    }

    public static void applyFullHeightGrid(Activity activity) {
        showExploreTab(activity);
    }

    private static FrameLayout.LayoutParams asFrameLayoutParams(ViewGroup.LayoutParams params) {
        // A null value becomes MATCH_PARENT in both directions. Other types keep only width and
        // height, and the new object replaces the old one when it is set.
        if (params instanceof FrameLayout.LayoutParams) return (FrameLayout.LayoutParams) params;
        if (params == null) {
            return new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new FrameLayout.LayoutParams(params.width, params.height);
    }

    private static View findByName(Activity activity, String name) {
        // The name is resolved in the app's package on every call; an unknown name gives 0 and
        // then null. The activity must not be null, as every caller checks first.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    /** Restaura player_container ao estado de card 16:9. */
    private static void normalizeLiveTvCardLayout(Activity activity) {
        // The EPG bar is made visible first because the player card is anchored above it.
        if (activity == null || isMainLiveFullscreenActive(activity)) return;
        View epg = findByName(activity, "epg_bar");
        if (epg != null) epg.setVisibility(View.VISIBLE);
        View container = findByName(activity, "player_container");
        if (container == null) return;
        try {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            if (lp == null) return;
            // Width and height 0 mean match constraints. With the 16:9 ratio, ConstraintLayout
            // derives one side from the other, so a 1280-px width gives a 720-px height.
            lp.width = 0;
            lp.height = 0;
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) lp;
                ml.topMargin = 0;
                ml.bottomMargin = 0;
            }
            Class<?> lpCls = lp.getClass();
            // Matched by class name, so there is no compile-time dependency on ConstraintLayout;
            // the fields are then set through public reflection.
            if (lpCls.getName().contains("ConstraintLayout$LayoutParams")) {
                // If the EPG bar is missing, bottomToTop gets 0, the same value used for the
                // parent anchors.
                int epgId = epg != null ? epg.getId() : 0;
                Field topToTop = lpCls.getField("topToTop");
                Field bottomToTop = lpCls.getField("bottomToTop");
                Field startToStart = lpCls.getField("startToStart");
                Field endToEnd = lpCls.getField("endToEnd");
                Field dimensionRatio = lpCls.getField("dimensionRatio");
                topToTop.setInt(lp, 0);
                bottomToTop.setInt(lp, epgId);
                startToStart.setInt(lp, 0);
                endToEnd.setInt(lp, 0);
                dimensionRatio.set(lp, "16:9");
            }
            container.setLayoutParams(lp);
            container.requestLayout();
        } catch (Throwable ignored) { }
    }

    /**
     * Calls a public static method of the expand helper that takes an Activity. If the class or
     * method is missing, the call does nothing.
     */
    private static void invokeLiveTvExpand(String method, Activity activity) {
        if (activity == null) return;
        try {
            Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper")
                    .getMethod(method, Activity.class).invoke(null, activity);
        } catch (Throwable ignored) { }
    }

    private static void restoreLastLiveCategory(Activity activity) {
        if (activity == null) return;
        try {
            // Reflective call to restoreIfSaved(Activity); any failure leaves the category
            // unchanged.
            Class.forName("com.belbenix.unitvpro.MainLastCategoryHelper")
                    .getMethod("restoreIfSaved", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) { }
    }
}
