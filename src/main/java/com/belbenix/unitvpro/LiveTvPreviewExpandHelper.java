package com.belbenix.unitvpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Live TV 预览放大：主页原地全屏与 morph 转场。
 */
public final class LiveTvPreviewExpandHelper {
    private static final String TAG = "LiveTvExpand";
    /**
     * Length of the expand bounds animation in runBoundsMorph: 2000 ms on an ease-in-out curve,
     * during which the container's margins and size are rewritten on every frame.
     */
    private static final int ANIM_EXPAND_MS = 2000;
    /**
     * At 0, finishMorphReparentAndAnimate takes its dur <= 0 branch, so a collapse through
     * runBoundsMorph jumps straight to the card rectangle without creating an animator; a positive
     * value would route the collapse through startBoundsMorphWhenVideoReady and a decelerating
     * animation instead.
     */
    private static final int ANIM_COLLAPSE_MS = 0;
    /**
     * Cap for the 16 ms readiness polls that gate the expand reparent, the opening of the TV
     * player and the clearing of the expand shutter; once it passes, the first two proceed anyway
     * and the shutter poll simply stops.
     */
    private static final long MORPH_VIDEO_READY_MAX_WAIT_MS = 500L;
    /**
     * Deadline for the expand case in startBoundsMorphWhenVideoReady, counted from the moment
     * polling begins; after it the morph starts even without a ready frame.
     */
    private static final long MORPH_EXPAND_VIDEO_ABSOLUTE_MAX_MS = 500L;
    private static final long MORPH_COLLAPSE_VIDEO_READY_MAX_WAIT_MS = 800L;
    /**
     * Deadline for an ordinary collapse in startBoundsMorphWhenVideoReady when no handoff player
     * is usable, counted from the start of polling.
     */
    private static final long MORPH_COLLAPSE_VIDEO_ABSOLUTE_MAX_MS = 1400L;
    /**
     * Shorter collapse deadline used when the handoff player is already usable but the container
     * has no size yet, so a returning player waits at most 48 ms, about three 16 ms polls, before
     * the morph starts.
     */
    private static final long MORPH_COLLAPSE_HANDOFF_ABSOLUTE_MAX_MS = 48L;
    private static final long RETURN_MORPH_DEBOUNCE_MS = 3500L;
    /**
     * Read-and-clear: returns true once after collapseInPlaceOnMain sets the flag, then false
     * until the next in-place collapse, so a caller reacts to each collapse exactly once.
     */
    public static boolean consumeInPlaceCollapseJustDone() { boolean done = sInPlaceCollapseJustDone; sInPlaceCollapseJustDone = false; return done; }
    private static boolean sInPlaceCollapseJustDone;
    /** 返回收缩去抖时间戳 */
    private static long sLastReturnMorphAt;

    /**
     * Fallback corner radius in dp for the preview card; initCardRadiusPx multiplies it by display
     * density (14 dp at density 2.0 gives 28 px) and uses it only when the CardView reports no
     * radius of its own.
     */
    private static final float CARD_RADIUS_DP = 14f;
    /**
     * Elevation given to the morph host through TvVisualKit so the host, and the player it
     * carries, draws above its siblings on the decor view.
     */
    private static final float MORPH_ELEVATION_DP = 48f;
    /**
     * Identity tag for the morph host. Lookups compare with ==, so only a host created by this
     * class matches, which lets resolveMorphHost and ensureMorphHostVisibleForTvOpen find the host
     * again after the static references were cleared.
     */
    private static final Object MORPH_HOST_TAG = new Object();
    /**
     * Opaque near-black ARGB colour painted on the host, the card, the slot placeholder and the
     * player shutter while no video frame should show; its alpha byte is FF, so it hides whatever
     * lies beneath.
     */
    private static final int MORPH_CARD_BG = 0xFF050608;

    /**
     * Weak references, so these static fields do not keep a destroyed activity or its views alive;
     * readers check get() for null and fall back to the activity passed in, the view's own context
     * or a fresh lookup by resource name.
     */
    private static WeakReference<Activity> sActivityRef;
    private static WeakReference<View> sPlayerContainerRef;
    private static WeakReference<View> sPlayerLoadingRef;
    private static WeakReference<View> sZoomIconRef;
    private static WeakReference<ViewGroup> sMorphParentRef;
    /**
     * Strong and weak handles to the FrameLayout that carries player_container during a morph.
     * resolveMorphHost checks the strong one first, then the weak one, then scans the morph parent
     * for MORPH_HOST_TAG; teardownMorphRestoreHierarchy and finishReturnMorphLayout null both.
     */
    private static FrameLayout sMorphHost;
    private static WeakReference<FrameLayout> sMorphHostRef;
    /**
     * Where player_container lived before reparentMorphTargetToHost moved it: its parent (held
     * weakly and strongly), its child index and a copy of its layout params. Teardown and
     * recoverPlayerContainerToCard reinsert it there; an index of -1 means nothing is recorded and
     * the container is appended at the end.
     */
    private static WeakReference<ViewGroup> sMorphTargetParentRef;
    private static ViewGroup sMorphTargetParentStrong;
    private static int sMorphTargetIndex = -1;
    private static ViewGroup.LayoutParams sMorphTargetOriginalLp;
    /** 动画起始/方块在父容器内的坐标 */
    private static final int[] sSavedCardRect = new int[4];
    /** 收缩目标方块（父容器内 px） */
    private static final int[] sCollapseTargetRect = new int[4];
    /** 卡片圆角（px） */
    private static float sCardRadiusStartPx;
    /**
     * Always set to 0 by initCardRadiusPx, so an expand animation ends with square corners while
     * its start radius is the card's own.
     */
    private static float sCardRadiusEndPx;
    /**
     * Zero means no colour is saved: setMorphCardChrome captures the card colour and elevation
     * only while this is 0, restores them only when it is not, and then resets it to 0.
     */
    private static int sSavedCardBackgroundColor = 0;
    private static float sSavedCardElevation;
    /**
     * Visibilities saved when setCardInnerChromeVisible(false) hides the loading view and zoom
     * icon; a later show restores them, and several paths force the loading value to GONE so the
     * spinner does not come back over live video.
     */
    private static int sSavedLoadingVisibility = View.VISIBLE;
    private static int sSavedZoomVisibility = View.VISIBLE;

    /**
     * The single shared animator. cancelAnimator cancels and nulls it before any new morph, so at
     * most one bounds animation runs, and isMorphAnimating reports whether it is still running.
     */
    private static ValueAnimator sAnimator;
    /**
     * Channel from the last expandThenFullscreen, read when an expand morph starts so the main
     * player is prepared for that channel; openTvPlayerDirect and clearRefs drop it.
     */
    private static WeakReference<Object> sPendingChannelRef;
    /**
     * One-shot completion callbacks. sExpandOpenComplete is read and nulled by expandInPlaceOnMain
     * and finishExpandOnMainInstant, or handed to the expand animation; sOnAnimComplete is the
     * fallback used when no expand callback is set and is consumed by runFallbackOpen.
     */
    private static Runnable sExpandOpenComplete;
    private static Runnable sExpandTvOpenAction;
    private static Runnable sOnAnimComplete;
    /**
     * Foreground drawable of player_container saved by stripPlayerContainerFocusFrame. It is saved
     * only while this is null, so repeated strips keep the first saved drawable instead of
     * overwriting it with the null foreground they set.
     */
    private static Drawable sSavedPlayerForeground;

    /** 是否处于主页原地全屏 */
    private static boolean sInPlaceExpandActive;

    /**
     * Read-and-clear flag set by collapseMorphInstantToCard after it restores a container that the
     * morph host was carrying.
     */
    public static boolean consumeMorphCollapseJustDone() { boolean done = sMorphCollapseJustDone; sMorphCollapseJustDone = false; return done; }
    private static boolean sMorphCollapseJustDone;

    /**
     * Copies of layout params taken by applyExpandInPlaceLayout before it rewrites them;
     * collapseInPlaceOnMain restores them and nulls them once that collapse ends.
     */
    private static ViewGroup.LayoutParams sInPlaceSavedPlayerLp;
    private static ViewGroup.LayoutParams sInPlaceSavedPlayerParentLp;
    private static ViewGroup.LayoutParams sInPlaceSavedTvLayoutLp;
    private static ViewGroup.LayoutParams sInPlaceSavedContentLp;
    /**
     * Visibilities of the chrome hidden for in-place fullscreen. A view that is missing is
     * recorded as VISIBLE, except the EPG schedule panel, which defaults to GONE.
     */
    private static int sInPlaceSavedSidebarVis;
    private static int sInPlaceSavedEpgBarVis;
    private static int sInPlaceSavedTopBarVis;
    private static int sInPlaceSavedCategoryStripVis;
    private static int sInPlaceSavedEpgSchedulePanelVis = View.GONE;
    /**
     * True while tv_layout is moved onto the decor view, with the parent and index saying where to
     * put it back; the flag also stops a second reparent while it is already moved.
     */
    private static boolean sInPlaceTvLayoutOnDecor;
    private static ViewGroup sInPlaceTvLayoutParent;
    private static int sInPlaceTvLayoutIndex = -1;
    /**
     * Card radius read before the in-place expand zeroes it; the collapse restores it only when it
     * was greater than 0.
     */
    private static float sInPlaceSavedCardRadius;
    /**
     * Set when an expand starts and read by shouldRunReturnCollapseMorph, needsCollapseOnBack and
     * isExpandTransitionActive as "a return collapse is owed"; cleared when a collapse runs or
     * finishes, when the tab is hidden, or when the in-place expand could not be applied.
     */
    private static boolean sPendingReturnMorph;
    /**
     * Set by onReturnFromFullscreen just before its synchronous collapse and cleared when that
     * collapse ends; while set it blocks a second return, onMainResumeSafe and the card recovery
     * in attach.
     */
    private static boolean sReturnCollapseActive;
    /** 已请求返回收缩，尚未执行 */
    private static boolean sReturnCollapseScheduled;

    /**
     * Re-entry guard for reinforceInPlaceFullscreenLayout, cleared in a finally block so an
     * exception cannot leave it stuck.
     */
    private static boolean sReinforceInProgress;
    /**
     * Last background colour applied by syncMorphHostBackground; -1 marks that none has been
     * applied yet.
     */
    private static int sLastMorphHostBg = -1;

    /**
     * Private constructor: every member is static and the state is shared across the process.
     */
    private LiveTvPreviewExpandHelper() {
    }

    private static boolean sExpandTvOpenStarted;

    public static boolean isReturnCollapseActive() {
        return sReturnCollapseActive;
    }

    public static boolean isInPlaceExpandActive() {
        return sInPlaceExpandActive;
    }

    /**
     * True while either this class's in-place layout or the overlay helper reports the preview
     * expanded; expandThenFullscreen and attach use it to avoid starting a second expand.
     */
    public static boolean isMainLiveFullscreenActive() {
        return sInPlaceExpandActive || MainTvExpandOverlayHelper.isExpandedOnMain();
    }

    public static boolean isReturnCollapseScheduled() {
        return sReturnCollapseScheduled;
    }

    public static boolean isMorphAnimating() {
        return sAnimator != null && sAnimator.isRunning();
    }

    /**
     * True while any stage of an expand or return is live: overlay expanded, animator running, a
     * return collapse active or pending, the morph host still attached, or the container away from
     * its recorded slot. setCardInnerChromeVisible uses it to keep the loading view hidden during
     * a transition.
     */
    public static boolean isExpandTransitionActive() {
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) return true;
        if (isMorphAnimating() || sReturnCollapseActive || sPendingReturnMorph) return true;
        if (sMorphHost != null && sMorphHost.getParent() != null) return true;
        return isMorphOverlayDetached();
    }

    /**
     * Counts an in-progress return collapse as still expanded, so callers keep treating the screen
     * as fullscreen until the card is back.
     */
    public static boolean isExpandedOnMain(Activity activity) {
        return needsCollapseOnBack(activity) || sReturnCollapseActive;
    }

    /**
     * Ordered checks for anything a back press must undo. A pending no-reload handoff counts only
     * while the separate fullscreen TV player is active or a handoff return is underway; otherwise
     * it is not a reason to collapse.
     */
    private static boolean needsCollapseOnBack(Activity activity) {
        if (sInPlaceExpandActive) return true;
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) return true;
        if (isMorphAnimating()) return true;
        if (sPendingReturnMorph) return true;
        if (sMorphHost != null && sMorphHost.getParent() != null) return true;
        if (isMorphOverlayDetached()) return true;
        if (LiveTvSharedPlayer.isHandoffNoReloadPending()) {
            return IptvStreamGate.isFullscreenTvActive() || LiveTvSharedPlayer.isHandoffReturnInProgress();
        }
        return false;
    }

    /**
     * Returns true when this class consumed the back press. While a return collapse is active, a
     * running animation swallows the press and the overlay helper gets first claim; if nothing
     * else still needs collapsing, the stale active flag is cleared and the finish notification
     * sent before normal handling continues.
     */
    public static boolean tryHandleBack(Activity activity) {
        if (activity == null) return false;
        if (sReturnCollapseActive) {
            if (isMorphAnimating()) return true;
            if (MainTvExpandOverlayHelper.tryHandleBack(activity)) return true;
            if (isMorphOverlayDetached() || needsCollapseOnBack(activity)) {
                onReturnFromFullscreen(activity);
                return true;
            }
            sReturnCollapseActive = false;
            notifyReturnCollapseFinished(activity);
        }
        if (!needsCollapseOnBack(activity)) return false;
        if (MainTvExpandOverlayHelper.tryHandleBack(activity)) return true;
        // A running morph is cancelled so the collapse starts from settled bounds instead of
        // racing the animator's frame updates.
        if (isMorphAnimating()) cancelAnimator();
        // The consumed press is removed from the app's double-back-to-exit count, so collapsing
        // the player does not arm an exit.
        resetAppDoubleBackExit();
        onReturnFromFullscreen(activity);
        return true;
    }

    /**
     * Reached by class name and reflection; if the class or method is absent, or the call throws,
     * nothing happens.
     */
    private static void resetAppDoubleBackExit() {
        try {
            Class.forName("com.belbenix.unitvpro.AppExitHelper").getMethod("resetDoubleBackExit").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called as the separate fullscreen TV player closes. It marks a handoff return and sets
     * sReturnCollapseScheduled so onReturnFromFullscreen on the main screen collapses even without
     * a pending flag. A handoff-return intent also prepares and stashes the player for the main
     * screen. Failures are swallowed so finish() always runs, and overridePendingTransition(0, 0)
     * turns off the window animation.
     */
    public static void finishTvPlayerForReturn(Activity activity) {
        if (activity == null) return;
        LiveTvSharedPlayer.markHandoffReturnStarted();
        sReturnCollapseScheduled = true;
        try {
            LiveChannelUnavailableHelper.onTvPlayerClosing(activity);
        } catch (Throwable ignored) {
        }
        try {
            if (LiveTvSharedPlayer.isHandoffReturnIntent(activity)) {
                LiveTvSharedPlayer.prepareHandoffExit(activity);
                LiveTvSharedPlayer.stashForMainReturn(activity);
                IptvStreamGate.markFullscreenTvClosed();
            } else {
                IptvStreamGate.markFullscreenTvClosed();
            }
            // The main activity registered with IptvStreamGate gets a chance to recover a handoff
            // that never completed.
            Object mainActivity = IptvStreamGate.getRegisteredMainActivity();
            if (mainActivity != null) {
                LiveTvSharedPlayer.recoverStaleHandoffIfNeeded(mainActivity);
            }
        } catch (Throwable ignored) {
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
        Log.d(TAG, "finishTvPlayerForReturn");
    }

    /**
     * Returning to the main screen mid-transition must not move the container, because the morph
     * or collapse owns it; otherwise a container left outside its card slot is put back.
     */
    public static void onMainResumeSafe(Activity activity) {
        if (activity == null) return;
        if (isMorphAnimating() || sReturnCollapseActive) {
            return;
        }
        if (isMorphOverlayDetached()) {
            recoverPlayerContainerToCard(activity);
        }
    }

    /**
     * Prefers the attached activity over the caller's, because the runnables that use it may
     * execute after a later attach replaced the reference; the caller's activity is used only when
     * the attached one is gone.
     */
    private static Activity resolveActivityForMorphReturn(Activity fallback) {
        if (sActivityRef != null) {
            Activity ref = sActivityRef.get();
            if (ref != null) return ref;
        }
        return fallback;
    }

    /**
     * With a fullscreen already active, it only refreshes references and reapplies the fullscreen
     * params. Otherwise it first returns the container to its card unless a return collapse or a
     * detached morph owns it, then refreshes the references.
     */
    public static void attach(Activity activity) {
        if (activity == null) return;
        if (isMainLiveFullscreenActive()) {
            attachMorphRefs(activity);
            reinforceInPlaceFullscreenLayout(activity);
            Log.d(TAG, "attach ok fullscreen reinforce");
            return;
        }
        if (!sReturnCollapseActive && !isMorphHierarchyDetachedInternal()) {
            recoverPlayerContainerToCard(activity);
        } else {
            Log.d(TAG, "attach: skip recover (collapse/morph active)");
        }
        attachMorphRefs(activity);
    }

    public static void attachForReturnMorph(Activity activity) {
        if (activity == null) return;
        attachMorphRefs(activity);
        Log.d(TAG, "attachForReturnMorph ok");
    }

    /**
     * Leaves earlier references untouched when player_container cannot be found. The activity
     * reference is stored before cacheCardInnerChromeRefs runs, because that method needs it to
     * resolve the player_loading id.
     */
    private static void attachMorphRefs(Activity activity) {
        View container = resolvePlayerContainer(activity);
        if (container == null) {
            Log.w(TAG, "attach: player_container missing");
            return;
        }
        sActivityRef = new WeakReference<Activity>(activity);
        sPlayerContainerRef = new WeakReference<View>(container);
        cacheCardInnerChromeRefs(container);
        sMorphParentRef = new WeakReference<ViewGroup>(resolveMorphParent(activity));
        Log.d(TAG, "attach ok");
    }

    /**
     * Teardown puts the container back and removes the host, then recovery makes sure it sits in
     * its slot; with the container found, its shutter is made transparent, the player shown and
     * the zoom icon restored. The host fields are nulled last.
     */
    public static void finishReturnMorphLayout(Activity activity) {
        teardownMorphRestoreHierarchy(activity);
        if (activity != null) {
            recoverPlayerContainerToCard(activity);
            View container = resolvePlayerContainer(activity);
            if (container != null) {
                sPlayerContainerRef = new WeakReference<View>(container);
                setMorphPlayerViewShutterTransparent(container);
                ensureMorphPlayerLiveVisible(container);
                restoreZoomChromeOnly();
            }
        }
        sMorphHost = null;
        sMorphHostRef = null;
        Log.d(TAG, "finishReturnMorphLayout");
    }

    public static void clearMorphOverlay(Activity activity) {
        teardownMorphRestoreHierarchy(activity);
    }

    /**
     * Finds the host through the static field first, then by scanning the morph parent's children
     * for MORPH_HOST_TAG; whichever is found is made visible at full alpha, its background synced,
     * and both it and the container are raised to the top.
     */
    public static void ensureMorphHostVisibleForTvOpen(Activity activity) {
        View container = activity != null ? resolvePlayerContainer(activity) : null;
        ViewGroup morphBar = activity != null ? resolveMorphParent(activity) : null;
        if (sMorphHost != null) {
            sMorphHost.setVisibility(View.VISIBLE);
            sMorphHost.setAlpha(1f);
            syncMorphHostBackground(activity, container, sMorphHost);
            if (morphBar != null) morphBar.bringChildToFront(sMorphHost);
            bringMorphContainerToFront(container);
            Log.d(TAG, "ensureMorphHostVisibleForTvOpen");
            return;
        }
        if (morphBar == null) return;
        for (int i = 0; i < morphBar.getChildCount(); i++) {
            View child = morphBar.getChildAt(i);
            if (child.getTag() == MORPH_HOST_TAG) {
                child.setVisibility(View.VISIBLE);
                child.setAlpha(1f);
                syncMorphHostBackground(activity, container, child);
                morphBar.bringChildToFront(child);
                bringMorphContainerToFront(container);
                Log.d(TAG, "ensureMorphHostVisibleForTvOpen: tag");
                return;
            }
        }
    }

    /** 视频就绪且处于展开相关状态时 host 透明，否则用不透明底色 */
    private static void syncMorphHostBackground(Activity activity, View container, View host) {
        // Picks transparent only when video is ready and some expand stage is on (animator
        // running, container filling the host, overlay expanded or fullscreen TV active); e.g.
        // animator running with video ready gives 0x00000000, while video not ready at any stage
        // gives MORPH_CARD_BG.
        if (host == null) return;
        boolean fullscreenInHost = isMorphContainerFullscreenInHost(container);
        boolean videoReady = isMorphVideoReady(activity, container, true);
        boolean fullscreenTv = IptvStreamGate.isFullscreenTvActive();
        boolean expandedOnMain = MainTvExpandOverlayHelper.isExpandedOnMain();
        boolean animating = isMorphAnimating();
        int bg = videoReady && (animating || fullscreenInHost || expandedOnMain || fullscreenTv)
                ? 0x00000000 : MORPH_CARD_BG;
        host.setBackgroundColor(bg);
        if (bg != sLastMorphHostBg) {
            sLastMorphHostBg = bg;
        }
    }

    /**
     * True only when the container is a direct child of the host with FrameLayout params at (0,0)
     * and exactly the host's laid-out size: a 1920x1080 host with a 1920x1080 lp at margins 0,0
     * matches, while a MATCH_PARENT (-1) width or an unlaid host of size 0 does not.
     */
    private static boolean isMorphContainerFullscreenInHost(View container) {
        if (container == null || sMorphHost == null || container.getParent() != sMorphHost) return false;
        int w = sMorphHost.getWidth();
        int h = sMorphHost.getHeight();
        if (w <= 0 || h <= 0) return false;
        ViewGroup.LayoutParams raw = container.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) return false;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
        return lp.leftMargin == 0 && lp.topMargin == 0 && lp.width == w && lp.height == h;
    }

    /**
     * Only reorders when the container is a direct child of the host; anywhere else the z-order is
     * left alone.
     */
    private static void bringMorphContainerToFront(View container) {
        if (container != null && sMorphHost != null && container.getParent() == sMorphHost) {
            sMorphHost.bringChildToFront(container);
        }
    }

    /**
     * Removes the morph host and restores the container, then drops the weak references; in-place
     * layout state and flags are not touched here.
     */
    public static void detach(Activity activity) {
        clearMorphOverlay(activity);
        clearRefs();
    }

    /**
     * Undoes the in-place layout, hides the overlay and removes any morph host, then clears the
     * pending and active flags and the stored collapse rectangle so a later return cannot collapse
     * into a stale position.
     */
    public static void onLiveTabHidden(Activity activity) {
        collapseInPlaceOnMain(activity);
        MainTvExpandOverlayHelper.hideForCollapse(activity);
        clearMorphOverlay(activity);
        sPendingReturnMorph = false;
        sReturnCollapseActive = false;
        clearCollapseTargetRect();
    }

    /**
     * Same unwinding as onLiveTabHidden, plus releasing the main player binding and removing the
     * persisted stream id, so shouldRunReturnCollapseMorph sees no pending expand afterwards.
     */
    public static void collapseImmediate(Activity activity) {
        collapseInPlaceOnMain(activity);
        MainTvExpandOverlayHelper.hideForCollapse(activity);
        clearMorphOverlay(activity);
        if (activity != null) {
            LiveTvSharedPlayer.releaseMainPlayerBinding(activity, true);
            clearExpandStreamIdPrefs(activity);
        }
        sPendingReturnMorph = false;
        sReturnCollapseActive = false;
        clearCollapseTargetRect();
    }

    /**
     * Zeroing width and height makes hasValidCollapseTarget false. The persisted copy is removed
     * only while the attached activity is still alive; otherwise restoreCollapseTargetFromPrefs
     * could bring the old rectangle back.
     */
    private static void clearCollapseTargetRect() {
        sCollapseTargetRect[0] = 0;
        sCollapseTargetRect[1] = 0;
        sCollapseTargetRect[2] = 0;
        sCollapseTargetRect[3] = 0;
        Activity activity = sActivityRef != null ? sActivityRef.get() : null;
        if (activity == null) return;
        try {
            activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                    .remove("LAST_TV_COLLAPSE_L")
                    .remove("LAST_TV_COLLAPSE_T")
                    .remove("LAST_TV_COLLAPSE_W")
                    .remove("LAST_TV_COLLAPSE_H")
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * When fullscreen is already on, the click is forwarded to MainExpandTouchHelper. Otherwise
     * all state of an earlier transition is reset before this one starts (animator, host, overlay,
     * callbacks, start flag, debounce time, surface cycle), so leftover callbacks cannot fire into
     * the new expand.
     */
    public static void expandThenFullscreen(Activity activity, Object channel) {
        if (activity == null || channel == null) return;
        if (isMainLiveFullscreenActive()) {
            MainExpandTouchHelper.handlePlayerContainerClick(activity);
            return;
        }
        cancelAnimator();
        clearMorphOverlay(activity);
        MainTvExpandOverlayHelper.hideForCollapse(activity);
        sExpandOpenComplete = null;
        sOnAnimComplete = null;
        sExpandTvOpenAction = null;
        sExpandTvOpenStarted = false;
        sLastReturnMorphAt = 0L;
        LiveTvSharedPlayer.resetExpandEndSurfaceCycle();
        LiveChannelUnavailableHelper.prepareForTvExpand(activity, readStreamIdSafe(channel));
        // Set before persisting and preparing, so a return that arrives during setup is already
        // treated as owing a collapse.
        sPendingReturnMorph = true;
        // The stream id in preferences survives loss of the static fields, letting
        // shouldRunReturnCollapseMorph still detect a pending return later.
        persistExpandStreamId(activity, channel);
        LiveTvSharedPlayer.preparePreviewForExpand(activity, channel);
        sPendingChannelRef = new WeakReference<Object>(channel);
        attach(activity);
        expandOnMainFullscreen(activity, channel);
    }

    /**
     * Builds a completion that shows the overlay, then refreshes references, disables clipping and
     * measures the card's rectangle as the collapse target before the layout changes, since a
     * later measurement would return the full screen. If the in-place layout applies, the overlay
     * is shown and the call ends; if not, the callback and pending flag are dropped so nothing
     * waits for a collapse.
     */
    private static void expandOnMainFullscreen(final Activity actRef, final Object channelRef) {
        if (actRef == null || channelRef == null) return;
        sExpandOpenComplete = new Runnable() {
            @Override
            public void run() {
                // Resolved when the callback runs rather than when it is built, so it targets the
                // activity attached at that time.
                Activity act = sActivityRef != null ? sActivityRef.get() : actRef;
                if (act != null) {
                    MainTvExpandOverlayHelper.showAfterExpand(act, channelRef);
                }
            }
        };
        attach(actRef);
        ensureClipDisabledForOverlay(actRef);
        LiveTvSharedPlayer.resetExpandEndSurfaceCycle();
        View container = resolvePlayerContainer(actRef);
        ViewGroup morphBar = resolveMorphParent(actRef);
        if (container != null) {
            initCardRadiusPx(actRef, container);
            sActivityRef = new WeakReference<Activity>(actRef);
            sPlayerContainerRef = new WeakReference<View>(container);
        }
        if (morphBar != null) {
            sMorphParentRef = new WeakReference<ViewGroup>(morphBar);
        }
        // Measured here, while the card still has its home-screen size and position.
        if (container != null && morphBar != null && measureCardRectOnParent(container, morphBar, sSavedCardRect)) {
            cacheCollapseTargetFromCardRect();
        }
        if (expandInPlaceOnMain(actRef, channelRef)) {
            MainTvExpandOverlayHelper.showAfterExpand(actRef, channelRef);
            Log.d(TAG, "expandOnMainFullscreen inPlace instant");
            return;
        }
        sExpandOpenComplete = null;
        sPendingReturnMorph = false;
    }

    /**
     * Host-based expand without animation: opaque host shell, card rectangle cached, playback
     * started, container reparented at the card rectangle (or at the full parent when no valid
     * target exists) and then set straight to full size. A zero-size morph parent skips the
     * reparent, but the completion still runs.
     */
    private static void finishExpandOnMainInstant(Activity activity, Object channel) {
        ViewGroup morphBar = resolveMorphParent(activity);
        View container = resolvePlayerContainer(activity);
        if (morphBar != null && container != null) {
            ensureOpaqueMorphHostShell(activity, morphBar);
            if (measureCardRectOnParent(container, morphBar, sSavedCardRect)) {
                cacheCollapseTargetFromCardRect();
            }
            LiveTvSharedPlayer.beginExpandMorphPlayback(activity);
            LiveTvSharedPlayer.ensureMainPlayerForExpandMorph(activity, channel);
            int pw = morphBar.getWidth();
            int ph = morphBar.getHeight();
            int[] startRect = hasValidCollapseTarget()
                    ? new int[]{sSavedCardRect[0], sSavedCardRect[1], sSavedCardRect[2], sSavedCardRect[3]}
                    : new int[]{0, 0, pw, ph};
            if (pw > 0 && ph > 0) {
                reparentMorphTargetToHost(activity, morphBar, container, startRect);
                applyMorphLp(container, 0, 0, pw, ph);
                LiveTvSharedPlayer.reattachAfterMorphReparentForExpand(activity);
                finishExpandMorphFullscreenLight(activity, container);
            }
        }
        Runnable onComplete = sExpandOpenComplete;
        sExpandOpenComplete = null;
        if (onComplete != null) {
            onComplete.run();
        }
        Log.d(TAG, "finishExpandOnMainInstant");
    }

    /**
     * Re-raises the morph host and reattaches playback after the overlay helper has changed the
     * main screen.
     */
    public static void refreshMorphHostAfterMainExpand(Activity activity) {
        if (activity == null) return;
        ensureMorphHostVisibleForTvOpen(activity);
        LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
        Log.d(TAG, "refreshMorphHostAfterMainExpand");
    }

    /**
     * Z-order matters here: bringChildToFront makes its argument the last child, so tv_layout is
     * raised within content_container first, then the expand layer, and finally the overlay within
     * the layer's parent, which leaves the overlay on top.
     */
    public static void bringMainOverlayAboveMorph(Activity activity, View overlay) {
        if (activity == null || overlay == null) return;
        View tvLayout = findByName(activity, "tv_layout");
        View content = findByName(activity, "content_container");
        if (content instanceof ViewGroup && tvLayout != null) {
            ((ViewGroup) content).bringChildToFront(tvLayout);
        }
        View expandLayer = findByName(activity, "main_tv_expand_layer");
        ViewParent layerParent = expandLayer != null ? expandLayer.getParent() : null;
        if (layerParent instanceof ViewGroup) {
            ((ViewGroup) layerParent).bringChildToFront(expandLayer);
            ((ViewGroup) layerParent).bringChildToFront(overlay);
        }
    }

    /**
     * Opens the TV player without any morph after preparing the shared player, then forgets the
     * pending channel.
     */
    private static void openTvPlayerDirect(Activity activity, Object channel) {
        if (activity == null || channel == null) return;
        LiveTvSharedPlayer.prepareDirectOpenToTv(activity);
        invokeOpenTvPlayer(activity, channel);
        sPendingChannelRef = null;
        Log.d(TAG, "openTvPlayerDirect");
    }

    /**
     * Guards run in order: a visible overlay is dismissed instead of collapsing; an active
     * collapse is not rerun; without a scheduled or pending collapse nothing happens; a return
     * inside the debounce window is dropped. Only then is the collapse marked active and run
     * synchronously.
     */
    public static void onReturnFromFullscreen(Activity activity) {
        if (activity == null) return;
        // 盖板可见时先收盖板，不执行播放器收缩
        if (MainTvExpandOverlayHelper.isOverlayVisible()) {
            MainTvExpandOverlayHelper.hideOverlay(activity);
            return;
        }
        // 收缩已在进行中时勿重跑
        if (sReturnCollapseActive) {
            Log.d(TAG, "onReturnFromFullscreen: collapse already active");
            return;
        }
        if (!sReturnCollapseScheduled && !shouldRunReturnCollapseMorph(activity)) {
            Log.d(TAG, "onReturnFromFullscreen: skip (no pending collapse)");
            return;
        }
        long now = SystemClock.uptimeMillis();
        // This is a 3500 ms window on uptime. A return within 3.5 s of the previous one is
        // dropped unless an expand came between (expandThenFullscreen resets it to 0). At 0 the
        // return passes once the device has been up longer than that.
        if (now - sLastReturnMorphAt < 3500L) {
            Log.d(TAG, "onReturnFromFullscreen: skip duplicate");
            return;
        }
        // 先置收缩中标志，防止重复进入
        sReturnCollapseActive = true;
        // The schedule, pending flag and fallback callback are consumed here so a later back press
        // or resume cannot start the same collapse again.
        sReturnCollapseScheduled = false;
        sLastReturnMorphAt = now;
        sPendingReturnMorph = false;
        sOnAnimComplete = null;
        Log.d(TAG, "onReturnFromFullscreen direct");
        runCollapseInstantToCard(activity);
    }

    /**
     * Clears sReturnCollapseActive on every exit, including a null activity, so the flag cannot
     * stay set. The animator and the collapse surface callback are stopped first, so no animation
     * frame rewrites layout params after the container has moved back into its card.
     */
    private static void runCollapseInstantToCard(Activity activity) {
        if (activity == null) {
            sReturnCollapseActive = false;
            return;
        }
        cancelAnimator();
        LiveTvSharedPlayer.clearCollapseMorphSurfaceCallback();
        collapseMorphInstantToCard(activity);
        MainTvExpandOverlayHelper.hideForCollapse(activity);
        LiveTvSharedPlayer.finishReturnMorphPlayback(activity);
        sReturnCollapseActive = false;
        notifyReturnCollapseFinished(activity);
        Log.d(TAG, "collapse instant inPlace");
    }

    /**
     * Final step of a return. Without an activity only the flags are reset; with one, the
     * persisted stream id is removed, the pending flag cleared and the shared player told the
     * expanded UI is gone.
     */
    private static void notifyReturnCollapseFinished(Activity activity) {
        sReturnCollapseScheduled = false;
        if (activity == null) {
            sReturnCollapseActive = false;
            return;
        }
        clearExpandStreamIdPrefs(activity);
        sPendingReturnMorph = false;
        LiveTvSharedPlayer.finishExpandedReturnUi(activity);
        Log.d(TAG, "notifyReturnCollapseFinished");
    }

    /**
     * Without this key shouldRunReturnCollapseMorph reads -1 and reports no pending return.
     * Preference errors are ignored.
     */
    private static void clearExpandStreamIdPrefs(Activity activity) {
        if (activity == null) return;
        try {
            activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                    .remove("LAST_TV_EXPAND_STREAM_ID").apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Consumes the fallback callback before running it, so it runs at most once even if the
     * callback re-enters this class.
     */
    private static void runFallbackOpen() {
        Runnable onComplete = sOnAnimComplete;
        sOnAnimComplete = null;
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Calls getStreamId reflectively; any non-Integer result or failure yields -1, which callers
     * treat as "no id", while 0 is a valid id.
     */
    private static int readStreamIdSafe(Object channel) {
        if (channel == null) return -1;
        try {
            Object id = channel.getClass().getMethod("getStreamId").invoke(channel);
            if (id instanceof Integer) return (Integer) id;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Negative ids are not stored, matching shouldRunReturnCollapseMorph's >= 0 test. The category
     * id is saved through the overlay helper only when getCategoryId returns a non-empty String.
     */
    private static void persistExpandStreamId(Activity activity, Object channel) {
        if (activity == null || channel == null) return;
        try {
            int streamId = readStreamIdSafe(channel);
            if (streamId < 0) return;
            activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                    .putInt("LAST_TV_EXPAND_STREAM_ID", streamId).apply();
            String categoryId = null;
            try {
                Object cat = channel.getClass().getMethod("getCategoryId").invoke(channel);
                if (cat instanceof String && !((String) cat).isEmpty()) {
                    categoryId = (String) cat;
                }
            } catch (Throwable ignored) {
            }
            if (categoryId != null) {
                MainTvExpandOverlayHelper.persistExpandCategoryId(activity, categoryId);
            }
        } catch (Throwable t) {
            Log.w(TAG, "persistExpandStreamId failed", t);
        }
    }

    /**
     * Copies all four ints (left, top, width, height) so the collapse end matches the card's
     * measured position, then persists them.
     */
    private static void cacheCollapseTargetFromCardRect() {
        System.arraycopy(sSavedCardRect, 0, sCollapseTargetRect, 0, 4);
        Log.d(TAG, "cache collapse target=" + sCollapseTargetRect[0] + "," + sCollapseTargetRect[1] + " "
                + sCollapseTargetRect[2] + "x" + sCollapseTargetRect[3]);
        persistCollapseTargetRect();
    }

    /**
     * Writes the rectangle only when it has positive width and height and the attached activity is
     * alive; e.g. {80, 120, 640, 360} is stored as L=80, T=120, W=640, H=360.
     */
    private static void persistCollapseTargetRect() {
        Activity activity = sActivityRef != null ? sActivityRef.get() : null;
        if (activity == null || !hasValidCollapseTarget()) return;
        try {
            activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                    .putInt("LAST_TV_COLLAPSE_L", sCollapseTargetRect[0])
                    .putInt("LAST_TV_COLLAPSE_T", sCollapseTargetRect[1])
                    .putInt("LAST_TV_COLLAPSE_W", sCollapseTargetRect[2])
                    .putInt("LAST_TV_COLLAPSE_H", sCollapseTargetRect[3])
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills the in-memory target only when it is invalid. Missing keys read as 0, and a zero width
     * or height leaves the target unchanged; stored L=80, T=120, W=640, H=360 becomes {80, 120,
     * 640, 360}.
     */
    private static void restoreCollapseTargetFromPrefs(Activity activity) {
        if (activity == null || hasValidCollapseTarget()) return;
        try {
            SharedPreferences prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            int w = prefs.getInt("LAST_TV_COLLAPSE_W", 0);
            int h = prefs.getInt("LAST_TV_COLLAPSE_H", 0);
            if (w <= 0 || h <= 0) return;
            sCollapseTargetRect[0] = prefs.getInt("LAST_TV_COLLAPSE_L", 0);
            sCollapseTargetRect[1] = prefs.getInt("LAST_TV_COLLAPSE_T", 0);
            sCollapseTargetRect[2] = w;
            sCollapseTargetRect[3] = h;
            Log.d(TAG, "restore collapse target from prefs");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the size matters: left and top may be 0 or negative for a card placed at or past the
     * morph parent's origin.
     */
    private static boolean hasValidCollapseTarget() {
        return sCollapseTargetRect[2] > 0 && sCollapseTargetRect[3] > 0;
    }

    /**
     * Any of three sources means a collapse is owed: the static flag, a handoff still waiting
     * without reload, or a stream id of 0 or more in preferences. A preference failure counts as
     * none.
     */
    private static boolean shouldRunReturnCollapseMorph(Activity activity) {
        if (sPendingReturnMorph) return true;
        if (LiveTvSharedPlayer.isHandoffNoReloadPending()) return true;
        if (activity == null) return false;
        try {
            return activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                    .getInt("LAST_TV_EXPAND_STREAM_ID", -1) >= 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * End rectangle priority: the in-memory target, then the persisted one, then the container's
     * visible rectangle, and last the rectangle of its card slot. Measuring the container fails
     * when it is off screen or has zero size, which is when the slot is used.
     */
    private static void resolveCollapseEndRect(Activity activity, ViewGroup morphBar, View container) {
        restoreCollapseTargetFromPrefs(activity);
        if (hasValidCollapseTarget()) return;
        // 无持久化记录时才量预览
        if (container != null && measureCardRectOnParent(container, morphBar, sCollapseTargetRect)) {
            return;
        }
        measureCardSlotRectOnParent(activity, morphBar, sCollapseTargetRect);
    }

    /**
     * Converts the slot's global visible rectangle into morph-parent coordinates by subtracting
     * the parent's on-screen location; e.g. a slot visible at (100,200)-(740,560) with the parent
     * at (0,0) gives {100, 200, 640, 360}. A hidden or zero-size slot returns false and leaves out
     * unchanged.
     */
    private static boolean measureCardSlotRectOnParent(Activity activity, ViewGroup morphBar, int[] out) {
        ViewGroup slot = resolvePlayerContainerParent(activity);
        if (slot == null) return false;
        Rect slotVis = new Rect();
        if (!slot.getGlobalVisibleRect(slotVis) || slotVis.width() <= 0 || slotVis.height() <= 0) {
            return false;
        }
        int[] parentLoc = new int[2];
        morphBar.getLocationOnScreen(parentLoc);
        out[0] = slotVis.left - parentLoc[0];
        out[1] = slotVis.top - parentLoc[1];
        out[2] = slotVis.width();
        out[3] = slotVis.height();
        Log.d(TAG, "measure slot rect=" + out[0] + "," + out[1] + " " + out[2] + "x" + out[3]);
        return true;
    }

    private static boolean runMorphToFullscreenNow(Activity activity, ViewGroup morphBar) {
        return runMorphTransition(activity, morphBar, true);
    }

    private static boolean runMorphFromFullscreenNow(Activity activity, ViewGroup morphBar) {
        return runMorphTransition(activity, morphBar, false);
    }

    /**
     * For an expand, a stale host (empty, or with the container still outside its slot) is torn
     * down first so the new reparent records the container's real slot rather than the old host.
     * Both directions need a laid-out morph parent. An expand measures the card and defers the
     * reparent until video is ready or 500 ms pass, returning true as "scheduled"; a collapse
     * resolves its end rectangle and runs at once, returning its outcome.
     */
    private static boolean runMorphTransition(final Activity activity, final ViewGroup morphBar,
            final boolean expanding) {
        ensureClipDisabledForOverlay(activity);
        if (expanding) {
            FrameLayout host = resolveMorphHost(activity, morphBar);
            if (host != null && host.getChildCount() == 0) {
                teardownMorphRestoreHierarchy(activity);
            } else if (isMorphHierarchyDetachedInternal()) {
                teardownMorphRestoreHierarchy(activity);
            }
        }
        View container = null;
        if (sPlayerContainerRef != null) container = sPlayerContainerRef.get();
        if (container == null) {
            container = findByName(activity, "player_container");
            if (container != null) sPlayerContainerRef = new WeakReference<View>(container);
        }
        if (container == null) return false;

        // Before the parent's first layout its size is 0; the method then returns false before any
        // measuring or reparenting.
        final int pw = morphBar.getWidth();
        final int ph = morphBar.getHeight();
        if (pw <= 0 || ph <= 0) {
            Log.w(TAG, (expanding ? "expand" : "collapse") + ": morphParent size zero");
            return false;
        }

        if (expanding) {
            if (!measureCardRectOnParent(container, morphBar, sSavedCardRect)) {
                Log.w(TAG, "expand: measure failed");
                return false;
            }
            cacheCollapseTargetFromCardRect();
            Object expandChannel = sPendingChannelRef != null ? sPendingChannelRef.get() : null;
            LiveTvSharedPlayer.beginExpandMorphPlayback(activity);
            LiveTvSharedPlayer.ensureMainPlayerForExpandMorph(activity, expandChannel);
        } else {
            resolveCollapseEndRect(activity, morphBar, container);
            if (!hasValidCollapseTarget()) {
                Log.w(TAG, "collapse: no valid end rect");
                return false;
            }
            logCollapseLayoutState("collapseStart", activity, container);
            LiveTvSharedPlayer.beginReturnMorphPlayback(activity);
        }

        // Expansion starts from the measured card; a collapse starts from the whole parent.
        final int[] startRect = expanding
                ? new int[]{sSavedCardRect[0], sSavedCardRect[1], sSavedCardRect[2], sSavedCardRect[3]}
                : new int[]{0, 0, pw, ph};

        if (expanding) {
            final int[] finalStart = startRect;
            final View finalContainer = container;
            Runnable reparentAndAnimate = new Runnable() {
                @Override
                public void run() {
                    Activity act = resolveActivityForMorphReturn(activity);
                    if (act == null) return;
                    finishMorphReparentAndAnimate(act, morphBar, finalContainer, true, pw, ph, finalStart);
                }
            };
            // 视频就绪（或超时）后再 reparent 并开始动画
            if (isMorphVideoReady(activity, finalContainer, true)) {
                reparentAndAnimate.run();
            } else {
                waitExpandPreReparentReady(activity, finalContainer, reparentAndAnimate);
            }
            Log.d(TAG, "runMorphTransition expand scheduled");
            return true;
        }

        return finishMorphReparentAndAnimate(activity, morphBar, container, false, pw, ph, startRect);
    }

    /** 等待视频就绪或超时后再 reparent。 */
    private static void waitExpandPreReparentReady(final Activity activity, final View container, final Runnable onReady) {
        // Polls on the container's message queue every 16 ms, about one frame at 60 Hz, and runs
        // onReady once, when video is ready or the deadline passes. The one-element array lets the
        // anonymous runnable repost itself.
        final long deadline = SystemClock.uptimeMillis() + MORPH_VIDEO_READY_MAX_WAIT_MS;
        final Runnable[] poll = new Runnable[1];
        poll[0] = new Runnable() {
            @Override
            public void run() {
                boolean ready = isMorphVideoReady(activity, container, true);
                long now = SystemClock.uptimeMillis();
                if (ready) {
                    onReady.run();
                } else if (now >= deadline) {
                    onReady.run();
                } else {
                    container.postDelayed(poll[0], 16);
                }
            }
        };
        container.post(poll[0]);
    }

    /**
     * If the container already sits in the host it only gets new bounds; otherwise
     * reparentMorphTargetToHost moves it, and the method fails when the container has no ViewGroup
     * parent. The container is then prepared for live video, playback is reattached, the
     * completion is chosen and the bounds morph started.
     */
    private static boolean finishMorphReparentAndAnimate(Activity activity, ViewGroup morphBar, View container,
            boolean expanding, int pw, int ph, int[] startRect) {
        if (container == null || morphBar == null) return false;

        // 展开：先建立不透明 host
        if (expanding) {
            // Built before the reparent so an opaque layer covers the screen while the container
            // moves.
            ensureOpaqueMorphHostShell(activity, morphBar);
        }

        FrameLayout morphHost = resolveMorphHost(activity, morphBar);
        if (morphHost != null && container.getParent() == morphHost) {
            applyMorphLp(container, startRect[0], startRect[1], startRect[2], startRect[3]);
        } else if (!reparentMorphTargetToHost(activity, morphBar, container, startRect)) {
            return false;
        }

        prepareMorphContainerForLiveVideo(container, expanding, activity);
        morphHost = resolveMorphHost(activity, morphBar);
        if (expanding && morphHost != null) {
            syncMorphHostBackground(activity, container, morphHost);
        }
        if (expanding) {
            LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
        } else {
            LiveTvSharedPlayer.reattachAfterMorphReparent(activity);
        }
        container.setAlpha(1f);
        ensureMorphPlayerLiveVisible(container);
        if (expanding) {
            updateExpandShutterWhenReady(container, activity);
        }
        resetMorphTransform(container);

        final Activity actRef = activity;

        Runnable onComplete;
        // An expand uses the pending open callback, falling back to sOnAnimComplete; a collapse
        // wraps the finish steps, which clear sReturnCollapseActive before the notification is
        // sent.
        if (expanding) {
            onComplete = sExpandOpenComplete != null ? sExpandOpenComplete : sOnAnimComplete;
        } else {
            onComplete = new Runnable() {
                @Override
                public void run() {
                    Activity act = resolveActivityForMorphReturn(actRef);
                    sReturnCollapseActive = false;
                    if (act != null) {
                        LiveTvSharedPlayer.finishReturnMorphPlayback(act);
                    }
                    notifyReturnCollapseFinished(act != null ? act : actRef);
                }
            };
        }

        int dur = expanding ? ANIM_EXPAND_MS : ANIM_COLLAPSE_MS;
        if (expanding) {
            LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
            runBoundsMorph(container, true, dur, pw, ph, onComplete);
        } else if (dur <= 0) {
            LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
            runBoundsMorph(container, false, 0, pw, ph, onComplete);
        } else {
            startBoundsMorphWhenVideoReady(actRef, container, false, dur, pw, ph, onComplete);
        }
        Log.d(TAG, expanding ? "runMorphTransition expand" : "runMorphTransition collapse");
        return true;
    }

    /** 视频就绪（或超时）后再开始边界动画。 */
    private static void startBoundsMorphWhenVideoReady(final Activity activity, final View container,
            final boolean expanding, final int durationMs, final int parentW, final int parentH,
            final Runnable onComplete) {
        // With no container the completion runs at once. Otherwise the morph starts immediately if
        // video is ready; on a collapse with a usable handoff player and a known size it starts on
        // the next message; else polling begins with a deadline of 500 ms (expand), 48 ms (handoff
        // collapse) or 1400 ms (other collapse).
        if (container == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        final Runnable start = new Runnable() {
            @Override
            public void run() {
                LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
                runBoundsMorph(container, expanding, durationMs, parentW, parentH, onComplete);
            }
        };

        if (isMorphVideoReady(activity, container, expanding)) {
            if (!expanding) logCollapseMorphStart("pollSkippedReadyImmediate", activity, container);
            start.run();
            return;
        }

        // handoff 返回且已有布局尺寸时直接开始
        boolean handoffFast = !expanding && isCollapseHandoffReturnReady(activity);
        if (handoffFast && hasMorphContainerLayoutSize(container)) {
            logCollapseMorphStart("pollSkippedHandoffLayout", activity, container);
            container.post(start);
            return;
        }

        final long deadline = SystemClock.uptimeMillis()
                + (expanding
                ? MORPH_EXPAND_VIDEO_ABSOLUTE_MAX_MS
                : (handoffFast ? MORPH_COLLAPSE_HANDOFF_ABSOLUTE_MAX_MS : MORPH_COLLAPSE_VIDEO_ABSOLUTE_MAX_MS));
        final Runnable[] poll = new Runnable[1];
        poll[0] = new Runnable() {
            @Override
            public void run() {
                boolean ready = isMorphVideoReady(activity, container, expanding);
                long now = SystemClock.uptimeMillis();
                boolean forced = now >= deadline;
                boolean shouldStart;
                if (expanding) {
                    shouldStart = ready || forced;
                } else {
                    // A collapse starts once video is ready or the deadline has passed, whichever
                    // comes first.
                    shouldStart = ready || (forced && !ready);
                }
                if (shouldStart) {
                    if (expanding) {
                        start.run();
                    } else {
                        logCollapseMorphStart(ready ? "pollReady"
                                : (forced ? "pollAbsoluteTimeout" : "pollTimeout"), activity, container);
                        start.run();
                    }
                } else {
                    container.postDelayed(poll[0], 16);
                }
            }
        };
        container.post(poll[0]);
    }

    /**
     * Accepts a laid-out size or explicit positive layout sizes; MATCH_PARENT and WRAP_CONTENT are
     * negative constants and do not count.
     */
    private static boolean hasMorphContainerLayoutSize(View container) {
        if (container == null) return false;
        if (container.getWidth() > 0 && container.getHeight() > 0) return true;
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        return lp != null && lp.width > 0 && lp.height > 0;
    }

    /**
     * Media3 states are ordered IDLE, BUFFERING, READY, ENDED, so >= STATE_BUFFERING covers
     * buffering, ready and ended, combined with playWhenReady; a player that throws counts as not
     * playing.
     */
    private static boolean isBoundPlayerPlaying(View playerView) {
        if (!(playerView instanceof PlayerView)) return false;
        Player p = ((PlayerView) playerView).getPlayer();
        if (p == null) return false;
        try {
            return p.getPlaybackState() >= Player.STATE_BUFFERING
                    && p.getPlayWhenReady();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** handoff 返回时主播放器是否可用 */
    private static boolean isCollapseHandoffReturnReady(Activity activity) {
        // Outside any handoff stage only the activity's own player field counts; during one, a
        // player held by the shared helper is enough.
        if (!LiveTvSharedPlayer.isHandoffNoReloadPending()
                && !LiveTvSharedPlayer.isHandoffReturnInProgress()
                && !LiveTvSharedPlayer.isMorphHandoffActive()) {
            return hasMainPlayer(activity);
        }
        return hasMainPlayer(activity) || LiveTvSharedPlayer.isHoldingPlayer();
    }

    private static void logCollapseLayoutState(String stage, Activity activity, View container) {
        isCollapseHandoffReturnReady(activity);
    }

    private static void logCollapseMorphStart(String mode, Activity activity, View container) {
    }

    /**
     * Decides whether a video frame is likely visible. An expand needs the container measured; a
     * collapse also accepts explicit layout sizes, and a null container skips both checks. The
     * PlayerView comes from inside the container or from the activity's playerView field. A
     * collapse with a playing player counts as ready; otherwise a TextureView needs an available
     * surface and a buffering or ready player, and without one the activity's player field is
     * checked.
     */
    private static boolean isMorphVideoReady(Activity activity, View container, boolean expanding) {
        if (container != null) {
            if (expanding) {
                if (container.getWidth() <= 0 || container.getHeight() <= 0) return false;
            } else if (!hasMorphContainerLayoutSize(container)) {
                return false;
            }
        }
        View pv = findPlayerViewIn(container);
        if (pv == null && activity != null) {
            try {
                Field pvField = activity.getClass().getDeclaredField("playerView");
                pvField.setAccessible(true);
                pv = (View) pvField.get(activity);
            } catch (Throwable ignored) {
            }
        }
        boolean pvPlaying = isBoundPlayerPlaying(pv);
        if (!expanding && pvPlaying && hasMorphContainerLayoutSize(container)) {
            View tv2 = findTextureViewIn(pv);
            if (tv2 instanceof TextureView && ((TextureView) tv2).isAvailable()) return true;
            return true;
        }
        // A PlayerView that exists but is not yet measured cannot show video.
        if (pv != null && (pv.getWidth() <= 0 || pv.getHeight() <= 0)) return false;
        View tv = findTextureViewIn(pv);
        if (tv instanceof TextureView) {
            if (!((TextureView) tv).isAvailable()) return false;
            if (pv instanceof PlayerView) {
                Player p = ((PlayerView) pv).getPlayer();
                if (p == null) return false;
                try {
                    return p.getPlaybackState() >= Player.STATE_BUFFERING
                            && p.getPlayWhenReady();
                } catch (Throwable t) {
                    // An exception from the player counts as ready here, so a failing query does
                    // not stall the polls until their deadline.
                    return true;
                }
            }
            return true;
        }
        // Fallback when there is no TextureView: 2 and 3 are Player.STATE_BUFFERING and
        // STATE_READY, so a collapse accepts buffering or ready with playWhenReady, and either
        // direction accepts READY with a video width above 0.
        if (activity != null) {
            try {
                Field f = activity.getClass().getDeclaredField("player");
                f.setAccessible(true);
                Object player = f.get(activity);
                if (player != null) {
                    int state = (Integer) player.getClass().getMethod("getPlaybackState").invoke(player);
                    boolean playWhenReady = (Boolean) player.getClass().getMethod(
                            "getPlayWhenReady").invoke(player);
                    if (!expanding && state >= 2 && playWhenReady) return true;
                    if (state == 3) {
                        Object size = player.getClass().getMethod("getVideoSize").invoke(player);
                        if (size != null) {
                            int w = (Integer) size.getClass().getMethod("getWidth").invoke(size);
                            if (w > 0) return true;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Depth-first, returning the first TextureView found; a null or non-group root gives null.
     */
    private static View findTextureViewIn(View root) {
        if (root instanceof TextureView) return root;
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup vg = (ViewGroup) root;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = findTextureViewIn(vg.getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Derives both ends from the static rectangles and interpolates margins, size and corner
     * radius on every frame. An expand runs from sSavedCardRect to (0, 0, parentW, parentH); a
     * collapse runs from the full parent to sCollapseTargetRect when valid, else to
     * sSavedCardRect. Identical ends, or a collapse of duration 0, skip the animator and run the
     * completion at once.
     */
    private static void runBoundsMorph(
            final View container,
            final boolean expanding,
            final int durationMs,
            final int parentW,
            final int parentH,
            final Runnable onComplete) {
        if (container == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        cancelAnimator();

        final int fromL = expanding ? sSavedCardRect[0] : 0;
        final int fromT = expanding ? sSavedCardRect[1] : 0;
        final int fromW = expanding ? sSavedCardRect[2] : parentW;
        final int fromH = expanding ? sSavedCardRect[3] : parentH;

        // 收缩终点：优先用缓存的卡片矩形
        final int[] endBox = (!expanding && hasValidCollapseTarget())
                ? sCollapseTargetRect
                : sSavedCardRect;
        // 展开：终点为父容器；返回：终点为预览框
        final int toL = expanding ? 0 : endBox[0];
        final int toT = expanding ? 0 : endBox[1];
        final int toW = expanding ? parentW : endBox[2];
        final int toH = expanding ? parentH : endBox[3];

        // Nothing to animate, so the completion runs straight away.
        if (fromL == toL && fromT == toT && fromW == toW && fromH == toH) {
            if (onComplete != null) onComplete.run();
            return;
        }

        // 时长为 0 的收缩直接跳到终点
        if (!expanding && durationMs <= 0) {
            // Also restores the card's corner radius and hides the loading view before the
            // completion, matching the end of an animated collapse.
            applyMorphLp(container, toL, toT, toW, toH);
            if (isCardView(container)) setCardRadius(container, sCardRadiusStartPx);
            container.setAlpha(1f);
            Activity act = sActivityRef != null ? sActivityRef.get() : null;
            if (act == null && container.getContext() instanceof Activity) {
                act = (Activity) container.getContext();
            }
            LiveTvSharedPlayer.clearCollapseMorphSurfaceCallback();
            forceMorphPlaybackChromeHidden(act);
            Log.d(TAG, "container collapse instant");
            if (onComplete != null) onComplete.run();
            return;
        }

        container.setAlpha(1f);
        resetMorphTransform(container);

        sAnimator = ValueAnimator.ofFloat(0f, 1f);
        sAnimator.setDuration(durationMs);
        // PathInterpolator(0.42, 0, 0.58, 1) is the standard ease-in-out cubic curve, with
        // AccelerateDecelerateInterpolator on older API levels; a collapse uses a decelerating
        // curve with factor 1.8 instead.
        BaseInterpolator interpolator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new PathInterpolator(0.42f, 0f, 0.58f, 1f)
                : new AccelerateDecelerateInterpolator();
        sAnimator.setInterpolator(expanding ? interpolator : new DecelerateInterpolator(1.8f));

        sAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Linear blend at the eased fraction t, truncated to int; e.g. a width going from
                // 640 to 1920 at t = 0.5 gives 640 + 1280 * 0.5 = 1280. Width and height never
                // drop below 1 px.
                float t = (float) animation.getAnimatedValue();
                int l = (int) (fromL + (toL - fromL) * t);
                int tTop = (int) (fromT + (toT - fromT) * t);
                int w = Math.max(1, (int) (fromW + (toW - fromW) * t));
                int h = Math.max(1, (int) (fromH + (toH - fromH) * t));
                applyMorphLp(container, l, tTop, w, h);
                ensureMorphPlayerLiveVisible(container);
                // Only when the card has a start radius; expanding goes from that radius to
                // sCardRadiusEndPx (0), and collapsing goes from 0 back to it.
                if (isCardView(container) && sCardRadiusStartPx > 0f) {
                    float r0 = expanding ? sCardRadiusStartPx : 0f;
                    float r1 = expanding ? sCardRadiusEndPx : sCardRadiusStartPx;
                    setCardRadius(container, r0 + (r1 - r0) * t);
                }
                Activity entry = sActivityRef != null ? sActivityRef.get() : null;
                if (entry == null && container.getContext() instanceof Activity) {
                    entry = (Activity) container.getContext();
                }
                if (entry != null) {
                    LiveTvSharedPlayer.ensureMorphPlaybackAttached(entry);
                }
                if (expanding && sMorphHost != null) {
                    syncMorphHostBackground(entry, container, sMorphHost);
                }
            }
        });
        sAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel (ValueAnimator.cancel calls
                // onAnimationCancel and then onAnimationEnd), so even a cancelled morph snaps to
                // its end bounds and runs its completion.
                applyMorphLp(container, toL, toT, toW, toH);
                if (!expanding && isCardView(container)) {
                    setCardRadius(container, sCardRadiusStartPx);
                }
                container.setAlpha(1f);
                Activity endActivity = sActivityRef != null ? sActivityRef.get() : null;
                if (endActivity == null && container.getContext() instanceof Activity) {
                    endActivity = (Activity) container.getContext();
                }
                if (expanding) {
                    if (endActivity != null) {
                        LiveTvSharedPlayer.ensureMorphExpandEndSurfaceOnce(endActivity);
                    }
                    finishExpandMorphFullscreenLight(endActivity, container);
                    Log.d(TAG, "container expand end");
                    dispatchExpandOnComplete(endActivity, container, onComplete);
                } else {
                    LiveTvSharedPlayer.clearCollapseMorphSurfaceCallback();
                    forceMorphPlaybackChromeHidden(endActivity);
                    Log.d(TAG, "container collapse end");
                    if (onComplete != null) onComplete.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (expanding) {
                    LiveTvSharedPlayer.clearExpandMorphSurfaceCallback();
                } else {
                    LiveTvSharedPlayer.clearCollapseMorphSurfaceCallback();
                }
            }
        });

        // The start bounds are applied before start() so the first drawn frame does not show the
        // container at stale bounds.
        applyMorphLp(container, fromL, fromT, fromW, fromH);
        Activity startAct = sActivityRef != null ? sActivityRef.get() : null;
        if (startAct == null && container.getContext() instanceof Activity) {
            startAct = (Activity) container.getContext();
        }
        forceMorphPlaybackChromeHidden(startAct);
        Log.d(TAG, expanding ? "container expand start" : "container collapse start");
        sAnimator.start();
    }

    /**
     * Exceptions from the completion are swallowed so they cannot escape the animator's end
     * callback.
     */
    private static void dispatchExpandOnComplete(Activity activity, View container, Runnable onComplete) {
        if (onComplete == null) return;
        try {
            onComplete.run();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the TV player once video is ready or 500 ms have passed, after making the morph host
     * visible and preparing the shared player for the switch.
     */
    private static void triggerExpandOpenToTv(final Activity activity, final Object channel) {
        final View container = resolvePlayerContainer(activity);
        Runnable openNow = new Runnable() {
            @Override
            public void run() {
                ensureMorphHostVisibleForTvOpen(activity);
                LiveTvSharedPlayer.prepareExpandOpenToTv(activity);
                invokeOpenTvPlayer(activity, channel);
            }
        };
        if (container != null && !isMorphVideoReady(activity, container, true)) {
            waitExpandOpenReady(activity, container, openNow);
        } else {
            openNow.run();
        }
    }

    /** 展开结束：收尾视觉并保证 morph host 可见。 */
    private static void finishExpandMorphFullscreenLight(Activity activity, View container) {
        // Visuals are finalized first, then the host's visibility and background are synced and
        // playback is reattached.
        finalizeExpandMorphVisuals(activity, container);
        ensureMorphHostVisibleForTvOpen(activity);
        if (activity != null) {
            LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
        }
    }

    /** 展开结束：卡片与 host 背景透明，视频保持可见并置顶。 */
    private static void finalizeExpandMorphVisuals(Activity activity, View container) {
        // Card background and host background both go transparent here, so only the video shows,
        // and the container and host are raised to the front.
        if (container != null) {
            setMorphCardBackgroundTransparent(container);
            ensureMorphPlayerLiveVisible(container);
            setMorphPlayerViewShutterTransparent(container);
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1f);
            bringMorphContainerToFront(container);
            View pv = findPlayerViewIn(container);
            if (pv instanceof PlayerView) {
                LiveTvSharedPlayer.hidePlayerViewShutterPublic((PlayerView) pv);
            }
        }
        if (sMorphHost != null) {
            sMorphHost.setBackgroundColor(0x00000000);
            ViewGroup bar = sMorphParentRef != null ? sMorphParentRef.get() : null;
            if (bar != null) bar.bringChildToFront(sMorphHost);
        }
    }

    /**
     * Goes through reflection so it applies to any CardView; non-card views and failures leave the
     * container unchanged.
     */
    private static void setMorphCardBackgroundTransparent(View container) {
        if (!isCardView(container)) return;
        try {
            container.getClass().getMethod("setCardBackgroundColor", int.class).invoke(container, 0x00000000);
            container.getClass().getMethod("setCardElevation", float.class).invoke(container, 0f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same 16 ms poll and 500 ms cap as waitExpandPreReparentReady; openNow runs once, on
     * readiness or on the deadline.
     */
    private static void waitExpandOpenReady(final Activity activity, final View container, final Runnable openNow) {
        final long deadline = SystemClock.uptimeMillis() + MORPH_VIDEO_READY_MAX_WAIT_MS;
        final Runnable[] poll = new Runnable[1];
        poll[0] = new Runnable() {
            @Override
            public void run() {
                boolean ready = isMorphVideoReady(activity, container, true);
                long now = SystemClock.uptimeMillis();
                if (ready || now >= deadline) {
                    openNow.run();
                } else {
                    container.postDelayed(poll[0], 16);
                }
            }
        };
        container.post(poll[0]);
    }

    /** 保证 PlayerView 可见并隐藏播放 chrome。 */
    private static void ensureMorphPlayerLiveVisible(View container) {
        // Also hides the loading view through forceMorphPlaybackChromeHidden, falling back to the
        // container's context when the attached activity is gone.
        View pv = findPlayerViewIn(container);
        if (pv != null) {
            pv.setVisibility(View.VISIBLE);
            pv.setAlpha(1f);
            setMorphPlayerViewShutterTransparent(container);
        }
        Activity act = sActivityRef != null ? sActivityRef.get() : null;
        if (act == null && container != null && container.getContext() instanceof Activity) {
            act = (Activity) container.getContext();
        }
        forceMorphPlaybackChromeHidden(act);
    }

    /**
     * Collapse-style preparation with the attached activity: no inset clearing and a transparent
     * shutter.
     */
    private static void prepareMorphContainerForLiveVideo(View container) {
        Activity act = sActivityRef != null ? sActivityRef.get() : null;
        prepareMorphContainerForLiveVideo(container, false, act);
    }

    /**
     * @param forExpand 为 true 时清除 CardView 内边距，并按视频是否就绪设置 shutter
     */
    private static void prepareMorphContainerForLiveVideo(View container, boolean forExpand, Activity act) {
        if (container == null) return;
        if (act == null && container.getContext() instanceof Activity) {
            act = (Activity) container.getContext();
        }
        // initCardRadiusPx reads the card's current radius before this call zeroes it; when an
        // earlier step already zeroed it, the 14 dp default becomes the start radius.
        initCardRadiusPx(act, container);
        setCardRadius(container, 0f);
        if (forExpand) {
            clearCardViewFullscreenInsets(container);
        }
        setMorphCardChrome(container, true);
        setCardInnerChromeVisible(false);
        if (forExpand) {
            // On expand the shutter stays opaque until video is ready, so an empty or stale frame
            // is not shown.
            setMorphPlayerViewShutterForExpand(container, act);
        } else {
            setMorphPlayerViewShutterTransparent(container);
        }
        container.setAlpha(1f);
        forceMorphPlaybackChromeHidden(act);
    }

    /** 隐藏 loading，并保证 playerView 可见。 */
    private static void forceMorphPlaybackChromeHidden(Activity act) {
        // Finds the loading view from the cached ref or by id, hides it and records GONE so later
        // restores keep it hidden, then tells the preview helper to hide its loading state and
        // forces the activity's playerView field visible.
        if (act == null && sActivityRef != null) act = sActivityRef.get();
        View loading = sPlayerLoadingRef != null ? sPlayerLoadingRef.get() : null;
        if (loading == null && act != null) {
            int lid = act.getResources().getIdentifier("player_loading", "id", act.getPackageName());
            if (lid != 0) loading = act.findViewById(lid);
        }
        if (loading != null) loading.setVisibility(View.GONE);
        sSavedLoadingVisibility = View.GONE;
        if (act != null) {
            LivePreviewPlayerHelper.showLoading(act, false);
            try {
                Field f = act.getClass().getDeclaredField("playerView");
                f.setAccessible(true);
                View pv = (View) f.get(act);
                if (pv != null) {
                    pv.setAlpha(1f);
                    pv.setVisibility(View.VISIBLE);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Puts back the card's saved colour and elevation, then the zoom icon.
     */
    private static void restoreMorphContainerChrome(View container) {
        if (container == null) return;
        setMorphCardChrome(container, false);
        restoreZoomChromeOnly();
    }

    /**
     * Restores only the zoom icon; the loading view is kept GONE and recorded as such.
     */
    private static void restoreZoomChromeOnly() {
        View zoomIcon = sZoomIconRef != null ? sZoomIconRef.get() : null;
        if (zoomIcon != null) {
            zoomIcon.setVisibility(sSavedZoomVisibility);
        }
        View loading = sPlayerLoadingRef != null ? sPlayerLoadingRef.get() : null;
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        sSavedLoadingVisibility = View.GONE;
    }

    /**
     * With on: save colour and elevation once, then paint MORPH_CARD_BG with no elevation. With
     * off: restore the saved values, if any, and reset the saved colour to 0. androidx CardView
     * returns a ColorStateList, whose default colour is saved; an Integer result is accepted too.
     */
    private static void setMorphCardChrome(View container, boolean on) {
        if (!isCardView(container)) return;
        try {
            if (on) {
                if (sSavedCardBackgroundColor == 0) {
                    Object bg = container.getClass().getMethod("getCardBackgroundColor").invoke(container);
                    if (bg instanceof Integer) sSavedCardBackgroundColor = (Integer) bg;
                    else if (bg instanceof ColorStateList) sSavedCardBackgroundColor = ((ColorStateList) bg).getDefaultColor();
                    Object elev = container.getClass().getMethod("getCardElevation").invoke(container);
                    if (elev instanceof Float) sSavedCardElevation = (Float) elev;
                }
                container.getClass().getMethod("setCardBackgroundColor", int.class).invoke(container, MORPH_CARD_BG);
                container.getClass().getMethod("setCardElevation", float.class).invoke(container, 0f);
            } else if (sSavedCardBackgroundColor != 0) {
                container.getClass().getMethod("setCardBackgroundColor", int.class).invoke(container, sSavedCardBackgroundColor);
                container.getClass().getMethod("setCardElevation", float.class).invoke(container, sSavedCardElevation);
                sSavedCardBackgroundColor = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears scale and translation so only layout params position the container during a morph.
     */
    private static void resetMorphTransform(View container) {
        if (container == null) return;
        container.setScaleX(1f);
        container.setScaleY(1f);
        container.setTranslationX(0f);
        container.setTranslationY(0f);
    }

    /**
     * container 位于 morph host 中时，强制铺满 host。
     */
    public static void ensureMorphContainerFullscreenOnMain(Activity activity) {
        // Uses the host's size, or the morph parent's when the host is not laid out yet, and
        // returns if neither is known. Besides requesting layout, it measures and lays out host,
        // container and player at once with EXACTLY specs, so they fill the screen in this frame
        // instead of waiting for the next layout pass.
        if (activity == null) return;
        View c = null;
        if (sPlayerContainerRef != null) c = sPlayerContainerRef.get();
        if (c == null) c = resolvePlayerContainer(activity);
        if (c == null) return;
        ViewGroup host = sMorphHost;
        if (host == null || c.getParent() != host) return;
        int w = host.getWidth();
        int hgt = host.getHeight();
        if (w <= 0 || hgt <= 0) {
            ViewGroup bar = resolveMorphParent(activity);
            if (bar != null) {
                w = bar.getWidth();
                hgt = bar.getHeight();
            }
        }
        if (w <= 0 || hgt <= 0) return;
        applyMorphLp(c, 0, 0, w, hgt);
        c.setVisibility(View.VISIBLE);
        c.setAlpha(1f);
        host.requestLayout();
        c.requestLayout();
        int wSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(hgt, View.MeasureSpec.EXACTLY);
        host.measure(wSpec, hSpec);
        host.layout(0, 0, w, hgt);
        c.measure(wSpec, hSpec);
        c.layout(0, 0, w, hgt);
        View pv = findPlayerViewIn(c);
        if (pv != null) {
            pv.measure(wSpec, hSpec);
            pv.layout(0, 0, w, hgt);
        }
        LiveTvSharedPlayer.ensureMorphPlaybackAttached(activity);
    }


    /** 创建或复用不透明 morph host 并置顶 */
    private static FrameLayout ensureOpaqueMorphHostShell(Activity activity, ViewGroup morphParent) {
        // Creates the tagged full-size host once and reuses it afterwards; clipping is off so
        // children can draw outside its bounds. Each call repaints it opaque, shows it, sets its
        // elevation and raises it. Returns null when activity or parent is null.
        if (activity == null || morphParent == null) return null;
        FrameLayout host = resolveMorphHost(activity, morphParent);
        if (host == null) {
            host = new FrameLayout(activity);
            host.setTag(MORPH_HOST_TAG);
            host.setClipChildren(false);
            host.setClipToPadding(false);
            morphParent.addView(host, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            sMorphHost = host;
            sMorphHostRef = new WeakReference<FrameLayout>(host);
        }
        host.setBackgroundColor(MORPH_CARD_BG);
        host.setVisibility(View.VISIBLE);
        host.setAlpha(1f);
        TvVisualKit.applyCardElevation(host, MORPH_ELEVATION_DP);
        morphParent.bringChildToFront(host);
        Log.d(TAG, "morphHostOpaque");
        return host;
    }

    /** 原 player_container 槽位占位 */
    private static void insertCardSlotPlaceholder(ViewGroup parent, Activity activity) {
        // Keeps the card slot filled with an opaque view carrying a copy of the removed
        // container's size and margins, so siblings in the original parent do not reflow while the
        // host carries the container. It needs the saved params, goes in at the container's
        // recorded index, and any older placeholder is removed first.
        clearCardSlotPlaceholder(parent);
        if (sMorphTargetOriginalLp == null) return;
        View ph = new View(activity);
        sCardSlotPlaceholder = ph;
        ViewGroup.LayoutParams src = sMorphTargetOriginalLp;
        if (src instanceof ViewGroup.MarginLayoutParams) {
            ph.setLayoutParams(new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) src));
        } else {
            ph.setLayoutParams(new ViewGroup.LayoutParams(src.width, src.height));
        }
        ph.setBackgroundColor(MORPH_CARD_BG);
        parent.addView(ph, sMorphTargetIndex);
    }

    private static View sCardSlotPlaceholder;

    /**
     * Removes the placeholder from whatever parent it has, or from the given parent when it has
     * none, then forgets it.
     */
    private static void clearCardSlotPlaceholder(ViewGroup parentIfKnown) {
        if (sCardSlotPlaceholder == null) return;
        ViewParent vp = sCardSlotPlaceholder.getParent();
        if (vp instanceof ViewGroup) {
            ((ViewGroup) vp).removeView(sCardSlotPlaceholder);
        } else if (parentIfKnown != null) {
            parentIfKnown.removeView(sCardSlotPlaceholder);
        }
        sCardSlotPlaceholder = null;
    }

    /**
     * Scans only grandchildren of the container, skipping PlayerView classes: a view with the
     * player_loading id becomes the loading ref and the first ImageView becomes the zoom icon.
     * Both refs are reset first, so a container lacking them leaves null.
     */
    private static void cacheCardInnerChromeRefs(View container) {
        sPlayerLoadingRef = null;
        sZoomIconRef = null;
        if (!(container instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) container;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup gc = (ViewGroup) child;
                for (int j = 0; j < gc.getChildCount(); j++) {
                    View leaf = gc.getChildAt(j);
                    if (leaf.getClass().getName().contains("PlayerView")) continue;
                    Activity act = sActivityRef != null ? sActivityRef.get() : null;
                    if (act != null) {
                        int loadId = act.getResources().getIdentifier(
                                "player_loading", "id", act.getPackageName());
                        if (loadId != 0 && leaf.getId() == loadId) {
                            sPlayerLoadingRef = new WeakReference<View>(leaf);
                        }
                    }
                    if (leaf instanceof ImageView && sZoomIconRef == null) {
                        sZoomIconRef = new WeakReference<View>(leaf);
                    }
                }
            }
        }
    }

    /** 是否仍处于展开放大状态 */
    public static boolean isExpandedPreviewOverlay() {
        // True while the overlay or in-place fullscreen is on, or while a collapse or animation
        // runs; otherwise an attached host or a detached container still counts.
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) return true;
        if (sInPlaceExpandActive) return true;
        if (!sReturnCollapseActive && !isMorphAnimating()) {
            if (sMorphHost != null && sMorphHost.getParent() != null) return true;
            if (isMorphOverlayDetached()) return true;
            return false;
        }
        return true;
    }

    /** 记录预览 loading 被隐藏。 */
    public static void notePreviewLoadingVisibility(boolean show) {
        // Only a hide is recorded; a show leaves the saved visibility as it was.
        if (!show) sSavedLoadingVisibility = View.GONE;
    }

    /** 主播放器是否已 STATE_READY */
    private static boolean isPreviewPlayerReady(Activity activity) {
        // 3 is Player.STATE_READY; a missing field, a null player or a failed call reports not
        // ready.
        if (activity == null) return false;
        try {
            Field f = activity.getClass().getDeclaredField("player");
            f.setAccessible(true);
            Object player = f.get(activity);
            if (player == null) return false;
            int state = (Integer) player.getClass().getMethod("getPlaybackState").invoke(player);
            return state == 3; // STATE_READY
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 隐藏或恢复卡片内的 loading 与缩放图标 */
    private static void setCardInnerChromeVisible(boolean visible) {
        // 转场进行中只恢复缩放图标，不显示 loading
        if (visible && isExpandTransitionActive()) {
            // During a transition a show request restores only the zoom icon; the loading view
            // stays hidden.
            restoreZoomChromeOnly();
            return;
        }
        // Hiding saves each view's current visibility so a later show restores it; a show with a
        // ready preview player forces the loading view's saved value to GONE first.
        View loading = sPlayerLoadingRef != null ? sPlayerLoadingRef.get() : null;
        View zoomIcon = sZoomIconRef != null ? sZoomIconRef.get() : null;
        if (loading != null) {
            if (visible) {
                // 播放器已就绪时 loading 保持隐藏
                Activity act = sActivityRef != null ? sActivityRef.get() : null;
                if (act != null && isPreviewPlayerReady(act)) {
                    sSavedLoadingVisibility = View.GONE;
                }
                loading.setVisibility(sSavedLoadingVisibility);
            } else {
                sSavedLoadingVisibility = loading.getVisibility();
                loading.setVisibility(View.GONE);
            }
        }
        if (zoomIcon != null) {
            if (visible) {
                zoomIcon.setVisibility(sSavedZoomVisibility);
            } else {
                sSavedZoomVisibility = zoomIcon.getVisibility();
                zoomIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns off clipping on the main root, content container, tv_layout, decor view and morph
     * parent, so a container growing past its ancestors' bounds is still drawn.
     */
    private static void ensureClipDisabledForOverlay(Activity activity) {
        if (activity == null) return;
        setClipChildrenRecursive(findByName(activity, "main_root"), false);
        setClipChildrenRecursive(findByName(activity, "content_container"), false);
        setClipChildrenRecursive(findByName(activity, "tv_layout"), false);
        setClipChildrenRecursive(activity.getWindow() != null ? activity.getWindow().getDecorView() : null, false);
        setClipChildrenRecursive(resolveMorphParent(activity), false);
    }

    /**
     * Sets clipChildren and clipToPadding on this ViewGroup only, not on its descendants; a view
     * that is not a ViewGroup is skipped.
     */
    private static void setClipChildrenRecursive(View v, boolean clip) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) v;
        vg.setClipChildren(clip);
        vg.setClipToPadding(clip);
    }

    /**
     * Start radius is density times 14 dp (e.g. 42 px at density 3.0), replaced by the card's own
     * radius when that is above 0; the end radius is 0.
     */
    private static void initCardRadiusPx(Activity activity, View container) {
        float density = activity.getResources().getDisplayMetrics().density;
        sCardRadiusStartPx = density * CARD_RADIUS_DP;
        sCardRadiusEndPx = 0f;
        float cardRadius = getCardRadius(container);
        if (cardRadius > 0f) {
            sCardRadiusStartPx = cardRadius;
        }
    }

    /**
     * Loads the CardView class by name on each call; if it cannot be loaded, no view counts as a
     * card and every card-specific step is skipped.
     */
    private static boolean isCardView(View v) {
        if (v == null) return false;
        try {
            Class<?> cls = Class.forName("androidx.cardview.widget.CardView");
            return cls.isInstance(v);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 0 for non-cards or when the radius cannot be read.
     */
    private static float getCardRadius(View v) {
        if (!isCardView(v)) return 0f;
        try {
            Object r = v.getClass().getMethod("getRadius").invoke(v);
            return r instanceof Float ? (Float) r : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private static void setCardRadius(View v, float radiusPx) {
        if (!isCardView(v)) return;
        try {
            v.getClass().getMethod("setRadius", float.class).invoke(v, radiusPx);
        } catch (Throwable ignored) {
        }
    }

    /** 把 player_container 移入 morph host 并按 rect 定位 */
    private static boolean reparentMorphTargetToHost(Activity activity, ViewGroup morphParent, View container, int[] rect) {
        // Records the slot (parent, index, copy of params) before removal, since removing the
        // container would lose its index. Then it creates or reuses the tagged host, removes the
        // container, puts the placeholder at the old index and adds the container to the host with
        // FrameLayout params from rect; e.g. {80, 120, 640, 360} gives a 640x360 child at margins
        // 80,120.
        ViewParent raw = container.getParent();
        if (!(raw instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) raw;
        sMorphTargetParentStrong = parent;
        sMorphTargetParentRef = new WeakReference<ViewGroup>(parent);
        sMorphTargetIndex = parent.indexOfChild(container);
        sMorphTargetOriginalLp = copyLayoutParams(container.getLayoutParams());

        FrameLayout host = resolveMorphHost(activity, morphParent);
        if (host == null) {
            host = new FrameLayout(activity);
            host.setTag(MORPH_HOST_TAG);
            host.setClipChildren(false);
            host.setClipToPadding(false);
            morphParent.addView(host, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            sMorphHost = host;
            sMorphHostRef = new WeakReference<FrameLayout>(host);
        }
        host.setBackgroundColor(MORPH_CARD_BG);
        host.setVisibility(View.VISIBLE);
        host.setAlpha(1f);
        TvVisualKit.applyCardElevation(host, MORPH_ELEVATION_DP);
        morphParent.bringChildToFront(host);

        parent.removeView(container);
        // 原槽位放占位 View
        insertCardSlotPlaceholder(parent, activity);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect[2], rect[3]);
        lp.leftMargin = rect[0];
        lp.topMargin = rect[1];
        host.addView(container, lp);
        Log.d(TAG, "reparent morph: " + rect[2] + "x" + rect[3] + " @ " + rect[0] + "," + rect[1]);

        container.setVisibility(View.VISIBLE);
        container.setAlpha(1f);
        setMorphPlayerViewShutterTransparent(container);
        morphParent.bringChildToFront(host);
        bringMorphContainerToFront(container);
        return true;
    }

    /**
     * Matches by class name containing "PlayerView", depth-first, returning the first match or
     * null.
     */
    private static View findPlayerViewIn(View root) {
        if (root == null) return null;
        if (root.getClass().getName().contains("PlayerView")) return root;
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup vg = (ViewGroup) root;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = findPlayerViewIn(vg.getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /**
     * At each level the first direct PlayerView child gets the colour and the loop stops; other
     * ViewGroup children before it are searched recursively. keepContentOnPlayerReset keeps the
     * last frame when the player is reset, and a colour of 0 also makes the view's own background
     * transparent.
     */
    private static void setMorphPlayerViewShutterColor(View container, int color) {
        if (!(container instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) container;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i);
            if (c.getClass().getName().contains("PlayerView")) {
                try {
                    c.getClass().getMethod("setShutterBackgroundColor", int.class).invoke(c, color);
                    c.getClass().getMethod("setKeepContentOnPlayerReset", boolean.class).invoke(c, Boolean.TRUE);
                    c.setBackgroundColor(color != 0 ? color : 0x00000000);
                } catch (Throwable ignored) {
                }
                break;
            }
            if (c instanceof ViewGroup) setMorphPlayerViewShutterColor(c, color);
        }
    }

    private static void setMorphPlayerViewShutterTransparent(View container) {
        setMorphPlayerViewShutterColor(container, 0x00000000);
    }

    private static void setMorphPlayerViewShutterOpaque(View container) {
        setMorphPlayerViewShutterColor(container, MORPH_CARD_BG);
    }

    /**
     * 视频已就绪时 shutter 透明，否则用不透明底色。
     */
    private static void setMorphPlayerViewShutterForExpand(View container, Activity activity) {
        if (isMorphVideoReady(activity, container, true)) {
            setMorphPlayerViewShutterTransparent(container);
        } else {
            setMorphPlayerViewShutterOpaque(container);
        }
    }

    /** 视频就绪后把 shutter 设为透明（最多轮询 500ms） */
    private static void updateExpandShutterWhenReady(final View container, final Activity activity) {
        // When the deadline passes without video, polling stops and the shutter keeps whatever
        // colour it had.
        if (container == null) return;
        if (isMorphVideoReady(activity, container, true)) {
            setMorphPlayerViewShutterTransparent(container);
            return;
        }
        final long deadline = SystemClock.uptimeMillis() + MORPH_VIDEO_READY_MAX_WAIT_MS;
        final Runnable[] poll = new Runnable[1];
        poll[0] = new Runnable() {
            @Override
            public void run() {
                if (isMorphVideoReady(activity, container, true)) {
                    setMorphPlayerViewShutterTransparent(container);
                } else if (SystemClock.uptimeMillis() < deadline) {
                    container.postDelayed(poll[0], 16);
                }
            }
        };
        container.post(poll[0]);
    }

    /**
     * Only acts while the container's parent is a FrameLayout, as inside the morph host; under any
     * other parent the call does nothing. NO_GRAVITY with zero right and bottom margins makes left
     * and top plain offsets from the host's top-left corner.
     */
    private static void applyMorphLp(View container, int left, int top, int w, int h) {
        ViewParent parent = container.getParent();
        if (!(parent instanceof FrameLayout)) return;
        ViewGroup.LayoutParams raw = container.getLayoutParams();
        FrameLayout.LayoutParams lp;
        if (raw instanceof FrameLayout.LayoutParams) {
            lp = (FrameLayout.LayoutParams) raw;
        } else {
            lp = new FrameLayout.LayoutParams(w, h);
            container.setLayoutParams(lp);
        }
        lp.width = w;
        lp.height = h;
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        lp.gravity = Gravity.NO_GRAVITY;
        container.setLayoutParams(lp);
        View pv = findPlayerViewIn(container);
        if (pv != null) pv.invalidate();
    }

    /**
     * Uses the clipped visible rectangle, so a card partly off screen yields only its visible
     * part; e.g. a card visible at (80,120)-(720,480) with the parent at (0,0) gives {80, 120,
     * 640, 360}. Hidden or zero-size cards return false and leave out unchanged.
     */
    private static boolean measureCardRectOnParent(View container, View morphParent, int[] out) {
        Rect cardVis = new Rect();
        if (!container.getGlobalVisibleRect(cardVis) || cardVis.width() <= 0 || cardVis.height() <= 0) {
            return false;
        }
        int[] containerLoc = new int[2];
        morphParent.getLocationOnScreen(containerLoc);
        out[0] = cardVis.left - containerLoc[0];
        out[1] = cardVis.top - containerLoc[1];
        out[2] = cardVis.width();
        out[3] = cardVis.height();
        Log.d(TAG, "measure rect=" + out[0] + "," + out[1] + " " + out[2] + "x" + out[3]
                + " parent=" + morphParent.getWidth() + "x" + morphParent.getHeight());
        return true;
    }

    /** 优先使用 decor 作为 morph 父容器 */
    private static ViewGroup resolveMorphParent(Activity activity) {
        // The decor view is normally a FrameLayout, so main_root and android.R.id.content are used
        // only when it is not a ViewGroup.
        if (activity != null && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            if (decor instanceof ViewGroup) {
                return (ViewGroup) decor;
            }
        }
        View mainRoot = findByName(activity, "main_root");
        if (mainRoot instanceof ViewGroup) {
            return (ViewGroup) mainRoot;
        }
        if (activity != null && activity.findViewById(android.R.id.content) instanceof ViewGroup) {
            return (ViewGroup) activity.findViewById(android.R.id.content);
        }
        return null;
    }

    public static boolean isMorphOverlayDetached() {
        return isMorphHierarchyDetachedInternal();
    }

    /**
     * In-place mode never counts. Without a container reference, any host means detached.
     * Otherwise a container inside the host, or under a parent other than the recorded slot, is
     * detached; with no recorded slot, a FrameLayout parent counts as detached.
     */
    private static boolean isMorphHierarchyDetachedInternal() {
        if (sInPlaceExpandActive) return false;
        View container = null;
        if (sPlayerContainerRef != null) container = sPlayerContainerRef.get();
        if (container == null) {
            return sMorphHost != null;
        }
        ViewGroup recordedParent = sMorphTargetParentRef != null ? sMorphTargetParentRef.get() : null;
        ViewParent parent = container.getParent();
        if (sMorphHost != null && parent == sMorphHost) {
            return true;
        }
        if (recordedParent != null) {
            return parent != recordedParent;
        }
        return parent instanceof FrameLayout;
    }

    /**
     * The completion is taken and nulled before it runs, so it runs once; reinforce runs after the
     * layout has been applied, while sInPlaceExpandActive is already true.
     */
    private static boolean expandInPlaceOnMain(Activity activity, Object channel) {
        if (!applyExpandInPlaceLayout(activity, channel)) {
            return false;
        }
        reinforceInPlaceFullscreenLayout(activity);
        resolvePlayerContainer(activity);
        Runnable onComplete = sExpandOpenComplete;
        sExpandOpenComplete = null;
        if (onComplete != null) {
            onComplete.run();
        }
        return true;
    }

    /**
     * Everything touched is saved before anything changes, so collapseInPlaceOnMain can restore
     * it, and every false return comes before the first change. tv_layout and player_container are
     * required; the other views are optional. The chrome is hidden, tv_layout moves onto the decor
     * view, and content, tv_layout, the player area and the container are rewritten to fill the
     * screen with radius, elevation, insets and focus frame removed.
     */
    private static boolean applyExpandInPlaceLayout(Activity activity, Object channel) {
        if (activity == null) return false;
        View tvLayout = findByName(activity, "tv_layout");
        View container = resolvePlayerContainer(activity);
        View sidebar = findByName(activity, "layout_channels_container");
        View epgBar = findByName(activity, "epg_bar");
        View epgPanel = findByName(activity, "epg_schedule_panel");
        View topBar = findByName(activity, "top_bar");
        View categoryStrip = findByName(activity, "category_strip_scroll");
        View contentContainer = findByName(activity, "content_container");
        if (tvLayout == null || container == null) {
            return false;
        }

        View playerParent = container.getParent() instanceof View ? (View) container.getParent() : null;
        if (playerParent == null) return false;

        sInPlaceSavedPlayerLp = copyLayoutParams(container.getLayoutParams());
        sInPlaceSavedPlayerParentLp = copyLayoutParams(playerParent.getLayoutParams());
        sInPlaceSavedTvLayoutLp = copyLayoutParams(tvLayout.getLayoutParams());
        sInPlaceSavedContentLp = contentContainer != null ? copyLayoutParams(contentContainer.getLayoutParams()) : null;
        sInPlaceSavedSidebarVis = sidebar != null ? sidebar.getVisibility() : View.VISIBLE;
        sInPlaceSavedEpgBarVis = epgBar != null ? epgBar.getVisibility() : View.VISIBLE;
        sInPlaceSavedEpgSchedulePanelVis = epgPanel != null ? epgPanel.getVisibility() : View.GONE;
        sInPlaceSavedTopBarVis = topBar != null ? topBar.getVisibility() : View.VISIBLE;
        sInPlaceSavedCategoryStripVis = categoryStrip != null ? categoryStrip.getVisibility() : View.VISIBLE;
        sInPlaceSavedCardRadius = getCardRadius(container);

        ensureClipDisabledForOverlay(activity);
        // Runs while sInPlaceExpandActive is still false, so attach takes its non-fullscreen
        // branch and refreshes the cached references before the layout is rewritten.
        attach(activity);
        LiveTvSharedPlayer.beginExpandMorphPlayback(activity);
        LiveTvSharedPlayer.ensureMainPlayerForExpandMorph(activity, channel);

        if (sidebar != null) sidebar.setVisibility(View.GONE);
        if (epgBar != null) epgBar.setVisibility(View.GONE);
        if (epgPanel != null) epgPanel.setVisibility(View.GONE);
        if (topBar != null) topBar.setVisibility(View.GONE);
        if (categoryStrip != null) categoryStrip.setVisibility(View.GONE);

        // Done before the layout edits so applyTvLayoutFullscreenLp works on the params tv_layout
        // has on the decor view.
        reparentTvLayoutToDecorForExpand(activity, tvLayout);

        setMorphCardChrome(container, true);
        setMorphCardBackgroundTransparent(container);
        applyContentFullscreenLp(contentContainer);
        applyContentFullscreenViaConstraintSet(contentContainer);
        applyTvLayoutFullscreenLp(tvLayout);
        applyPlayerAreaFullscreenLp(activity, playerParent, tvLayout);
        applyPlayerFullscreenWithConstraintSet(container);
        forcePlayerContainerFullscreenConstraints(container, activity);
        clearCardViewFullscreenInsets(container);
        setCardRadius(container, 0f);
        stripPlayerContainerFocusFrame(container);
        prepareMorphContainerForLiveVideo(container, true, activity);
        setMorphPlayerViewShutterTransparent(container);

        container.setVisibility(View.VISIBLE);
        container.setAlpha(1f);
        tvLayout.setVisibility(View.VISIBLE);
        if (contentContainer instanceof ViewGroup) {
            ((ViewGroup) contentContainer).bringChildToFront(tvLayout);
        }
        tvLayout.requestLayout();
        container.requestLayout();

        // Set last, once every change has been made, so reinforceInPlaceFullscreenLayout and
        // needsCollapseOnBack see the in-place state only when it is complete.
        sInPlaceExpandActive = true;
        sPendingReturnMorph = true;
        sActivityRef = new WeakReference<Activity>(activity);
        sPlayerContainerRef = new WeakReference<View>(container);
        return true;
    }

    /**
     * Reverses applyExpandInPlaceLayout. tv_layout is moved back first, so the saved params are
     * applied to views under their original parents; restoreLayoutParamsForParent adapts them to
     * the parent type.
     */
    private static void collapseInPlaceOnMain(Activity activity) {
        if (!sInPlaceExpandActive) return;
        cancelAnimator();

        View container = resolvePlayerContainer(activity);
        View tvLayout = findByName(activity, "tv_layout");
        View sidebar = findByName(activity, "layout_channels_container");
        View epgBar = findByName(activity, "epg_bar");
        View epgPanel = findByName(activity, "epg_schedule_panel");
        View topBar = findByName(activity, "top_bar");
        View categoryStrip = findByName(activity, "category_strip_scroll");
        View playerParent = container != null && container.getParent() instanceof View
                ? (View) container.getParent() : null;
        View contentContainer = findByName(activity, "content_container");

        restoreTvLayoutToContentOnCollapse(activity);

        if (container != null) {
            container.setScaleX(1f);
            container.setScaleY(1f);
            container.setTranslationX(0f);
            container.setTranslationY(0f);
        }
        if (contentContainer != null && sInPlaceSavedContentLp != null) {
            restoreLayoutParamsForParent(contentContainer, sInPlaceSavedContentLp);
        }
        if (container != null && sInPlaceSavedPlayerLp != null) {
            restoreLayoutParamsForParent(container, sInPlaceSavedPlayerLp);
            restorePlayerCardConstraints(activity, container);
            if (sInPlaceSavedCardRadius > 0f) setCardRadius(container, sInPlaceSavedCardRadius);
        }
        if (playerParent != null && sInPlaceSavedPlayerParentLp != null) {
            restoreLayoutParamsForParent(playerParent, sInPlaceSavedPlayerParentLp);
        }
        // When tv_layout went back to its parent, restoreTvLayoutToContentOnCollapse already
        // applied the saved params during the move.
        if (tvLayout != null && sInPlaceSavedTvLayoutLp != null && !sInPlaceTvLayoutOnDecor) {
            restoreLayoutParamsForParent(tvLayout, sInPlaceSavedTvLayoutLp);
        }

        if (sidebar != null) sidebar.setVisibility(sInPlaceSavedSidebarVis);
        if (epgBar != null) epgBar.setVisibility(sInPlaceSavedEpgBarVis);
        if (epgPanel != null) epgPanel.setVisibility(sInPlaceSavedEpgSchedulePanelVis);
        if (topBar != null) topBar.setVisibility(sInPlaceSavedTopBarVis);
        if (categoryStrip != null) categoryStrip.setVisibility(sInPlaceSavedCategoryStripVis);

        if (container != null) {
            restorePlayerContainerFocusFrame(container);
            restoreMorphContainerChrome(container);
            container.requestLayout();
        }
        if (tvLayout != null) tvLayout.requestLayout();

        sInPlaceExpandActive = false;
        // 有 tv_layout 时下一帧再恢复首页 chrome
        if (tvLayout != null) {
            // Posted on tv_layout, so the home chrome is restored from a later main-thread message
            // instead of inside this call.
            tvLayout.post(() -> MainTvExpandOverlayHelper.restoreHomeChromeAfterCollapse(activity));
        } else {
            MainTvExpandOverlayHelper.restoreHomeChromeAfterCollapse(activity);
        }
        // Flags the collapse for consumeInPlaceCollapseJustDone, then drops the saved params so a
        // later collapse cannot reuse them.
        sInPlaceCollapseJustDone = true;
        sInPlaceSavedPlayerLp = null;
        sInPlaceSavedPlayerParentLp = null;
        sInPlaceSavedTvLayoutLp = null;
        sInPlaceSavedContentLp = null;
        Log.d(TAG, "collapseInPlaceOnMain");
    }

    /**
     * Two cases. With the host carrying the container, the end rectangle is resolved, the host
     * torn down and the card's 16:9 constraints restored. With the in-place layout active, it is
     * reversed and, on a later message, the container is re-seated in its slot and playback handed
     * to the preview. When neither applies only the log line runs.
     */
    private static void collapseMorphInstantToCard(Activity activity) {
        if (activity == null) return;
        View container = resolvePlayerContainer(activity);
        ViewGroup morphBar = resolveMorphParent(activity);
        if (isMorphHierarchyDetachedInternal()) {
            if (morphBar != null && container != null) {
                restoreCollapseTargetFromPrefs(activity);
                resolveCollapseEndRect(activity, morphBar, container);
            }
            LiveTvSharedPlayer.beginReturnMorphPlayback(activity);
            teardownMorphRestoreHierarchy(activity);
            View c = resolvePlayerContainer(activity);
            if (c != null) {
                // 恢复卡片内约束（16:9）
                restorePlayerCardConstraints(activity, c);
                c.requestLayout();
            }
            sMorphCollapseJustDone = true;
        } else if (sInPlaceExpandActive) {
            collapseInPlaceOnMain(activity);
            View c = resolvePlayerContainer(activity);
            if (c != null) {
                c.post(() -> {
                    recoverPlayerContainerToCard(activity);
                    LiveTvSharedPlayer.transferToMainPreview(activity);
                });
            } else {
                LiveTvSharedPlayer.transferToMainPreview(activity);
            }
        }
        Log.d(TAG, "collapseMorphInstantToCard");
    }

    /**
     * For ConstraintLayout params the edges are pinned to the parent (0 is PARENT_ID) and the
     * cross constraints unset; other params just get MATCH_PARENT with no margins.
     */
    private static void applyContentFullscreenLp(View content) {
        if (content == null) return;
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        if (lp == null) return;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.topMargin = 0;
            m.bottomMargin = 0;
            m.leftMargin = 0;
            m.rightMargin = 0;
        }
        applyConstraintEdges(lp, 0, 0, 0, 0);
        content.setLayoutParams(lp);
    }

    /**
     * Needs a view id and a ConstraintLayout parent. A ConstraintSet cloned from the parent gets
     * MATCH_CONSTRAINT size and all four edges tied to the parent with 0 margin; nothing changes
     * until applyTo, so a reflection failure before it leaves the layout untouched.
     */
    private static void applyContentFullscreenViaConstraintSet(View content) {
        if (content == null) return;
        ViewParent parent = content.getParent();
        if (!(parent instanceof View)) return;
        int id = content.getId();
        if (id == View.NO_ID) return;
        try {
            Class<?> clCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            if (!clCls.isInstance(parent)) return;
            ViewGroup cl = (ViewGroup) parent;
            Class<?> csCls = Class.forName("androidx.constraintlayout.widget.ConstraintSet");
            Object set = csCls.getConstructor().newInstance();
            csCls.getMethod("clone", clCls).invoke(set, cl);
            int PARENT = (int) csCls.getField("PARENT_ID").getInt(null);
            int TOP = csCls.getField("TOP").getInt(null);
            int BOTTOM = csCls.getField("BOTTOM").getInt(null);
            int START = csCls.getField("START").getInt(null);
            int END = csCls.getField("END").getInt(null);
            int MATCH = csCls.getField("MATCH_CONSTRAINT").getInt(null);
            csCls.getMethod("constrainWidth", int.class, int.class).invoke(set, id, MATCH);
            csCls.getMethod("constrainHeight", int.class, int.class).invoke(set, id, MATCH);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, TOP, PARENT, TOP, 0);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, BOTTOM, PARENT, BOTTOM, 0);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, START, PARENT, START, 0);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, END, PARENT, END, 0);
            csCls.getMethod("applyTo", clCls).invoke(set, cl);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills the parent with no margin, padding or elevation; ConstraintLayout params are also
     * pinned to the parent on all four sides.
     */
    private static void applyTvLayoutFullscreenLp(View tvLayout) {
        ViewGroup.LayoutParams lp = tvLayout.getLayoutParams();
        if (lp == null) return;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.topMargin = 0;
            m.bottomMargin = 0;
            m.leftMargin = 0;
            m.rightMargin = 0;
        }
        tvLayout.setPadding(0, 0, 0, 0);
        TvVisualKit.applyCardElevation(tvLayout, 0f);
        if (lp.getClass().getName().contains("ConstraintLayout$LayoutParams")) {
            try {
                Class<?> cls = lp.getClass();
                cls.getField("topToTop").setInt(lp, 0);
                cls.getField("bottomToBottom").setInt(lp, 0);
                cls.getField("startToStart").setInt(lp, 0);
                cls.getField("endToEnd").setInt(lp, 0);
                cls.getField("topToBottom").setInt(lp, -1);
                cls.getField("bottomToTop").setInt(lp, -1);
            } catch (Throwable ignored) {
            }
        }
        tvLayout.setLayoutParams(lp);
    }

    /**
     * Width and height 0 are MATCH_CONSTRAINT under a ConstraintLayout, so with the edges pinned
     * to the parent (0 is PARENT_ID) the area stretches to fill it.
     */
    private static void applyPlayerAreaFullscreenLp(Activity act, View tvLayoutOrArea, View tvLayout) {
        ViewGroup.LayoutParams lp = tvLayoutOrArea.getLayoutParams();
        if (lp == null) return;
        lp.width = 0;
        lp.height = 0;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.leftMargin = 0;
            m.rightMargin = 0;
            m.topMargin = 0;
            m.bottomMargin = 0;
        }
        applyConstraintEdges(lp, 0, 0, 0, 0);
        tvLayoutOrArea.setLayoutParams(lp);
    }

    /**
     * Prefers the ConstraintSet route and then zeroes margins; without a ConstraintLayout parent
     * or an id it falls back to editing the layout params alone.
     */
    private static void applyPlayerFullscreenWithConstraintSet(View container) {
        if (container == null) return;
        ViewParent parent = container.getParent();
        if (parent != null && applyPlayerFullscreenViaConstraintSetReflect(container, parent)) {
            if (container.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m =
                        (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                m.topMargin = 0;
                m.bottomMargin = 0;
                m.leftMargin = 0;
                m.rightMargin = 0;
                container.setLayoutParams(m);
            }
            return;
        }
        applyPlayerFullscreenLp(container);
    }

    /**
     * Clones the parent's constraints, gives the container MATCH_CONSTRAINT size tied to all four
     * parent edges, clears the aspect ratio (an empty ratio when clearDimensionRatio is missing),
     * sets spread defaults and hides epg_bar in the set so it takes no space, then applies the set
     * and rewrites the params too. Returns false when the id, parent type or any reflective step
     * fails.
     */
    private static boolean applyPlayerFullscreenViaConstraintSetReflect(View container, ViewParent parent) {
        int id = container.getId();
        if (id == View.NO_ID || parent == null) return false;
        try {
            Class<?> clCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            if (!clCls.isInstance(parent)) return false;
            ViewGroup cl = (ViewGroup) parent;
            Class<?> csCls = Class.forName("androidx.constraintlayout.widget.ConstraintSet");
            Object set = csCls.getConstructor().newInstance();
            csCls.getMethod("clone", clCls).invoke(set, cl);
            int PARENT = (int) csCls.getField("PARENT_ID").getInt(null);
            int TOP = csCls.getField("TOP").getInt(null);
            int BOTTOM = csCls.getField("BOTTOM").getInt(null);
            int START = csCls.getField("START").getInt(null);
            int END = csCls.getField("END").getInt(null);
            int MATCH = csCls.getField("MATCH_CONSTRAINT").getInt(null);
            // 宽高 MATCH_CONSTRAINT，四边连到父容器
            csCls.getMethod("constrainWidth", int.class, int.class).invoke(set, id, MATCH);
            csCls.getMethod("constrainHeight", int.class, int.class).invoke(set, id, MATCH);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, TOP, PARENT, TOP, 0);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, BOTTOM, PARENT, BOTTOM, 0);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, START, PARENT, START, 0);
            csCls.getMethod("connect", int.class, int.class, int.class, int.class, int.class)
                    .invoke(set, id, END, PARENT, END, 0);
            try {
                csCls.getMethod("clearDimensionRatio", int.class).invoke(set, id);
            } catch (Throwable ignored) {
                csCls.getMethod("setDimensionRatio", int.class, String.class).invoke(set, id, "");
            }
            try {
                int spread = (int) csCls.getField("MATCH_CONSTRAINT_SPREAD").getInt(null);
                csCls.getMethod("constrainDefaultHeight", int.class, int.class).invoke(set, id, spread);
                csCls.getMethod("constrainDefaultWidth", int.class, int.class).invoke(set, id, spread);
            } catch (Throwable ignored) {
            }
            Context ctx = ((View) parent).getContext();
            int epgId = ctx.getResources().getIdentifier("epg_bar", "id", ctx.getPackageName());
            if (epgId != 0) {
                csCls.getMethod("setVisibility", int.class, int.class).invoke(set, epgId, View.GONE);
            }
            csCls.getMethod("applyTo", clCls).invoke(set, cl);
            applyPlayerFullscreenLp(container);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Zero radius, elevation, compat padding, corner-overlap padding and content padding let the
     * player reach the card's edges with no inset frame.
     */
    private static void clearCardViewFullscreenInsets(View container) {
        if (!isCardView(container)) return;
        try {
            container.getClass().getMethod("setRadius", float.class).invoke(container, 0f);
            container.getClass().getMethod("setCardElevation", float.class).invoke(container, 0f);
            container.getClass().getMethod("setMaxCardElevation", float.class).invoke(container, 0f);
            container.getClass().getMethod("setUseCompatPadding", boolean.class).invoke(container, false);
            container.getClass().getMethod("setPreventCornerOverlap", boolean.class).invoke(container, false);
            container.getClass().getMethod("setContentPadding", int.class, int.class, int.class, int.class)
                    .invoke(container, 0, 0, 0, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Saves the foreground only if none is saved yet, removes it and drops focus, so no focus
     * frame can be drawn on the fullscreen player.
     */
    public static void stripPlayerContainerFocusFrame(View container) {
        if (container == null) return;
        if (sSavedPlayerForeground == null) {
            sSavedPlayerForeground = container.getForeground();
        }
        container.setForeground(null);
        container.setFocusable(false);
        container.setFocusableInTouchMode(false);
        container.clearFocus();
    }

    /**
     * Sets focusable and clickable to true regardless of what they were before the strip.
     */
    private static void restorePlayerContainerFocusFrame(View container) {
        if (container == null) return;
        if (sSavedPlayerForeground != null) {
            container.setForeground(sSavedPlayerForeground);
            sSavedPlayerForeground = null;
        }
        container.setFocusable(true);
        container.setClickable(true);
    }

    /** 原地全屏期间重新套用全屏布局 */
    public static void reinforceInPlaceFullscreenLayout(Activity activity) {
        // Reapplies the in-place fullscreen params and can be called repeatedly (attach calls it
        // while fullscreen); it does nothing unless the in-place layout is active, and it does not
        // nest.
        if (activity == null || !sInPlaceExpandActive) return;
        if (sReinforceInProgress) return;
        sReinforceInProgress = true;
        try {
        View container = resolvePlayerContainer(activity);
        View tvLayout = findByName(activity, "tv_layout");
        View epgBar = findByName(activity, "epg_bar");
        View epgPanel = findByName(activity, "epg_schedule_panel");
        View content = findByName(activity, "content_container");
        if (epgBar != null) epgBar.setVisibility(View.GONE);
        if (epgPanel != null) epgPanel.setVisibility(View.GONE);
        // tv_layout 已挂到 decor 时不改 content_container
        if (content != null && !sInPlaceTvLayoutOnDecor) {
            applyContentFullscreenLp(content);
            applyContentFullscreenViaConstraintSet(content);
        }
        if (tvLayout != null) {
            applyTvLayoutFullscreenLp(tvLayout);
        }
        View area = container != null && container.getParent() instanceof View
                ? (View) container.getParent() : null;
        if (area != null) {
            applyPlayerAreaFullscreenLp(activity, area, tvLayout);
        }
        if (container != null) {
            forcePlayerContainerFullscreenConstraints(container, activity);
            clearCardViewFullscreenInsets(container);
            setCardRadius(container, 0f);
            stripPlayerContainerFocusFrame(container);
            container.requestLayout();
        }
        if (area != null) area.requestLayout();
        if (tvLayout != null) tvLayout.requestLayout();
        } finally {
            sReinforceInProgress = false;
        }
    }

    /** 展开时把 tv_layout 挂到 decor 上 */
    private static void reparentTvLayoutToDecorForExpand(Activity activity, View tvLayout) {
        // Does nothing when tv_layout is already moved, has no ViewGroup parent or already sits on
        // the decor view. The old parent and index are recorded before removal, and it is re-added
        // with MATCH_PARENT FrameLayout params and raised.
        if (activity == null || tvLayout == null || sInPlaceTvLayoutOnDecor) return;
        ViewGroup decorParent = resolveMorphParent(activity);
        if (decorParent == null) return;
        ViewParent raw = tvLayout.getParent();
        if (!(raw instanceof ViewGroup) || raw == decorParent) return;

        ViewGroup oldParent = (ViewGroup) raw;
        sInPlaceTvLayoutParent = oldParent;
        sInPlaceTvLayoutIndex = oldParent.indexOfChild(tvLayout);
        oldParent.removeView(tvLayout);

        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        decorParent.addView(tvLayout, lp);
        tvLayout.bringToFront();
        sInPlaceTvLayoutOnDecor = true;
        tvLayout.setPadding(0, 0, 0, 0);
        Log.d(TAG, "reparentTvLayoutToDecor");
    }

    /** 收起时把 tv_layout 放回原父容器的原位置 */
    private static void restoreTvLayoutToContentOnCollapse(Activity activity) {
        // If tv_layout can no longer be found, only the flags are cleared. Otherwise it is removed
        // from the decor view, given a copy of its saved params (MATCH_PARENT when none) while
        // detached, and re-added at the saved index clamped to the child count: a saved index of 3
        // with 2 children appends at 2.
        if (!sInPlaceTvLayoutOnDecor || sInPlaceTvLayoutParent == null || activity == null) return;
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout == null) {
            sInPlaceTvLayoutOnDecor = false;
            sInPlaceTvLayoutParent = null;
            return;
        }
        ViewGroup decorParent = null;
        ViewParent cur = tvLayout.getParent();
        if (cur instanceof ViewGroup) decorParent = (ViewGroup) cur;
        if (decorParent != null) decorParent.removeView(tvLayout);

        ViewGroup.LayoutParams lp = sInPlaceSavedTvLayoutLp != null
                ? copyLayoutParams(sInPlaceSavedTvLayoutLp) : new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int idx = sInPlaceTvLayoutIndex;
        int count = sInPlaceTvLayoutParent.getChildCount();
        if (idx < 0 || idx > count) idx = count;
        restoreLayoutParamsForParent(tvLayout, lp);
        sInPlaceTvLayoutParent.addView(tvLayout, idx, tvLayout.getLayoutParams());
        sInPlaceTvLayoutOnDecor = false;
        sInPlaceTvLayoutParent = null;
        sInPlaceTvLayoutIndex = -1;
        // main_tv_expand_layer 保持在最上层
        View expandLayer = findByName(activity, "main_tv_expand_layer");
        if (expandLayer != null && expandLayer.getParent() instanceof ViewGroup) {
            ((ViewGroup) expandLayer.getParent()).bringChildToFront(expandLayer);
        }
        Log.d(TAG, "restoreTvLayoutToContent");
    }

    /**
     * Returns {0, 0} with no window, or before the decor view is laid out.
     */
    private static int[] resolveDecorSize(Activity activity) {
        int w = 0;
        int h = 0;
        if (activity != null && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            w = decor.getWidth();
            h = decor.getHeight();
        }
        return new int[]{w, h};
    }

    /**
     * Looks up player_view by resource name; null when the id or the view is missing.
     */
    private static View findPlayerView(Activity activity) {
        if (activity == null) return null;
        int id = activity.getResources().getIdentifier("player_view", "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    /**
     * Applies the ConstraintSet first, then rewrites the params directly: 0 size, no margins,
     * edges pinned to the parent, cross links unset (-1), no aspect ratio, and default 2
     * (MATCH_CONSTRAINT_PERCENT, at its 100 % default) for both sizes. A reflection failure leaves
     * the size and margin changes in place.
     */
    private static void forcePlayerContainerFullscreenConstraints(View container, Activity activity) {
        if (container == null) return;
        ViewParent parent = container.getParent();
        // 先用 ConstraintSet 约束四边
        if (parent != null) {
            applyPlayerFullscreenViaConstraintSetReflect(container, parent);
        }
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp == null) return;
        lp.width = 0;
        lp.height = 0;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.topMargin = 0;
            m.bottomMargin = 0;
            m.leftMargin = 0;
            m.rightMargin = 0;
        }
        if (lp.getClass().getName().contains("ConstraintLayout$LayoutParams")) {
            try {
                Class<?> cls = lp.getClass();
                cls.getField("topToTop").setInt(lp, 0);
                cls.getField("bottomToBottom").setInt(lp, 0);
                cls.getField("startToStart").setInt(lp, 0);
                cls.getField("endToEnd").setInt(lp, 0);
                cls.getField("topToBottom").setInt(lp, -1);
                cls.getField("bottomToTop").setInt(lp, -1);
                cls.getField("startToEnd").setInt(lp, -1);
                cls.getField("endToStart").setInt(lp, -1);
                cls.getField("dimensionRatio").set(lp, "");
                cls.getField("matchConstraintDefaultHeight").setInt(lp, 2);
                cls.getField("matchConstraintDefaultWidth").setInt(lp, 2);
            } catch (Throwable ignored) {
            }
        }
        container.setLayoutParams(lp);
        if (parent instanceof View) ((View) parent).requestLayout();
    }

    /**
     * Same direct edit of size, margins and edges, with the dimension ratio cleared and the
     * default height set to 2 through clearConstraintDimensionRatio.
     */
    private static void applyPlayerFullscreenLp(View container) {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp == null) return;
        lp.width = 0;
        lp.height = 0;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.topMargin = 0;
            m.bottomMargin = 0;
            m.leftMargin = 0;
            m.rightMargin = 0;
        }
        if (lp.getClass().getName().contains("ConstraintLayout$LayoutParams")) {
            try {
                Class<?> cls = lp.getClass();
                cls.getField("topToBottom").setInt(lp, -1);
                cls.getField("bottomToTop").setInt(lp, -1);
            } catch (Throwable ignored) {
            }
        }
        applyConstraintEdges(lp, 0, 0, 0, 0);
        clearConstraintDimensionRatio(lp);
        container.setLayoutParams(lp);
    }

    /**
     * Puts the card's constraints back: top on the parent, bottom on top of epg_bar, full width,
     * and a 16:9 ratio such as 1280 x 720 with height default 1 (MATCH_CONSTRAINT_WRAP). Without
     * ConstraintLayout params or an epg_bar id nothing changes.
     */
    private static void restorePlayerCardConstraints(Activity activity, View container) {
        if (activity == null || container == null) return;
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp == null || !lp.getClass().getName().contains("ConstraintLayout$LayoutParams")) {
            return;
        }
        int epgBarId = activity.getResources().getIdentifier("epg_bar", "id", activity.getPackageName());
        if (epgBarId == 0) return;
        try {
            Class<?> cls = lp.getClass();
            // 顶部贴父容器、底部贴 epg_bar 上方，16:9
            lp.width = 0;
            lp.height = 0;
            cls.getField("topToTop").setInt(lp, 0);
            cls.getField("topToBottom").setInt(lp, -1);
            cls.getField("bottomToTop").setInt(lp, epgBarId);
            cls.getField("bottomToBottom").setInt(lp, -1);
            cls.getField("startToStart").setInt(lp, 0);
            cls.getField("endToEnd").setInt(lp, 0);
            cls.getField("startToEnd").setInt(lp, -1);
            cls.getField("endToStart").setInt(lp, -1);
            cls.getField("dimensionRatio").set(lp, "16:9");
            cls.getField("matchConstraintDefaultHeight").setInt(lp, 1);
            container.setLayoutParams(lp);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the copy constructor of ConstraintLayout or FrameLayout params, found through the
     * class, so constraint and gravity fields survive; other params, or a failed copy, keep only
     * margins and size. Null gives null.
     */
    private static ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams source) {
        if (source == null) return null;
        String name = source.getClass().getName();
        if (name.contains("ConstraintLayout$LayoutParams")
                || name.contains("FrameLayout$LayoutParams")) {
            try {
                Class<?> cls = source.getClass();
                return (ViewGroup.LayoutParams) cls.getConstructor(cls).newInstance(source);
            } catch (Throwable ignored) {
            }
        }
        if (source instanceof ViewGroup.MarginLayoutParams) {
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) source);
        }
        return new ViewGroup.LayoutParams(source.width, source.height);
    }

    /**
     * A copy is applied, never the saved object itself. Under a FrameLayout, params of another
     * type are rebuilt as FrameLayout params with the same size and margins so the parent accepts
     * them.
     */
    private static void restoreLayoutParamsForParent(View view, ViewGroup.LayoutParams saved) {
        if (view == null || saved == null) return;
        ViewParent parent = view.getParent();
        ViewGroup.LayoutParams copy = copyLayoutParams(saved);
        if (copy == null) copy = saved;
        if (parent instanceof FrameLayout && !(copy instanceof FrameLayout.LayoutParams)) {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(copy.width, copy.height);
            if (copy instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) copy;
                fl.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            view.setLayoutParams(fl);
            return;
        }
        view.setLayoutParams(copy);
    }

    /**
     * In ConstraintLayout.LayoutParams, 0 is PARENT_ID and -1 is UNSET, so passing 0 pins each
     * edge to the parent while the cross links are unset; other param types are ignored.
     */
    private static void applyConstraintEdges(ViewGroup.LayoutParams lp, int top, int bottom, int start, int end) {
        if (lp == null || !lp.getClass().getName().contains("ConstraintLayout$LayoutParams")) return;
        try {
            Class<?> cls = lp.getClass();
            cls.getField("topToTop").setInt(lp, top);
            cls.getField("bottomToBottom").setInt(lp, bottom);
            cls.getField("startToStart").setInt(lp, start);
            cls.getField("endToEnd").setInt(lp, end);
            cls.getField("topToBottom").setInt(lp, -1);
            cls.getField("bottomToTop").setInt(lp, -1);
            cls.getField("startToEnd").setInt(lp, -1);
            cls.getField("endToStart").setInt(lp, -1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null ratio with default 2 (MATCH_CONSTRAINT_PERCENT) lets the height follow the
     * constraints rather than an aspect ratio.
     */
    private static void clearConstraintDimensionRatio(ViewGroup.LayoutParams lp) {
        if (lp == null || !lp.getClass().getName().contains("ConstraintLayout$LayoutParams")) return;
        try {
            Class<?> cls = lp.getClass();
            cls.getField("dimensionRatio").set(lp, null);
            cls.getField("matchConstraintDefaultHeight").setInt(lp, 2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Static strong ref, then weak ref, then the topmost child of the morph parent tagged
     * MORPH_HOST_TAG; null when none exists.
     */
    private static FrameLayout resolveMorphHost(Activity activity, ViewGroup morphParent) {
        if (sMorphHost != null) return sMorphHost;
        if (sMorphHostRef != null) {
            FrameLayout host = sMorphHostRef.get();
            if (host != null) return host;
        }
        if (activity == null || morphParent == null) return null;
        for (int i = morphParent.getChildCount() - 1; i >= 0; i--) {
            View child = morphParent.getChildAt(i);
            if (child instanceof FrameLayout && child.getTag() == MORPH_HOST_TAG) {
                return (FrameLayout) child;
            }
        }
        return null;
    }

    private static void detachViewFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /** 拆除 morph host，把 player_container 放回原槽位 */
    private static void teardownMorphRestoreHierarchy(Activity activity) {
        // Cancelling first keeps animation frames from writing params into a container that is
        // about to move back.
        cancelAnimator();
        LiveTvSharedPlayer.clearExpandMorphSurfaceCallback();
        LiveTvSharedPlayer.clearCollapseMorphSurfaceCallback();
        if (sExpandOpenComplete == null) sOnAnimComplete = null;

        View container = sPlayerContainerRef != null ? sPlayerContainerRef.get() : null;
        ViewGroup morphBar = sMorphParentRef != null ? sMorphParentRef.get() : null;
        if (morphBar == null && activity != null) morphBar = resolveMorphParent(activity);
        FrameLayout morphHost = morphBar != null ? resolveMorphHost(activity, morphBar) : null;

        ViewGroup targetParent = sMorphTargetParentStrong;
        if (targetParent == null && sMorphTargetParentRef != null) targetParent = sMorphTargetParentRef.get();
        if (targetParent == null && activity != null) {
            targetParent = resolvePlayerContainerParent(activity);
        }

        // Detaching from the host first keeps morphHost.removeAllViews() below from taking the
        // container with it. It goes back at the recorded index, clamped to the child count, with
        // the original params (MATCH_PARENT when none), and its chrome and corner radius are
        // restored.
        if (container != null) {
            detachViewFromParent(container);
            resetMorphTransform(container);
            container.setAlpha(1f);
            if (targetParent != null && container.getParent() != targetParent) {
                ViewGroup.LayoutParams lp = sMorphTargetOriginalLp != null
                        ? sMorphTargetOriginalLp
                        : new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                int index = sMorphTargetIndex >= 0 ? sMorphTargetIndex : targetParent.getChildCount();
                if (index > targetParent.getChildCount()) index = targetParent.getChildCount();
                targetParent.addView(container, index, lp);
            }
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1f);
            container.setScaleX(1f);
            container.setScaleY(1f);
            restoreMorphContainerChrome(container);
            if (isCardView(container)) {
                float density = activity != null
                        ? activity.getResources().getDisplayMetrics().density : 1f;
                setCardRadius(container, sCardRadiusStartPx > 0f
                        ? sCardRadiusStartPx : CARD_RADIUS_DP * density);
            }
            restoreZoomChromeOnly();
        } else if (activity != null) {
            recoverPlayerContainerToCard(activity);
        }

        if (morphHost != null && morphBar != null) {
            morphHost.removeAllViews();
            morphBar.removeView(morphHost);
        }
        // The slot record and placeholder are cleared last because the reinsertion above still
        // needed them.
        sMorphHost = null;
        sMorphHostRef = null;
        sMorphTargetParentRef = null;
        sMorphTargetParentStrong = null;
        sMorphTargetIndex = -1;
        sMorphTargetOriginalLp = null;
        clearCardSlotPlaceholder(targetParent);
    }

    /** 把 player_container 放回卡片槽位 */
    public static boolean recoverPlayerContainerToCard(Activity activity) {
        // Target slot: strong record, then weak record, then the first non-channel-list ViewGroup
        // in tv_layout. Returns false when the container or slot is missing. A container already
        // in the slot just gets its original params back; one elsewhere is reinserted at the
        // recorded index, or appended when the indexed add throws.
        if (activity == null) return false;
        View container = resolvePlayerContainer(activity);
        if (container == null) {
            Log.w(TAG, "recoverPlayerContainer: no container ref");
            return false;
        }
        ViewGroup targetParent = sMorphTargetParentStrong;
        if (targetParent == null && sMorphTargetParentRef != null) targetParent = sMorphTargetParentRef.get();
        if (targetParent == null) targetParent = resolvePlayerContainerParent(activity);
        if (targetParent == null) {
            Log.w(TAG, "recoverPlayerContainer: no card slot");
            return false;
        }

        if (container.getParent() != targetParent) {
            detachViewFromParent(container);
            ViewGroup.LayoutParams lp = sMorphTargetOriginalLp != null
                    ? sMorphTargetOriginalLp
                    : new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            int index = sMorphTargetIndex >= 0 ? sMorphTargetIndex : targetParent.getChildCount();
            if (index > targetParent.getChildCount()) index = targetParent.getChildCount();
            try {
                targetParent.addView(container, index, lp);
            } catch (Throwable ignored) {
                targetParent.addView(container, lp);
            }
            Log.i(TAG, "recoverPlayerContainer: reparented to card");
        } else if (sMorphTargetOriginalLp != null) {
            container.setLayoutParams(sMorphTargetOriginalLp);
        }

        container.setVisibility(View.VISIBLE);
        container.setAlpha(1f);
        container.setScaleX(1f);
        container.setScaleY(1f);
        sPlayerContainerRef = new WeakReference<View>(container);
        return true;
    }

    /**
     * Cached container first, then a lookup of player_container by resource name.
     */
    private static View resolvePlayerContainer(Activity activity) {
        if (sPlayerContainerRef != null) {
            View c = sPlayerContainerRef.get();
            if (c != null) return c;
        }
        return findByName(activity, "player_container");
    }

    /**
     * The first ViewGroup child of tv_layout other than the channel list; when that id is missing,
     * simply the first ViewGroup child.
     */
    private static ViewGroup resolvePlayerContainerParent(Activity activity) {
        View tvLayoutView = findByName(activity, "tv_layout");
        if (!(tvLayoutView instanceof ViewGroup)) return null;
        ViewGroup tvLayout = (ViewGroup) tvLayoutView;
        int channelsId = activity.getResources().getIdentifier("layout_channels_container", "id", activity.getPackageName());
        for (int i = 0; i < tvLayout.getChildCount(); i++) {
            View child = tvLayout.getChildAt(i);
            if (child instanceof ViewGroup && (channelsId == 0 || child.getId() != channelsId)) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /**
     * getDeclaredMethod looks only on the activity's own class and needs a parameter type equal to
     * the channel's runtime class; any failure is logged and the player is not opened.
     */
    private static void invokeOpenTvPlayer(Activity activity, Object channel) {
        try {
            Method m = activity.getClass().getDeclaredMethod(
                    "openTvPlayer", channel.getClass());
            m.setAccessible(true);
            m.invoke(activity, channel);
            Log.d(TAG, "openTvPlayer invoked");
        } catch (Throwable t) {
            Log.w(TAG, "openTvPlayer failed", t);
        }
    }

    /**
     * Reads the activity's private player field reflectively; a missing field counts as no player.
     */
    private static boolean hasMainPlayer(Activity activity) {
        if (activity == null) return false;
        try {
            Field f = activity.getClass().getDeclaredField("player");
            f.setAccessible(true);
            return f.get(activity) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * For a started animator, cancel runs its end listener, so a cancelled morph snaps to its end
     * bounds and runs its completion before the reference is cleared.
     */
    private static void cancelAnimator() {
        if (sAnimator != null) {
            sAnimator.cancel();
            sAnimator = null;
        }
    }

    /**
     * Drops only the weak references and the pending channel; the morph host, slot record and
     * flags are left as they are.
     */
    private static void clearRefs() {
        sActivityRef = null;
        sPlayerContainerRef = null;
        sPlayerLoadingRef = null;
        sZoomIconRef = null;
        sMorphParentRef = null;
        sPendingChannelRef = null;
    }

    /**
     * Screen x of the view; globalTop below gives the screen y in the same way.
     */
    private static int globalLeft(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return loc[0];
    }

    private static int globalTop(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return loc[1];
    }

    /**
     * Resolves an id by resource name in the app package; a missing name (id 0), a missing view or
     * a null activity gives null.
     */
    private static View findByName(Activity activity, String name) {
        if (activity == null) return null;
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
