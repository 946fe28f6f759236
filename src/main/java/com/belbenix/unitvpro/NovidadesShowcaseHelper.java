/*
 * Drives the focus-triggered preview for a horizontal strip of poster cards. When a card gains
 * focus it first holds the static poster. After 2000 ms it opens an expand panel beside the card
 * by animating the panel's width, filling in metadata and a backdrop image. At 3500 ms it
 * crossfades in a muted, looping video, or shows a still backdrop when there is no video. All
 * state lives in static fields: the expanded slot, pending runnables with weak references to their
 * Activity and card, one ExoPlayer, one PlayerView moved between slots, and one width animator.
 * Geometry, slot lookup and item data come from NovidadesStripHelper, PanelHighlightsHelper and
 * the "XTREAM_PREFS" preferences keyed by panel slot. Every method touches views, so calls belong
 * on the main thread.
 */
package com.belbenix.unitvpro;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Novidades strip: collapse/expand animation, strip pan, and panel_highlights video swap.
 */
public final class NovidadesShowcaseHelper {

    /**
     * Duration of every expanding width animation; the legacy card-width path also uses it when
     * collapsing.
     */
    private static final int ANIM_MS            = 680;
    /**
     * Collapse duration used only by the overlay path, shorter than the 680 ms expand.
     */
    private static final int COLLAPSE_MS        = 480;
    /** Collapsed card scale on focus bloom. */
    private static final float CARD_SCALE_FOCUS = 1.08f;

    /** Peer cards shrink slightly toward this scale while another slot focuses (smaller = more zoom). */
    private static final float PEER_SCALE_UNFOCUSED = 0.92f;
    /** Delay before the preview crossfade once the expanded preview is revealed. */
    private static final int PREVIEW_REVEAL_DELAY_MS = 120;
    /**
     * Counted from focus gain, like the 2000 ms shell delay, so the video step runs 1500 ms after
     * the shell opens (3500 − 2000).
     */
    private static final int PREVIEW_VIDEO_START_DELAY_MS = 3500;
    /**
     * Length of both halves of the crossfade in crossfadeVideoIn: the player view goes from alpha
     * 0 to 1 while the backdrop goes from 1 to 0.
     */
    private static final int PREVIEW_CROSSFADE_MS = 420;
    /**
     * Fade-in length used by showStillFallback when a backdrop image stands in for a video.
     */
    private static final int STILL_FALLBACK_FADE_MS = 380;
    /** Static poster hold before expand/video swap (ms). */
    private static final int EXPAND_SHELL_DELAY_MS = 2000;

    // ── Player ─
    private static ExoPlayer sPlayer;
    /**
     * Single PlayerView reused by every slot; ensurePreviewPlayer moves it into the focused slot's
     * video box, and findSlotPlayer returns it only for the slot recorded in
     * sSharedPreviewHostSlot.
     */
    private static PlayerView sSharedPreviewPlayerView;
    /** Strip slot where the shared preview currently lives, or -1. */
    private static int        sSharedPreviewHostSlot = -1;
    /**
     * Display index last handed to showDisplaySlotInner; a repeat call for the same index can
     * return early while the player is playing. It is reset to -1 whenever the player or the
     * expand state is torn down.
     */
    private static int        sLastDisplayIndex = -1;
    /**
     * Slot whose panel is open or opening, -1 when none; the delayed runnables compare against it
     * to drop stale work once focus has moved on.
     */
    static int        sExpandedCardSlot      = -1;
    /** Display index currently in ExoPlayer buffer (pre-prepared while expanding). */
    private static int        sBufferedDisplayIndex = -1;

    /**
     * One pending collapse runnable per slot, indexed by slot number; cancelCollapseDelayed
     * ignores slots outside 0..71.
     */
    private static final Runnable[] sCollapseDelayed = new Runnable[72];

    /** Pending prompt expand after card focus settles. */
    private static int sPendingExpandSlot = -1;
    /**
     * Together with sPendingExpandSlot, holds what the two delayed expand runnables need; these
     * are set together in scheduleExpandCard and cleared together in cancelScheduledExpand.
     */
    private static int sPendingExpandDisplayIndex = -1;
    /**
     * Weak references keep a pending runnable from holding a finished Activity or detached card
     * alive; when a reference is cleared, the runnable returns without acting.
     */
    private static WeakReference<Activity> sPendingExpandActivityRef;
    private static WeakReference<View>     sPendingExpandCardRef;
    /** Slot showing static poster during 2s hold (before expand). */
    static int sPosterHoldSlot = -1;

    /**
     * Fires EXPAND_SHELL_DELAY_MS after focus and opens the expanded shell (panel, metadata,
     * backdrop) without starting video.
     */
    private static final Runnable sPosterHoldRunnable = new Runnable() {
        @Override
        public void run() {
            Activity act = sPendingExpandActivityRef != null
                    ? sPendingExpandActivityRef.get() : null;
            View card = sPendingExpandCardRef != null ? sPendingExpandCardRef.get() : null;
            // Bails out if the card lost focus in the meantime or cancelScheduledExpand already
            // cleared the pending slot.
            if (act == null || card == null || !card.hasFocus() || sPendingExpandSlot < 0) return;
            openExpandPreviewShell(act, sPendingExpandSlot, sPendingExpandDisplayIndex);
        }
    };

    /**
     * Fires PREVIEW_VIDEO_START_DELAY_MS after focus and moves on to the video reveal for the same
     * pending slot and display index.
     */
    private static final Runnable sExpandDebounceRunnable = new Runnable() {
        @Override
        public void run() {
            Activity act = sPendingExpandActivityRef != null
                    ? sPendingExpandActivityRef.get() : null;
            View card = sPendingExpandCardRef != null ? sPendingExpandCardRef.get() : null;
            if (act == null || card == null || !card.hasFocus()) return;
            int slot = sPendingExpandSlot;
            if (slot < 0) return;
            int displayIdx = sPendingExpandDisplayIndex;
            // Normally the poster-hold runnable opened the shell 1500 ms earlier, so only the
            // reveal is needed. If the shell is not marked open for this slot, the shell and the
            // reveal both run now, back to back.
            if (sExpandedCardSlot == slot) {
                // Shell already open (2s hold) — reveal video only.
                revealExpandedPreview(act, slot, displayIdx);
            } else {
                openExpandPreviewShell(act, slot, displayIdx);
                revealExpandedPreview(act, slot, displayIdx);
            }
        }
    };

    /**
     * The 120 ms delayed call into showDisplaySlotWithCrossfade posted by revealExpandedPreview,
     * stored with the card it was posted on so cancelPendingReveal can remove it.
     */
    private static Runnable sPendingRevealRunnable;
    private static WeakReference<View> sPendingRevealCardRef;

    /**
     * Shared animator for whichever width animation is running; starting a new one cancels the
     * previous one first.
     */
    private static ValueAnimator sWidthAnimator;
    private static ValueAnimator sCollapseWidthAnimator;
    /**
     * True from the start of a width animation until its end or cancel callback.
     * showDisplaySlotInner defers video start while it is set, and tryHandleBack treats it as an
     * active expand.
     */
    private static boolean       sWidthAnimating;

    private NovidadesShowcaseHelper() {}

    // ════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ════════════════════════════════════════════════════════════════

    public static void onCarouselViewsRebuilt() {
        // With no shared view there is nothing to detach; only the host marker is cleared.
        if (sSharedPreviewPlayerView == null) {
            sSharedPreviewHostSlot = -1;
            return;
        }
        // Unbinds the player and hides the view before removing it from the hierarchy being
        // rebuilt; the next ensurePreviewPlayer attaches it to a fresh video box.
        detachPreviewFromView(sSharedPreviewPlayerView);
        ViewParent parent = sSharedPreviewPlayerView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(sSharedPreviewPlayerView);
        }
        sSharedPreviewHostSlot = -1;
    }

    private static void releaseSharedPreviewPlayerView() {
        // Nulling the reference after removal makes ensurePreviewPlayer build a new PlayerView on
        // next use, tied to the Activity passed at that time.
        onCarouselViewsRebuilt();
        sSharedPreviewPlayerView = null;
    }

    /**
     * Constant true, so animateCardWidth takes the overlay path whenever it has an Activity, a
     * slot of 0 or more and a positive collapsed width.
     */
    private static final boolean OVERLAY_WIDTH_EXPAND = true;
    /** Poster column morph — ends at 0 while panel widens (true morph, not fade). */
    private static final float POSTER_WIDTH_MORPH_START_FRAC = 0.26f;
    /**
     * With the start at 0.26, the poster column narrows between 26% and 55% of the legacy
     * animation. At f = 0.405, remap gives 0.5 and smoothStep keeps 0.5, so a 278 px column is 139
     * px wide.
     */
    private static final float POSTER_WIDTH_MORPH_END_FRAC = 0.55f;
    /** Panel becomes visible only after poster morph begins (stage 2). */
    private static final float PANEL_REVEAL_START_FRAC = 0.24f;
    /**
     * Backdrop alpha ramps between 18% and 62% of either expand animation; at f = 0.40, remap
     * gives (0.40 − 0.18) / 0.44 = 0.5.
     */
    private static final float FALLBACK_FADE_START_FRAC = 0.18f;
    private static final float FALLBACK_FADE_END_FRAC = 0.62f;
    /**
     * Overlay text stays transparent until 88% of the expand and reaches full alpha at the end; at
     * f = 0.94 it is at 0.5.
     */
    private static final float OVERLAY_TEXT_START_FRAC = 0.88f;
    private static final boolean NOV_STRIP_MP4_PREVIEW = true;

    /**
     * View-tag key under which loadExpandBackdrop records the last URL it requested for an
     * ImageView.
     */
    private static final int TAG_BACKDROP_LOAD_URL = 1313822276;
    private static final Set<Integer> sWarmedBackdropDisplayIndices = new HashSet<>();
    private static boolean sBatchWarmupDone;

    /**
     * Returns the shared PlayerView placed in the given slot's video box, or null when the
     * Activity is null, the slot is negative or the slot has no video box.
     */
    private static PlayerView ensurePreviewPlayer(Activity act, int cardSlot) {
        if (act == null || cardSlot < 0) return null;
        FrameLayout videoBox = findSlotVideoBox(act, cardSlot);
        if (videoBox == null) return null;

        // When another slot hosts the view, it is unbound and removed there first, so it carries
        // no stale frame into the new slot.
        if (sSharedPreviewPlayerView != null
                && sSharedPreviewHostSlot >= 0
                && sSharedPreviewHostSlot != cardSlot) {
            detachPreviewFromView(sSharedPreviewPlayerView);
            ViewParent vp = sSharedPreviewPlayerView.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(sSharedPreviewPlayerView);
            }
        }
        // Created once and hidden. It takes no focus, so D-pad focus stays on the card root, and
        // it has no controller. Zoom resize mode fills the box by cropping; the try leaves the
        // default mode if that call fails.
        if (sSharedPreviewPlayerView == null) {
            sSharedPreviewPlayerView = new PlayerView(act);
            sSharedPreviewPlayerView.setFocusable(false);
            sSharedPreviewPlayerView.setFocusableInTouchMode(false);
            sSharedPreviewPlayerView.setUseController(false);
            try {
                sSharedPreviewPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            } catch (Throwable ignored) {}
            sSharedPreviewPlayerView.setVisibility(View.GONE);
        }
        // addView needs a view with no parent, so any current parent gives it up first.
        if (sSharedPreviewPlayerView.getParent() != videoBox) {
            ViewParent vp = sSharedPreviewPlayerView.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(sSharedPreviewPlayerView);
            }
            videoBox.addView(sSharedPreviewPlayerView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    android.view.Gravity.CENTER));
        }
        // Layout params are reapplied even when the parent did not change, keeping the view
        // full-size and centred in the box.
        FrameLayout.LayoutParams pvLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER);
        sSharedPreviewPlayerView.setLayoutParams(pvLp);
        // Lays the expand panel out at its full target width before returning, so the player view
        // has its final size when playback starts.
        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        int targetW = NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, cardSlot);
        NovidadesStripHelper.applyOverlayExpandPanelLayout(act, cardSlot, collapsedW, targetW);
        videoBox.requestLayout();
        // Recording the host slot here is what makes findSlotPlayer return this view for the slot.
        sSharedPreviewHostSlot = cardSlot;
        return sSharedPreviewPlayerView;
    }

    /**
     * Called when the tab appears. It sets up the background and strip, then either refreshes an
     * already bound grid or binds it and starts from a clean state.
     */
    public static void onTabVisible(Activity act) {
        MainGridLayoutHelper.suppressLiveTvPreviewBleed(act);
        applyNovidadesTabBackground(act);
        NovidadesStripHelper.showNovidadesTab(act);

        // Volume returns to 1 after pausePlayerForTabHidden muted it; an error from the player is
        // ignored.
        if (NovidadesStripHelper.isGridBound()) {
            // Grid already bound — restore volume and refresh the preview.
            if (sPlayer != null) {
                try {
                    sPlayer.setVolume(1f);
                } catch (Exception ignored) {}
            }
            NovidadesStripHelper.refreshStripTabPreview(act);
            return;
        }

        // Grid not bound yet — bind and reset strip state.
        NovidadesStripHelper.bindCarousel(act);
        cancelActiveAnimatorsPublic(act);
        collapseAllCards(act, false);
        resetStripVisualState(act);
        sLastDisplayIndex = -1;
        sExpandedCardSlot = -1;
        sBufferedDisplayIndex = -1;
        sBatchWarmupDone = false;
    }

    /**
     * Tears down everything visible and pauses rather than releases the player. It also forgets
     * warmed backdrops so the next visit starts fresh.
     */
    public static void onTabHidden(Activity act) {
        collapseAllCards(act, false);
        resetStripVisualState(act);
        pausePlayerForTabHidden();
        sLastDisplayIndex = -1;
        sExpandedCardSlot = -1;
        sWarmedBackdropDisplayIndices.clear();
        sBatchWarmupDone = false;
    }

    /** Pause (not stop) and mute the shared preview player. */
    private static void pausePlayerForTabHidden() {
        // The view is unbound first so no frame stays on screen; the ExoPlayer keeps its media
        // item loaded.
        if (sSharedPreviewPlayerView != null) {
            detachPreviewFromView(sSharedPreviewPlayerView);
        }
        if (sPlayer != null) {
            try {
                sPlayer.setPlayWhenReady(false);
                sPlayer.setVolume(0f);
            } catch (Exception ignored) {}
        }
    }

    private static void preloadBackdropForFirstExpand(Activity act, int initialFocusSlot) {
    }

    public static void ensureBackdropWarmup(Activity act) {
    }

    private static void warmVisibleBackdrops(Activity act) {
    }

    /**
     * Back handling while strip is expanded or animating.
     * @return true if back was consumed.
     */
    public static boolean tryHandleBack(Activity act) {
        // Back is consumed only while a panel is open or a width animation runs. In both cases
        // pending expands are cancelled and all cards collapse, with only the expanded one
        // animated.
        if (act == null) return false;
        boolean hasExpand = sExpandedCardSlot >= 0;
        boolean animating = isStripAnimating();
        if (!hasExpand && !animating) return false;

        cancelScheduledExpand(act);
        // Captured before collapseAllCards resets sExpandedCardSlot to -1, so focus can go back to
        // the card that was open.
        int slot = sExpandedCardSlot;
        collapseAllCards(act, true);
        if (slot >= 0) {
            CardView card = NovidadesStripHelper.findNovCard(act, slot);
            if (card != null) card.requestFocus();
        }
        return hasExpand || animating;
    }

    /** Pause preview while another tab is selected. */
    public static void stopWhenNotNovidadesTab(Activity act, int currentTabId) {
        // The tab id is looked up by resource name; a missing id (0) or the highlights tab being
        // current leaves playback alone.
        if (act == null) return;
        int novId = resId(act, "tab_highlights");
        if (novId == 0 || currentTabId == novId) return;
        stopBleedLight(act);
    }

    public static void bindMainGridCards(Activity act) {
        NovidadesStripHelper.bindCarousel(act);
    }

    /** Cancels pending poster-hold/expand callbacks and releases the preview player. */
    public static void cancelScheduledExpand(Activity act) {
        if (act == null) return;
        // Cancel debounce + poster hold callbacks so they can't swap the shell back in.
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            CardView card = NovidadesStripHelper.findNovCard(act, i);
            if (card != null) {
                card.removeCallbacks(sExpandDebounceRunnable);
                card.removeCallbacks(sPosterHoldRunnable);
            }
            endPosterHoldPreview(act, i);
        }
        sPosterHoldSlot = -1;
        sPendingExpandSlot = -1;
        sPendingExpandDisplayIndex = -1;
        sPendingExpandActivityRef = null;
        sPendingExpandCardRef = null;
        // Releasing here means each new focus starts with a fresh ExoPlayer, built lazily by
        // ensurePlayer.
        releasePlayer();
    }

    public static void stopBleedLight(Activity act) {
        // Full teardown only while something is expanded or animating; otherwise pausing and
        // muting the player is enough.
        if (sExpandedCardSlot >= 0 || isStripAnimating()) {
            onTabHidden(act);
        } else {
            pausePlayerForTabHidden();
        }
    }

    // ════════════════════════════════════════════════════════════════
    // CARD FOCUS
    // ════════════════════════════════════════════════════════════════

    public static void bindCardFocus(Activity act, View cardRoot, int cardSlot) {
        // Makes the card root the focus target and drives the expand and collapse timers from its
        // focus changes.
        if (act == null || cardRoot == null) return;
        cardRoot.setFocusable(true);
        cardRoot.setFocusableInTouchMode(false);
        // Blocking descendants keeps focus on the root, so these focus events fire for the card as
        // a whole.
        if (cardRoot instanceof ViewGroup) {
            ((ViewGroup) cardRoot).setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        cardRoot.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any pending delayed collapse of this same slot is dropped first, so refocusing
                // within 120 ms keeps the card from collapsing.
                cancelCollapseDelayed(act, cardSlot);
                if (hasFocus) {
                    // Gaining focus also cancels every other slot's pending collapse;
                    // prepareAdjacentFocus then snaps the previously expanded card shut
                    // synchronously.
                    cancelAllCollapseDelayed(act);
                    // When the strip helper defers focus side effects, binding, scrolling and
                    // focus visuals are skipped, but scheduleExpandCard below still runs.
                    if (!NovidadesStripHelper.shouldDeferCarouselFocusSideEffects()) {
                        int displayIdx = NovidadesStripHelper.getLogicalDisplayIndex(cardSlot);
                        NovidadesStripHelper.ensureSlotsBoundOnFocus(act, cardSlot);
                        // A fromSlot of -1 skips the from-slot snap; the expanded slot, if it is a
                        // different one, is still snapped shut.
                        prepareAdjacentFocus(act, -1, cardSlot);
                        if (!NovidadesStripHelper.shouldDeferFocusScroll()) {
                            NovidadesStripHelper.scrollCardIntoViewAfterLayout(act, v, false);
                        }
                        NovidadesStripHelper.applyCarouselFocusVisuals(act, cardSlot);
                        if (displayIdx >= 0) {
                            NovidadesStripHelper.deferWrapEdgeSlotsBound(act, displayIdx);
                        }
                    }
                    // Starts the 2000 ms poster-hold timer and the 3500 ms video timer for this
                    // slot.
                    scheduleExpandCard(act, v, cardSlot,
                            NovidadesStripHelper.getLogicalDisplayIndex(cardSlot));
                } else {
                    // Losing focus cancels both timers, so quickly passing across cards never
                    // opens a shell, then collapses this card after PREVIEW_REVEAL_DELAY_MS.
                    v.removeCallbacks(sExpandDebounceRunnable);
                    v.removeCallbacks(sPosterHoldRunnable);
                    endPosterHoldPreview(act, cardSlot);
                    scheduleCollapseDelayed(act, cardSlot);
                }
            }
        });
    }

    /** Normalize a slot's collapsed UI after bind (card, poster, panel, fallback, player view). */
    public static void ensureSlotCollapsedUi(Activity act, int slot) {
        if (act == null || slot < 0) return;
        CardView card = findCard(act, slot);
        if (card != null) {
            card.animate().cancel();
            card.setAlpha(1f);
            card.setTranslationZ(0f);
            card.setTranslationX(0f);
        }
        ImageView poster = findSlotPoster(act, slot);
        if (poster != null) {
            poster.animate().cancel();
            poster.setScaleX(1f);
            poster.setScaleY(1f);
            poster.setAlpha(1f);
        }
        View panel = findSlotView(act, "nov_expand_panel", slot);
        if (panel != null) {
            panel.setVisibility(View.GONE);
            panel.setAlpha(1f);
        }
        ImageView fb = findSlotFallback(act, slot);
        if (fb != null) fb.setVisibility(View.GONE);
        // findSlotPlayer returns the shared view only for its host slot, so other slots skip this
        // step.
        PlayerView pv = findSlotPlayer(act, slot);
        if (pv != null) {
            pv.setVisibility(View.GONE);
            pv.setPlayer(null);
        }
    }

    public static boolean isStripAnimating() {
        return sWidthAnimating;
    }

    // ════════════════════════════════════════════════════════════════
    // DISPLAY
    // ════════════════════════════════════════════════════════════════

    public static void showDisplaySlot(Activity act, int displayIndex) {
        // Uses the non-crossfade path. Any failure forgets the shown index and releases the
        // player, so the next call rebuilds from scratch.
        if (act == null || displayIndex < 0) return;
        try {
            showDisplaySlotInner(act, displayIndex, false);
        } catch (Throwable t) {
            sLastDisplayIndex = -1;
            releasePlayer();
        }
    }

    /**
     * Pure reset: stop animators, clear expand state and reset strip visuals.
     */
    public static void collapseAllForCarousel(Activity act) {
        // Unlike cancelActiveAnimatorsPublic, this leaves the ExoPlayer and the pending expand
        // timers untouched.
        cancelPendingReveal();
        cancelActiveAnimators();
        sWidthAnimating = false;
        sLastDisplayIndex = -1;
        sBufferedDisplayIndex = -1;
        sExpandedCardSlot = -1;
        if (act != null) {
            cancelAllCollapseDelayed(act);
            resetStripVisualState(act);
        }
    }

    public static void cancelActiveAnimatorsPublic(Activity act) {
        // Strongest reset short of a tab teardown: cancels the timers, the pending reveal and the
        // animators, clears the animating flag and releases the player.
        cancelScheduledExpand(act);
        cancelPendingReveal();
        cancelActiveAnimators();
        sWidthAnimating = false;
        releasePlayer();
    }

    /** Synchronous collapse before focus moves to another slot. */
    public static void prepareAdjacentFocus(Activity act, int fromSlot, int toSlot) {
        if (act == null || toSlot < 0) return;
        NovidadesStripHelper.noteHorizontalFocusMove(fromSlot, toSlot);
        // cancelActiveAnimatorsPublic repeats the timer cancel and also drops the reveal and
        // animators, so nothing is left that could re-expand the old slot.
        cancelScheduledExpand(act);
        cancelActiveAnimatorsPublic(act);
        // Snap just the card that was expanded/focused before this move.
        if (fromSlot >= 0 && fromSlot != toSlot) snapCardCollapsed(act, fromSlot);
        if (sExpandedCardSlot >= 0 && sExpandedCardSlot != toSlot) {
            snapCardCollapsed(act, sExpandedCardSlot);
        }
        sExpandedCardSlot = -1;
        sLastDisplayIndex = -1;
        sBufferedDisplayIndex = -1;
        cancelAllCollapseDelayed(act);
    }

    /** After carousel shift — release player + cancel all anims. */
    public static void onCarouselShift(Activity act) {
        // Slots now show different items, so all expand state and the player are dropped and every
        // slot's collapsed UI is reset.
        cancelScheduledExpand(act);
        cancelPendingReveal();
        cancelActiveAnimators();
        sWidthAnimating = false;
        sExpandedCardSlot = -1;
        sLastDisplayIndex = -1;
        sBufferedDisplayIndex = -1;
        releasePlayer();
        if (act != null) {
            for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
                NovidadesStripHelper.resetSlotCollapsedUi(act, i);
            }
        }
    }

    public static int getExpandedCardSlot() {
        return sExpandedCardSlot;
    }

    // ════════════════════════════════════════════════════════════════
    // INTERNALS
    // ════════════════════════════════════════════════════════════════

    /** Show main_bg with the bg_main drawable. */
    private static void applyNovidadesTabBackground(Activity act) {
        // View and drawable are looked up by name. A missing view id leaves the background
        // untouched; a missing drawable keeps the current image but still shows the view.
        if (act == null) return;
        int mainBgId = resId(act, "main_bg");
        if (mainBgId == 0) return;
        View bgView = act.findViewById(mainBgId);
        if (!(bgView instanceof ImageView)) return;
        ImageView bgImg = (ImageView) bgView;
        int bgResId = act.getResources().getIdentifier(
                "bg_main", "drawable", act.getPackageName());
        if (bgResId != 0) bgImg.setImageResource(bgResId);
        bgImg.setVisibility(View.VISIBLE);
    }

    private static void expandCard(Activity act, int slot, int displayIndex) {
        expandCard(act, slot, displayIndex, true);
    }

    /**
     * Open the expanded shell while the card keeps focus; metadata and backdrop
     * are shown, video starts in {@link #revealExpandedPreview}.
     */
    private static void openExpandPreviewShell(Activity act, int slot, int displayIndex) {
        // Needs a display index of 0 or more and a focused card; the shell only opens for the card
        // the user is on.
        if (act == null || slot < 0 || displayIndex < 0) return;
        CardView card = findCard(act, slot);
        if (card == null || !card.hasFocus()) return;

        // Cancelling the running animators fires their cancel callbacks, which reset the strip;
        // that is why all state below is set after this point.
        if (sCollapseWidthAnimator != null) {
            sCollapseWidthAnimator.cancel();
            sCollapseWidthAnimator = null;
        }
        cancelActiveAnimators();
        cancelPendingReveal();
        sWidthAnimating = false;

        // A different slot still marked expanded is snapped shut and its preview unbound before
        // this slot takes over.
        if (sExpandedCardSlot >= 0 && sExpandedCardSlot != slot) {
            snapCardCollapsed(act, sExpandedCardSlot);
            detachPreviewFromView(findSlotPlayer(act, sExpandedCardSlot));
        }
        snapAllCardsExcept(act, slot);
        sExpandedCardSlot = slot;
        // Both fields point at this slot. When the video step fires later, it finds
        // sExpandedCardSlot equal to the slot and only reveals.
        sPosterHoldSlot = slot;

        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        // Collapsed width falls back from the helper to the dimen resource and then to 278 dp; at
        // density 1.5 that is 417 px.
        if (collapsedW <= 0) collapsedW = dimen(act, "app_novidades_card_width");
        if (collapsedW <= 0) {
            collapsedW = (int) (act.getResources().getDisplayMetrics().density * 278f);
        }
        int targetW = NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, slot);
        final View panel = findSlotView(act, "nov_expand_panel", slot);
        final View posterCol = findSlotView(act, "nov_poster_col", slot);
        final TextView titleLegacy = findSlotText(act, "nov_tv_title", slot);
        final View overlay = findSlotView(act, "nov_exp_overlay", slot);
        final android.widget.ImageView poster = findSlotPoster(act, slot);
        final ImageView fallback = findSlotFallback(act, slot);

        // Title, logo, metadata and backdrop are filled now so they are in place before the panel
        // widens.
        showExpandPlaceholder(act, slot, displayIndex);

        NovidadesStripHelper.applyStripEndPadding(act);
        NovidadesStripHelper.ensureWrapEdgeSlotsBound(act, displayIndex);
        NovidadesStripHelper.ensureExpandNeighborSlotsBound(act, slot);

        // The poster image goes transparent while its column stays visible at full alpha; the
        // overlay animation then fades the column.
        if (poster != null) poster.setAlpha(0f);
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            posterCol.setAlpha(1f);
        }
        if (titleLegacy != null) titleLegacy.setVisibility(View.GONE);

        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            panel.setAlpha(1f);
        }
        if (overlay != null) overlay.setAlpha(1f);
        if (fallback != null) {
            fallback.setVisibility(View.VISIBLE);
            fallback.setAlpha(1f);
        }

        // Lifts the card above its peers. applyFocusCardScale with expanding false and fraction 0
        // gives scale 1 + 0.08 × 1 = 1.08.
        card.setTranslationZ(14);
        applyFocusCardScale(card, false, 0f);
        resetPeerCardScales(act, slot);
        setViewWidth(card, collapsedW);
        NovidadesStripHelper.resetExpandTranslation(card);
        fillExpandVideoArea(act, slot);

        final Activity actRef = act;
        final int expandSlot = slot;
        final int expandW = targetW;

        // Runs when the panel animation ends. It re-checks slot and focus, since focus may have
        // moved during the 680 ms, and reloads the backdrop only once the fallback has a measured
        // size to load at.
        Runnable open16x9 = new Runnable() {
            @Override
            public void run() {
                if (sExpandedCardSlot != expandSlot || !card.hasFocus()) return;
                NovidadesStripHelper.syncExpandedCardGeometry(actRef, expandSlot, expandW);
                ensureExpandedCardFullyVisible(actRef, expandSlot, expandW);
                ImageView fb = findSlotFallback(actRef, expandSlot);
                if (fb != null && fb.getWidth() > 0 && fb.getHeight() > 0) {
                    ensureFallbackPosterVisible(actRef, expandSlot, displayIndex, fb);
                }
            }
        };

        // In the overlay path the card stays at collapsedW and only the panel grows from 0 to
        // targetW; fromW and toW matter only in the legacy path.
        animateCardWidth(card, collapsedW, targetW, act, slot, card, targetW,
                posterCol, panel, fallback, collapsedW, true, open16x9);
    }

    private static void expandCard(final Activity act, final int slot,
            final int displayIndex, boolean debounceMetadata) {
        if (act == null || slot < 0 || slot >= NovidadesStripHelper.getSlotCount()) return;

        if (sCollapseWidthAnimator != null) {
            sCollapseWidthAnimator.cancel();
            sCollapseWidthAnimator = null;
        }
        cancelActiveAnimators();
        sWidthAnimating = false;

        if (sExpandedCardSlot == slot) {
            revealExpandedPreview(act, slot, displayIndex);
            return;
        }

        cancelPendingReveal();
        snapAllCardsExcept(act, slot);
        if (sExpandedCardSlot >= 0 && sExpandedCardSlot != slot) {
            detachPreviewFromView(findSlotPlayer(act, sExpandedCardSlot));
        }

        final CardView card = findCard(act, slot);
        if (card == null) return;

        if (!debounceMetadata) {
            sExpandedCardSlot = -1;
            releasePlayer();
            int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
            if (collapsedW <= 0) collapsedW = dimen(act, "app_novidades_card_width");
            if (collapsedW <= 0) {
                collapsedW = (int) (act.getResources().getDisplayMetrics().density * 278f);
            }
            setViewWidth(card, collapsedW);
            NovidadesStripHelper.resetSlotCollapsedUi(act, slot);
            applyFocusCardScale(card, false, 0f);
            ensureExpandedCardFullyVisible(act, slot, collapsedW);
            return;
        }

        sExpandedCardSlot = slot;

        showExpandPlaceholder(act, slot, displayIndex);

        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        int targetW = NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, slot);
        int posterColW = NovidadesStripHelper.getPosterPeekWidthPx();
        if (collapsedW <= 0) collapsedW = dimen(act, "app_novidades_card_width");
        if (posterColW <= 0) posterColW = dimen(act, "app_novidades_poster_peek_width");
        if (collapsedW <= 0) {
            collapsedW = (int) (act.getResources().getDisplayMetrics().density * 278f);
        }

        final View panel = findSlotView(act, "nov_expand_panel", slot);
        final View posterCol = findSlotView(act, "nov_poster_col", slot);
        final TextView titleLegacy = findSlotText(act, "nov_tv_title", slot);
        if (panel != null) panel.setVisibility(View.VISIBLE);
        NovidadesStripHelper.applyStripEndPadding(act);
        // Bind both wrap-edge slots before the peek math runs.
        NovidadesStripHelper.ensureWrapEdgeSlotsBound(act, displayIndex);
        // Bind left + right peek neighbors before the width animation.
        NovidadesStripHelper.ensureExpandNeighborSlotsBound(act, slot);
        View grid = find(act, "novidades_grid_root");
        if (grid != null) grid.requestLayout();

        // Cancel running poster column / panel animations.
        cancelViewAnimations(posterCol, panel);
        final android.widget.ImageView poster = findSlotPoster(act, slot);
        if (poster != null) poster.setAlpha(0f);
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            posterCol.setAlpha(0f);
        }
        NovidadesStripHelper.preloadExpandBackdrop(act, displayIndex);
        if (titleLegacy != null) titleLegacy.setVisibility(View.GONE);

        final View overlay = findSlotView(act, "nov_exp_overlay", slot);
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            panel.setAlpha(0f);
        }
        if (overlay != null) overlay.setAlpha(0f);

        // Backdrop behind the poster; video fades in when playback starts.
        final ImageView fallback = findSlotFallback(act, slot);
        ensureFallbackPosterVisible(act, slot, displayIndex, fallback);

        card.setTranslationZ(14);
        resetPeerCardScales(act, slot);
        final Activity actRef = act;
        final int expandSlot = slot;
        final int collapsedFinalW = collapsedW;
        Runnable openPanel = new Runnable() {
            @Override
            public void run() {
                if (sExpandedCardSlot != expandSlot || actRef == null) return;
                CardView c = findCard(actRef, expandSlot);
                if (c == null || !c.hasFocus()) return;
                finishPosterColumnFade(posterCol, collapsedFinalW);
                applyFocusCardScale(card, false, 1f);
                fillExpandVideoArea(actRef, expandSlot);
                revealExpandedPreview(actRef, expandSlot, displayIndex);
            }
        };
        applyPeerCardsScaleOnly(act, slot, 0f);
        animateCardWidth(card, collapsedW, targetW, act, slot, card, targetW,
                posterCol, panel, fallback, collapsedW, true, openPanel);
    }

    private static void collapseCard(Activity act, int slot, boolean animate) {
        // Returns a slot to its collapsed state. With animate, the panel shrinks from its current
        // width; without it, widths and shifts are reset at once.
        final CardView card = findCard(act, slot);
        if (card == null) return;
        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        if (collapsedW <= 0) collapsedW = dimen(act, "app_novidades_card_width");
        if (collapsedW <= 0) {
            collapsedW = (int) (act.getResources().getDisplayMetrics().density * 278f);
        }

        final View panel = findSlotView(act, "nov_expand_panel", slot);
        final View posterCol = findSlotView(act, "nov_poster_col", slot);
        final TextView titleLegacy = findSlotText(act, "nov_tv_title", slot);
        final PlayerView player = findSlotPlayer(act, slot);
        final ImageView fallback = findSlotFallback(act, slot);

        if (panel != null) panel.setVisibility(View.GONE);
        // Restore poster column to the full collapsed card width.
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            posterCol.setAlpha(1f);
            setViewWidth(posterCol, collapsedW);
        }
        final android.widget.ImageView poster = findSlotPoster(act, slot);
        if (titleLegacy != null) titleLegacy.setVisibility(View.VISIBLE);
        card.setTranslationZ(0f);
        // detachPlayer pauses the shared player but keeps its media loaded for reuse.
        if (player != null) {
            detachPlayer(player);
        }
        if (fallback != null) fallback.setVisibility(View.GONE);
        hideExpandText(act, slot);
        if (poster != null) {
            poster.setVisibility(View.VISIBLE);
            poster.setAlpha(1f);
        }

        if (animate) {
            if (posterCol != null) { posterCol.setVisibility(View.VISIBLE); posterCol.setAlpha(1f); }
            // The animation starts from the panel's measured width when it has one, else from the
            // computed 16:9 width.
            animateCardWidth(card, panel != null && panel.getWidth() > 0
                            ? panel.getWidth() : NovidadesStripHelper.computeExpanded16x9WidthPx(act),
                    collapsedW, act, slot, card, collapsedW, posterCol, panel,
                    fallback, collapsedW, false, null);
        } else {
            // Without animation, the card width, its translation, every peer row shift and the
            // overlay panel layout go straight to their collapsed values.
            setViewWidth(card, collapsedW);
            NovidadesStripHelper.resetExpandTranslation(card);
            if (act != null) {
                NovidadesStripHelper.resetAllPeerRowShifts(act, -1);
                NovidadesStripHelper.resetOverlayExpandPanelLayout(act, slot, collapsedW);
            }
        }
    }

    public static void snapAllCardsExcept(Activity act, int keepSlot) {
        // Passing -1 as keepSlot snaps every slot shut.
        if (act == null) return;
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            if (i != keepSlot) snapCardCollapsed(act, i);
        }
    }

    private static void snapCardCollapsed(Activity act, int slot) {
        // Instant collapse used before another slot takes over. It cancels the slot's delayed
        // collapse and view animations, resets card transforms and helper UI, then runs
        // collapseCard without animation.
        cancelCollapseDelayed(act, slot);
        CardView card = findCard(act, slot);
        View panel = findSlotView(act, "nov_expand_panel", slot);
        View posterCol = findSlotView(act, "nov_poster_col", slot);
        ImageView fallback = findSlotFallback(act, slot);
        PlayerView player = findSlotPlayer(act, slot);
        cancelViewAnimations(card, panel, posterCol, fallback);
        if (card != null) {
            card.animate().cancel();
            card.setAlpha(1f);
            card.setTranslationZ(0f);
            card.setTranslationX(0f);
        }
        NovidadesStripHelper.resetSlotCollapsedUi(act, slot);
        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        if (collapsedW <= 0) collapsedW = dimen(act, "app_novidades_card_width");
        NovidadesStripHelper.resetOverlayExpandPanelLayout(act, slot, collapsedW);
        collapseCard(act, slot, false);
        View overlay = findSlotView(act, "nov_exp_overlay", slot);
        if (overlay != null) overlay.setAlpha(0f);
        if (panel != null) {
            panel.setVisibility(View.GONE);
            panel.setAlpha(1f);
        }
        if (fallback != null) {
            fallback.setVisibility(View.GONE);
            fallback.setAlpha(1f);
        }
        // Unbinds the shared view only if this slot hosts it, since findSlotPlayer returns null
        // for any other slot.
        detachPreviewFromView(player);
    }

    private static void scheduleCollapseDelayed(final Activity act, final int slot) {
        final CardView card = findCard(act, slot);
        if (card == null) return;
        // Stored per slot so cancelCollapseDelayed can remove it. When it fires, it clears the
        // expanded marker if it names this slot, then animates the collapse.
        sCollapseDelayed[slot] = new Runnable() {
            @Override
            public void run() {
                if (sExpandedCardSlot == slot) sExpandedCardSlot = -1;
                collapseCard(act, slot, true);
            }
        };
        card.postDelayed(sCollapseDelayed[slot], PREVIEW_REVEAL_DELAY_MS);
    }

    private static void cancelCollapseDelayed(Activity act, int slot) {
        // Removal needs the card the runnable was posted on, found again by slot; the entry is
        // cleared even when the Activity is null.
        if (slot < 0 || slot >= sCollapseDelayed.length) return;
        if (sCollapseDelayed[slot] != null && act != null) {
            CardView card = findCard(act, slot);
            if (card != null) card.removeCallbacks(sCollapseDelayed[slot]);
        }
        sCollapseDelayed[slot] = null;
    }

    private static void cancelAllCollapseDelayed(Activity act) {
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            cancelCollapseDelayed(act, i);
        }
    }

    /** Ensure expanded card + title are fully visible inside ScrollView. */
    private static void ensureExpandedCardFullyVisible(Activity act, int slot, int targetW) {
        if (act == null || slot < 0) return;
        CardView card = findCard(act, slot);
        if (card == null) return;
        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        // Uses the card's current width when the helper has no collapsed width; the scroll works
        // with the collapsed width, not the target.
        if (collapsedW <= 0) collapsedW = card.getWidth();
        NovidadesStripHelper.syncExpandedCardGeometry(act, slot, targetW);
        NovidadesStripHelper.scrollCardIntoView(act, card, collapsedW,
                card.getHeight());
    }

    private static void scheduleExpandCard(Activity act, final View card,
            final int cardSlot, final int displayIdx) {
        // Starts the two-phase expand for a newly focused card. It clears earlier timers and the
        // player, stores the pending target, holds the static poster, then posts the shell step at
        // 2000 ms and the video step at 3500 ms on the card.
        if (act == null || card == null) return;
        cancelScheduledExpand(act);
        releasePlayer();
        sPendingExpandActivityRef = new WeakReference<>(act);
        sPendingExpandCardRef = new WeakReference<>(card);
        sPendingExpandSlot = cardSlot;
        sPendingExpandDisplayIndex = displayIdx;
        // Phase 1: static poster only — no shell/video yet.
        beginPosterHoldPreview(act, cardSlot, displayIdx);
        card.postDelayed(sPosterHoldRunnable, EXPAND_SHELL_DELAY_MS);
        card.postDelayed(sExpandDebounceRunnable, PREVIEW_VIDEO_START_DELAY_MS);
    }

    /** Hold on static poster during 2s (no expand shell / video yet). */
    private static void beginPosterHoldPreview(Activity act, int slot, int displayIdx) {
        if (act == null || slot < 0 || displayIdx < 0) return;
        CardView card = findCard(act, slot);
        ImageView poster = findSlotPoster(act, slot);
        if (card == null || poster == null || !card.hasFocus()) return;
        sPosterHoldSlot = slot;
        // During the hold no slot counts as expanded, and any player is released before the slot
        // is reset to its collapsed look.
        sExpandedCardSlot = -1;
        releasePlayer();
        NovidadesStripHelper.resetSlotCollapsedUi(act, slot);
        View panel = findSlotView(act, "nov_expand_panel", slot);
        if (panel != null) panel.setVisibility(View.GONE);
        detachPreviewFromView(findSlotPlayer(act, slot));
        NovidadesStripHelper.ensureStripPosterScaleType(poster);
        poster.animate().cancel();
        poster.setScaleX(1f);
        poster.setScaleY(1f);
        poster.setAlpha(1f);
        VodStream item = NovidadesStripHelper.getItemForDisplayIndex(displayIdx);
        // The strip poster is loaded only when the view has no image yet, so a poster already
        // shown is not reloaded.
        if (poster.getDrawable() == null) {
            NovidadesStripHelper.loadStripPoster(act, poster, displayIdx, item);
        }
    }

    /** Clear poster hold scale/alpha for a slot. */
    static void endPosterHoldPreview(Activity act, int slot) {
        if (act == null || slot < 0) return;
        // Clears the hold marker only when it points at this slot; scale and alpha are reset
        // either way.
        if (sPosterHoldSlot == slot) sPosterHoldSlot = -1;
        ImageView poster = findSlotPoster(act, slot);
        CardView card = findCard(act, slot);
        if (poster != null) {
            poster.animate().cancel();
            poster.setScaleX(1f);
            poster.setScaleY(1f);
            poster.setAlpha(1f);
            NovidadesStripHelper.ensureStripPosterScaleType(poster);
        }
        if (card != null) {
            card.animate().cancel();
            card.setScaleX(1f);
            card.setScaleY(1f);
        }
    }

    /** Reset card and poster scales on every slot. */
    private static void resetCardPosterScales(Activity act) {
        if (act == null) return;
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            resetSingleCardScale(act, i);
        }
    }

    private static void resetSingleCardScale(Activity act, int slot) {
        if (act == null || slot < 0) return;
        CardView card = findCard(act, slot);
        ImageView poster = findSlotPoster(act, slot);
        if (poster != null) {
            poster.animate().cancel();
            poster.setScaleX(1f);
            poster.setScaleY(1f);
        }
        if (card != null) {
            card.animate().cancel();
            card.setScaleX(1f);
            card.setScaleY(1f);
        }
    }

    private static void cancelPendingReveal() {
        // The delayed reveal is removed from the card it was posted on; if that card was
        // collected, the weak reference is empty and only the fields are cleared.
        View card = sPendingRevealCardRef != null ? sPendingRevealCardRef.get() : null;
        if (card != null && sPendingRevealRunnable != null) {
            card.removeCallbacks(sPendingRevealRunnable);
        }
        sPendingRevealCardRef = null;
        sPendingRevealRunnable = null;
    }

    private static void collapseAllCards(Activity act, boolean animate) {
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            // Only the slot currently expanded gets an animated collapse and the rest snap; every
            // slot's UI is then normalised and no slot stays expanded.
            collapseCard(act, i, animate && i == sExpandedCardSlot);
        }
        resetStripVisualState(act);
        sExpandedCardSlot = -1;
    }

    /**
     * Expand/collapse width animation; uses the overlay panel animation when
     * activity, slot and collapsed width are available.
     */
    private static void animateCardWidth(View cardView, int fromW, int toW,
            final Activity actRef, final int cardSlot, final View cardRef,
            final int expandedW, final View posterCol, final View panel,
            final ImageView fallback, final int collapsedW, final boolean expanding,
            final Runnable onEnd) {
        if (cardView == null) return;
        // The overlay path is taken here in practice; the code below animates the card's own
        // width.
        if (OVERLAY_WIDTH_EXPAND && actRef != null && cardSlot >= 0 && collapsedW > 0) {
            animateCardOverlayWidth(cardView, actRef, cardSlot, cardRef, expandedW,
                    posterCol, panel, fallback, collapsedW, expanding, onEnd);
            return;
        }

        // Equal widths need no animation; when expanding, the end callback still runs at once.
        if (fromW == toW) {
            setViewWidth(cardView, toW);
            sWidthAnimating = false;
            if (expanding && onEnd != null) onEnd.run();
            return;
        }

        // Cancel in-flight animators before touching card/scroll.
        if (sWidthAnimator != null) sWidthAnimator.cancel();
        cancelViewAnimations(posterCol, panel, fallback);

        sWidthAnimating = true;

        if (panel != null) panel.setVisibility(View.VISIBLE);
        if (expanding && actRef != null && cardSlot >= 0) {
            NovidadesStripHelper.resetExpandTranslation(cardView);
            NovidadesStripHelper.resetAllPeerRowShifts(actRef, cardSlot);
        }

        // The card width runs from fromW to toW over ANIM_MS with strong deceleration. Each frame
        // drives inner-view alpha and width, card and peer scale, row shifts and scrolling.
        sWidthAnimator = ValueAnimator.ofInt(fromW, toW);
        sWidthAnimator.setDuration(ANIM_MS);
        sWidthAnimator.setInterpolator(new DecelerateInterpolator(2.7f));
        final View overlay = (cardSlot >= 0 && actRef != null)
                ? findSlotView(actRef, "nov_exp_overlay", cardSlot) : null;
        sWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                int w = (int) a.getAnimatedValue();
                setViewWidth(cardView, w);
                float f = a.getAnimatedFraction();
                applyExpandCollapseVisuals(f, expanding, posterCol, panel, overlay,
                        fallback, collapsedW);
                // With expanding true this holds the card at scale 1; with false it eases from
                // 1.08 toward 1.
                applyFocusCardScale(cardView, expanding, f);
                if (expanding && actRef != null && cardSlot >= 0) {
                    applyPeerCardsScaleOnly(actRef, cardSlot, f);
                    NovidadesStripHelper.applyExpandTranslation(actRef, cardView, w, cardSlot);
                    NovidadesStripHelper.applyPeerRowShift(actRef, cardSlot, f, w);
                    // From the halfway point on, every frame makes sure the expanded card's
                    // neighbor slots are bound.
                    if (f >= 0.5f) {
                        NovidadesStripHelper.ensureExpandNeighborSlotsBound(actRef, cardSlot);
                    }
                } else if (!expanding && actRef != null && cardSlot >= 0) {
                    // Inverse peek shift shrinks in lockstep with the card's width.
                    NovidadesStripHelper.applyExpandTranslation(actRef, cardView, w, cardSlot);
                    // During collapse the peers shift by 1 − f, so a shift that is full at the
                    // start reaches zero at the end.
                    NovidadesStripHelper.applyPeerRowShift(actRef, cardSlot, 1f - f, w);
                }
                if (expanding && cardRef != null && actRef != null && cardSlot >= 0) {
                    // Before the first layout, the height falls back to the layout-param height,
                    // or to 0.
                    int cardH = cardView.getHeight() > 0
                            ? cardView.getHeight()
                            : cardView.getLayoutParams() != null
                                    ? cardView.getLayoutParams().height : 0;
                    NovidadesStripHelper.scrollCardIntoView(actRef, cardRef, w, cardH);
                } else if (!expanding) {
                    NovidadesStripHelper.resetExpandTranslation(cardView);
                }
                // From 98% on, the final geometry and scroll position are enforced ahead of the
                // end callback.
                if (expanding && f >= 0.98f && actRef != null && cardSlot >= 0) {
                    ensureExpandedCardFullyVisible(actRef, cardSlot, w);
                }
            }
        });
        sWidthAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator anim) {
                sWidthAnimating = false;
                if (expanding && actRef != null && cardSlot >= 0) {
                    NovidadesStripHelper.applyStripEndPadding(actRef, cardSlot, expandedW);
                    NovidadesStripHelper.syncExpandedCardGeometry(actRef, cardSlot, expandedW);
                    ensureExpandedCardFullyVisible(actRef, cardSlot, expandedW);
                }
                if (!expanding) {
                    // Force-reset the expand shift and peer row shifts at the end.
                    NovidadesStripHelper.resetExpandTranslation(cardView);
                    if (actRef != null) {
                        NovidadesStripHelper.resetAllPeerRowShifts(actRef, -1);
                    }
                    if (panel != null) { panel.setVisibility(View.GONE); panel.setAlpha(1f); }
                    if (posterCol != null) {
                        posterCol.setVisibility(View.VISIBLE);
                        posterCol.setAlpha(1f);
                        if (collapsedW > 0) setViewWidth(posterCol, collapsedW);
                    }
                    // Settle all slots back to base in a single pass.
                    if (actRef != null) resetStripVisualState(actRef);
                }
                if (onEnd != null) onEnd.run();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator anim) {
                sWidthAnimating = false;
                if (panel != null) { panel.setVisibility(View.GONE); panel.setAlpha(1f); }
                if (posterCol != null) {
                    posterCol.setVisibility(View.VISIBLE);
                    posterCol.setAlpha(1f);
                    if (collapsedW > 0) setViewWidth(posterCol, collapsedW);
                }
                if (actRef != null) resetStripVisualState(actRef);
            }
        });
        sWidthAnimator.start();
    }

    /**
     * Overlay mode: fixed card width, panel width animates 0↔target.
     */
    private static void animateCardOverlayWidth(final View cardView, final Activity actRef,
            final int cardSlot, final View cardRef, final int expandedW,
            final View posterCol, final View panel, final ImageView fallback,
            final int collapsedW, final boolean expanding, final Runnable onEnd) {
        if (cardView == null || collapsedW <= 0) return;

        // Target panel width for this slot. If the helper gives no more than the collapsed width
        // while the caller passed a wider value, the caller's value wins.
        int panelExpandedW = NovidadesStripHelper.computeExpanded16x9WidthForSlot(actRef, cardSlot);
        if (panelExpandedW <= collapsedW && expandedW > collapsedW) {
            panelExpandedW = expandedW;
        }

        // Cancelling first runs the old animator's cancel callback, which resets the strip and
        // clears sWidthAnimating; the flag is set to true only after that.
        if (sWidthAnimator != null) sWidthAnimator.cancel();
        cancelViewAnimations(posterCol, panel, fallback);
        sWidthAnimating = true;

        // Collapsing always animates the panel down to 0.
        final int panelTarget = expanding ? panelExpandedW : 0;
        final int expandedPanelW = panelExpandedW;
        // Fixed outer width + peer shift for entire morph.
        setViewWidth(cardView, collapsedW);
        cardView.setScaleX(1f);
        cardView.setScaleY(1f);
        NovidadesStripHelper.resetExpandTranslation(cardView);
        NovidadesStripHelper.resetAllPeerRowShifts(actRef, cardSlot);
        if (expanding) {
            // Raises the card to 24, above the 14 set by the shell, for the length of the morph.
            cardView.setTranslationZ(24f);
            if (panel != null) panel.setVisibility(View.VISIBLE);
        }

        final View overlay = findSlotView(actRef, "nov_exp_overlay", cardSlot);
        // Expanding starts from 0; collapsing starts from the panel's measured width, or the full
        // target when there is no panel. A panel caught at 600 px collapses 600 → 0 over 480 ms.
        sWidthAnimator = ValueAnimator.ofInt(
                expanding ? 0 : (panel != null ? panel.getWidth() : panelExpandedW),
                panelTarget);
        sWidthAnimator.setDuration(expanding ? ANIM_MS : COLLAPSE_MS);
        sWidthAnimator.setInterpolator(new DecelerateInterpolator(2.7f));
        sWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                int pw = (int) a.getAnimatedValue();
                float f = a.getAnimatedFraction();
                // The outer card width is set again every frame so it stays at collapsedW; the
                // panel layout carries the growth.
                setViewWidth(cardView, collapsedW);
                NovidadesStripHelper.applyOverlayExpandPanelLayout(actRef, cardSlot, collapsedW, pw);
                applyOverlayExpandVisuals(f, expanding, posterCol, panel, overlay, fallback);
                if (expanding && actRef != null && cardSlot >= 0) {
                    NovidadesStripHelper.syncCarouselFocusRings(actRef, cardSlot);
                }
                // From 45% of the expand on, the neighbor slots are kept bound.
                if (expanding && f >= 0.45f) {
                    NovidadesStripHelper.ensureExpandNeighborSlotsBound(actRef, cardSlot);
                }
            }
        });
        sWidthAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                sWidthAnimating = false;
                if (expanding) {
                    // After an expand, the geometry settles at the final panel width and the focus
                    // rings are drawn again.
                    NovidadesStripHelper.syncExpandedCardGeometry(actRef, cardSlot, expandedPanelW);
                    NovidadesStripHelper.syncCarouselFocusRings(actRef, cardSlot);
                } else {
                    cardView.setScaleX(1f);
                    cardView.setScaleY(1f);
                    cardView.setTranslationZ(0f);
                    NovidadesStripHelper.resetExpandTranslation(cardView);
                    NovidadesStripHelper.resetAllPeerRowShifts(actRef, -1);
                    NovidadesStripHelper.resetOverlayExpandPanelLayout(actRef, cardSlot, collapsedW);
                    resetStripVisualState(actRef);
                }
                if (onEnd != null) onEnd.run();
            }
            @Override
            public void onAnimationCancel(android.animation.Animator a) {
                sWidthAnimating = false;
                cardView.setScaleX(1f);
                cardView.setScaleY(1f);
                cardView.setTranslationZ(0f);
                NovidadesStripHelper.resetOverlayExpandPanelLayout(actRef, cardSlot, collapsedW);
                resetStripVisualState(actRef);
            }
        });
        sWidthAnimator.start();
    }

    /** Show the expand panel and backdrop, then schedule the preview crossfade. */
    static void revealExpandedPreview(Activity act, int slot, int displayIdx) {
        // Sets geometry and fills the video area, makes the panel fully visible and ensures a
        // backdrop, then posts the crossfade 120 ms later.
        if (act == null || slot < 0) return;
        NovidadesStripHelper.syncExpandedCardGeometry(act, slot,
                NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, slot));
        fillExpandVideoArea(act, slot);

        View panel = findSlotView(act, "nov_expand_panel", slot);
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            panel.setAlpha(1f);
        }
        ImageView fallback = findSlotFallback(act, slot);
        // A fallback already visible at alpha 0.5 or more is left alone, so a backdrop on screen
        // is not reloaded.
        if (fallback != null && fallback.getVisibility() == View.VISIBLE
                && fallback.getAlpha() >= 0.5f) {
            // Keep the backdrop already shown.
        } else {
            ensureFallbackPosterVisible(act, slot, displayIdx, fallback);
            if (fallback != null) fallback.setAlpha(1f);
        }

        CardView card = findCard(act, slot);
        // With no card to post on, the crossfade runs at once.
        if (card == null) {
            showDisplaySlotWithCrossfade(act, displayIdx);
            return;
        }
        cancelPendingReveal();
        sPendingRevealCardRef = new WeakReference<>(card);
        final Activity actRef = act;
        sPendingRevealRunnable = new Runnable() {
            @Override
            public void run() {
                // Dropped if focus moved to another slot within the 120 ms.
                if (sExpandedCardSlot != slot) return;
                showDisplaySlotWithCrossfade(actRef, displayIdx);
            }
        };
        card.postDelayed(sPendingRevealRunnable, PREVIEW_REVEAL_DELAY_MS);
        // Uses the card's layout-param width, or 0 when it has none.
        ensureExpandedCardFullyVisible(act, slot,
                card.getLayoutParams() != null ? card.getLayoutParams().width : 0);
    }

    /**
     * Maps the overlay animation fraction f to alphas. When expanding, the column fades 1 → 0, the
     * panel fades in from a floor of 0.15, the backdrop ramps over 0.18–0.62 and the text over
     * 0.88–1. Collapse mirrors this with plain smoothStep: at f = 0.5 the column is at 0.5 and the
     * panel at 0.5.
     */
    private static void applyOverlayExpandVisuals(float f, boolean expanding,
            View posterCol, View panel, View overlay, ImageView fallback) {
        if (expanding) {
            // Poster fades out; preview_fallback fades 0→1; preview_video crossfades in showDisplaySlotInner.
            float panelF = smoothStep(f);
            if (posterCol != null) {
                posterCol.setVisibility(View.VISIBLE);
                posterCol.setAlpha(1f - panelF);
            }
            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
                // The 0.15 floor keeps the panel faintly visible from the first frame.
                panel.setAlpha(Math.max(0.15f, panelF));
            }
            if (fallback != null) {
                float backdropF = smoothStep(remap(f, FALLBACK_FADE_START_FRAC, FALLBACK_FADE_END_FRAC));
                fallback.setVisibility(View.VISIBLE);
                fallback.setAlpha(backdropF);
            }
            if (overlay != null) {
                overlay.setAlpha(smoothStep(remap(f, OVERLAY_TEXT_START_FRAC, 1f)));
            }
        } else {
            float posterF = smoothStep(f);
            if (posterCol != null) {
                posterCol.setVisibility(View.VISIBLE);
                posterCol.setAlpha(posterF);
            }
            if (panel != null) {
                panel.setAlpha(1f - posterF);
            }
            if (fallback != null) fallback.setAlpha(1f - posterF);
            if (overlay != null) overlay.setAlpha(1f - posterF);
        }
    }

    /**
     * Staged morph: panel stays hidden until poster narrowing starts, then
     * video widens to left edge. Poster visible from start; collapse morphs width.
     */
    private static void applyExpandCollapseVisuals(float f, boolean expanding,
            View posterCol, View panel, View overlay, ImageView fallback,
            int collapsedW) {
        if (expanding) {
            // The panel stays at 0 until 24% and then eases in. At f = 0.62, remap gives 0.38 /
            // 0.76 = 0.5 and smoothStep keeps 0.5.
            float panelF = f < PANEL_REVEAL_START_FRAC
                    ? 0f
                    : smoothStep(remap(f, PANEL_REVEAL_START_FRAC, 1f));
            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
                panel.setAlpha(panelF);
            }

            float shrinkF = smoothStep(remap(f, POSTER_WIDTH_MORPH_START_FRAC,
                    POSTER_WIDTH_MORPH_END_FRAC));
            if (posterCol != null && collapsedW > 0) {
                int w = (int) (collapsedW * (1f - shrinkF));
                // At 2 px or less the column is GONE with width 0, so no sliver remains.
                posterCol.setVisibility(w > 2 ? View.VISIBLE : View.GONE);
                // Width morph only; column kept transparent.
                posterCol.setAlpha(0f);
                setViewWidth(posterCol, w <= 2 ? 0 : w);
            }

            if (fallback != null) {
                float backdropF = smoothStep(remap(f, FALLBACK_FADE_START_FRAC, FALLBACK_FADE_END_FRAC));
                fallback.setVisibility(View.VISIBLE);
                fallback.setAlpha(backdropF);
            }
            if (overlay != null) {
                overlay.setAlpha(smoothStep(remap(f, OVERLAY_TEXT_START_FRAC, 1f)));
            }
        } else {
            float closeF = smoothStep(f);
            if (panel != null) panel.setAlpha(1f - closeF);
            if (posterCol != null && collapsedW > 0) {
                posterCol.setVisibility(View.VISIBLE);
                posterCol.setAlpha(1f);
                // The column grows back from a 1 px floor to collapsedW; with collapsedW 278 and
                // closeF 0.5 it is 139 px.
                int w = Math.max(1, (int) (collapsedW * closeF));
                setViewWidth(posterCol, w);
            }
            if (fallback != null) fallback.setAlpha(1f - closeF);
            if (overlay != null) overlay.setAlpha(1f - closeF);
        }
    }

    /** Map f in [lo,hi] to [0,1]. */
    private static float remap(float f, float lo, float hi) {
        // Clamped linear map: with lo 0.88 and hi 1, f = 0.94 gives 0.06 / 0.12 = 0.5.
        if (f <= lo) return 0f;
        if (f >= hi) return 1f;
        return (f - lo) / (hi - lo);
    }

    /** Scale-only peer shrink (no rotation) — cheap during width morph. */
    private static void applyPeerCardsScaleOnly(Activity act, int expandedSlot,
            float expandF) {
        if (act == null) return;
        // Each visible peer scales toward 0.92. At eased 0.5 the scale is 1 − 0.08 × 0.5 = 0.96;
        // the expanded slot only has its alpha forced to 1.
        float eased = smoothStep(expandF);
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            CardView c = findCard(act, i);
            if (c == null || c.getVisibility() != View.VISIBLE) continue;
            c.setAlpha(1f);
            if (i == expandedSlot) continue;
            float range = 1f - PEER_SCALE_UNFOCUSED;
            float s = 1f - range * eased;
            c.setScaleX(s);
            c.setScaleY(s);
        }
    }

    private static void resetPeerCardScales(Activity act, int focusedSlot) {
        // A negative slot skips both steps; scale is left to the calls that follow.
        if (act == null || focusedSlot < 0) return;
        // Clear peer row shifts, then re-apply focus styling for the focused slot.
        NovidadesStripHelper.resetAllPeerRowShifts(act, focusedSlot);
        NovidadesStripHelper.applyCarouselFocusVisuals(act, focusedSlot);
    }

    private static void applyFocusCardScale(View cardView, boolean expanding,
            float expandF) {
        if (cardView == null) return;
        // Expanding keeps scale 1. Otherwise the scale eases from 1.08 at fraction 0 down to 1 at
        // fraction 1; at 0.5 it is 1 + 0.08 × 0.5 = 1.04.
        if (expanding) {
            cardView.setScaleX(1f);
            cardView.setScaleY(1f);
        } else {
            float eased = smoothStep(expandF);
            float s = 1f + (CARD_SCALE_FOCUS - 1f) * (1f - eased);
            cardView.setScaleX(s);
            cardView.setScaleY(s);
        }
    }

    /** Reset every slot to its collapsed UI state. */
    private static void resetStripVisualState(Activity act) {
        if (act == null) return;
        // Each slot gets both this class's collapsed reset and the strip helper's.
        for (int i = 0; i < NovidadesStripHelper.getSlotCount(); i++) {
            ensureSlotCollapsedUi(act, i);
            NovidadesStripHelper.resetSlotCollapsedUi(act, i);
        }
    }

    private static float smoothStep(float t) {
        // Cubic ease 3t² − 2t³, clamped to 0..1: 0.25 gives 0.15625, and 0.5 gives 0.5.
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return t * t * (3f - 2f * t);
    }

    /** End state: poster column collapsed to 0 (card shows panel only). */
    private static void finishPosterColumnFade(View posterCol, int collapsedW) {
        if (posterCol == null) return;
        posterCol.setVisibility(View.VISIBLE);
        posterCol.setAlpha(1f);
        setViewWidth(posterCol, 0);
    }

    /** Static expand: poster column at peek width. */
    private static void applyStillExpandPosterColumn(View posterCol, int collapsedW) {
        if (posterCol == null) return;
        posterCol.setVisibility(View.VISIBLE);
        posterCol.setAlpha(1f);
        int peekW = NovidadesStripHelper.getPosterPeekWidthPx();
        if (peekW <= 0 && collapsedW > 0) {
            peekW = Math.max(48, collapsedW / 3);
        }
        setViewWidth(posterCol, peekW > 0 ? peekW : 0);
    }

    private static void cancelViewAnimations(View... views) {
        // Accepts null entries, so callers pass views that may not exist in the slot.
        if (views == null) return;
        for (View v : views) {
            if (v != null) v.animate().cancel();
        }
    }

    /** Buffer the next preview while the expand width animation is still running. */
    private static void schedulePreviewPrepareDuringExpand(Activity act, int slot,
            int displayIdx) {
        if (act == null || slot < 0) return;
        final int prepareIdx = displayIdx;
        final int prepareSlot = slot;
        final Activity actRef = act;
        CardView card = findCard(act, slot);
        if (card == null) return;
        card.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sExpandedCardSlot != prepareSlot || !sWidthAnimating) return;
                preparePreviewBuffered(actRef, prepareIdx, prepareSlot);
            }
        }, PREVIEW_CROSSFADE_MS + 1);
    }

    /** Load the preview video for a display index and keep it paused. */
    private static void preparePreviewBuffered(Activity act, int displayIdx, int slot) {
        if (displayIdx == sBufferedDisplayIndex && sPlayer != null) return;

        int panelSlot = PanelHighlightsHelper.getPanelSlotForDisplayIndex(act, displayIdx);
        if (panelSlot < 0) return;
        SharedPreferences prefs = act.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        String previewUrl = prefs.getString(
                key("PANEL_HIGHLIGHT_PREVIEW_", panelSlot), "");

        if (previewUrl == null || previewUrl.length() <= 8) return;

        PlayerView pv = ensurePreviewPlayer(act, slot);
        if (pv == null) return;
        ensurePlayer(act, pv);
        if (sPlayer == null) return;

        try {
            sPlayer.setVolume(0f);
            sPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            sPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(previewUrl.trim())));
            sPlayer.prepare();
            sPlayer.setPlayWhenReady(false);
            sBufferedDisplayIndex = displayIdx;
        } catch (Exception ignored) {}
    }

    /** Refresh data and fade in the preview video. */
    private static void showDisplaySlotWithCrossfade(Activity act, int displayIndex) {
        // Skipped when no slot is expanded, for example when focus moved away while the reveal was
        // pending.
        if (act == null || sExpandedCardSlot < 0) return;
        showDisplaySlotInner(act, displayIndex, true);
    }

    /** Stretch the video box, fallback and player view to fill the expand panel. */
    private static void fillExpandVideoArea(Activity act, int slot) {
        // Applies the full panel layout, then makes the box, fallback and player view fill it;
        // without a video box nothing changes.
        FrameLayout box = findSlotVideoBox(act, slot);
        FrameLayout inner = findSlotExpandPanel(act, slot);
        if (box == null) return;
        int collapsedW = NovidadesStripHelper.getCollapsedCardWidthPx();
        int targetW = NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, slot);
        NovidadesStripHelper.applyOverlayExpandPanelLayout(act, slot, collapsedW, targetW);
        box.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ImageView fb = findSlotFallback(act, slot);
        if (fb != null) {
            ViewGroup.LayoutParams flp = fb.getLayoutParams();
            if (flp != null) {
                flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                flp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                fb.setLayoutParams(flp);
            }
        }
        PlayerView pv = findSlotPlayer(act, slot);
        if (pv != null) {
            pv.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        if (inner != null) inner.requestLayout();
        box.requestLayout();
    }

    /** While expand width animates — show latest data without touching ExoPlayer. */
    private static void showExpandPlaceholder(Activity act, int slot, int displayIndex) {
        // Fills text and backdrop from the stored highlight without touching ExoPlayer; a display
        // index with no panel slot leaves the slot as it is.
        if (act == null || slot < 0 || displayIndex < 0) return;
        int panelSlot = PanelHighlightsHelper.getPanelSlotForDisplayIndex(act, displayIndex);
        if (panelSlot < 0) return;
        SharedPreferences prefs = act.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        applyExpandMetadata(act, slot, displayIndex, prefs, panelSlot);
        PlayerView pv = findSlotPlayer(act, slot);
        ImageView fallback = findSlotFallback(act, slot);
        detachPreviewFromView(pv);
        ensureFallbackPosterVisible(act, slot, displayIndex, fallback);
    }

    /** Backdrop only at full target pixel size. */
    private static int[] resolveBackdropLoadSizePx(Activity act, int slot, ImageView image) {
        // Prefers the image's measured size. Before layout it uses the 16:9 target width with the
        // card height, or with targetW × 9/16, so 1280 gives 720.
        int w = image != null ? image.getWidth() : 0;
        int h = image != null ? image.getHeight() : 0;
        if (w > 0 && h > 0) return new int[] { w, h };
        int targetW = NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, slot);
        CardView card = findCard(act, slot);
        int cardH = card != null && card.getHeight() > 0
                ? card.getHeight()
                : (card != null && card.getLayoutParams() != null && card.getLayoutParams().height > 0
                        ? card.getLayoutParams().height : (int) (targetW * 9f / 16f));
        return new int[] { targetW, cardH };
    }

    private static void loadExpandBackdrop(Activity act, ImageView target, int slot, String url) {
        // A URL of 4 characters or fewer is ignored.
        if (act == null || target == null || url == null || url.length() <= 4) return;
        // The same URL already loaded with an image only has its alpha restored; no new request is
        // made.
        if (url.equals(target.getTag(TAG_BACKDROP_LOAD_URL)) && target.getDrawable() != null) {
            target.setAlpha(1f);
            return;
        }
        target.setTag(TAG_BACKDROP_LOAD_URL, url);
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The dark background shows until the image arrives.
        target.setBackgroundColor(0xFF1A1A1A);
        int[] sz = resolveBackdropLoadSizePx(act, slot, target);
        try {
            // Glide loads at exactly the resolved pixel size, center-cropped; if the call throws,
            // the alpha is left as it was.
            Glide.with((Context) act)
                    .load(url)
                    .override(sz[0], sz[1])
                    .centerCrop()
                    .into(target);
            target.setAlpha(1f);
        } catch (Throwable ignored) {}
    }

    /**
     * Poster backdrop behind slot_video_box; the TMDB backdrop is loaded as w1280.
     */
    private static void ensureFallbackPosterVisible(Activity act, int slot, int displayIndex,
            ImageView fallback) {
        if (act == null || fallback == null || slot < 0) return;
        // An empty fallback first gets a copy of the poster drawable, so something shows while the
        // backdrop loads.
        fallback.setVisibility(View.VISIBLE);
        if (fallback.getDrawable() == null) {
            ImageView poster = findSlotPoster(act, slot);
            Drawable pd = cloneDrawable(poster != null ? poster.getDrawable() : null);
            if (pd != null) {
                fallback.setImageDrawable(pd);
                fallback.setAlpha(1f);
            }
        }
        String url = forceTmdbW1280(NovidadesStripHelper.resolveExpandBackdropUrl(act, displayIndex));
        if (url.length() > 4) {
            loadExpandBackdrop(act, fallback, slot, url);
        } else {
            // Without a backdrop URL the tag is cleared, so a later load of any URL is not
            // skipped, and the image is replaced by the dark background.
            fallback.setTag(TAG_BACKDROP_LOAD_URL, "");
            fallback.setImageDrawable(null);
            fallback.setBackgroundColor(0xFF1A1A1A);
        }
    }

    /** Upgrade TMDB size param (w500/w780/original) to w1280 for large previews. */
    private static String forceTmdbW1280(String url) {
        // Null, or 4 characters or fewer after trimming, yields "", which callers treat as no
        // backdrop.
        if (url == null) return "";
        String u = url.trim();
        if (u.length() <= 4) return "";
        // Only image paths of that host are rewritten: "/w500/", "/w780/" and "/original/"
        // segments become "/w1280/"; any other URL is returned trimmed but otherwise unchanged.
        if (u.contains(".tmdb.org/t/p/")) {
            u = u.replace("/w500/", "/w1280/").replace("/w780/", "/w1280/").replace("/original/", "/w1280/");
        }
        return u;
    }

    private static Drawable cloneDrawable(Drawable src) {
        // Makes a fresh copy from the constant state and mutates it, so alpha or filters set on
        // the fallback do not spread to the poster's drawable. Without a constant state the source
        // itself is mutated; on any error the source is returned as is.
        if (src == null) return null;
        try {
            Drawable.ConstantState cs = src.getConstantState();
            if (cs != null) {
                Drawable copy = cs.newDrawable();
                if (copy != null) return copy.mutate();
            }
            return src.mutate();
        } catch (Throwable ignored) {
            return src;
        }
    }

    private static void cancelActiveAnimators() {
        // Each cancel fires that animator's cancel callback, which resets the strip; nulling
        // afterwards makes later checks see no animator.
        if (sWidthAnimator != null)         { sWidthAnimator.cancel();         sWidthAnimator = null; }
        if (sCollapseWidthAnimator != null) { sCollapseWidthAnimator.cancel(); sCollapseWidthAnimator = null; }
    }

    private static void applyExpandMetadata(Activity act, int slot, int displayIndex,
            SharedPreferences prefs, int panelSlot) {
        // Each field is read under its prefix plus the panel slot, for example
        // "PANEL_HIGHLIGHT_SYNOPSIS_" + 3.
        String synopsis = prefs.getString(
                key("PANEL_HIGHLIGHT_SYNOPSIS_", panelSlot), "");
        String runtime  = prefs.getString(
                key("PANEL_HIGHLIGHT_RUNTIME_", panelSlot), "");
        String age      = prefs.getString(
                key("PANEL_HIGHLIGHT_AGE_", panelSlot), "");
        String genres   = prefs.getString(
                key("PANEL_HIGHLIGHT_GENRES_", panelSlot), "");
        String meta     = prefs.getString(
                key("PANEL_HIGHLIGHT_META_", panelSlot), "");
        String info     = PanelHighlightsHelper.formatMediaInfo(runtime, age, genres);
        // When the formatted runtime, age and genres string is empty, the raw meta string is shown
        // instead.
        if (info.length() == 0) info = meta != null ? meta : "";
        String logoUrl  = prefs.getString(
                key("PANEL_HIGHLIGHT_LOGO_", panelSlot), "");

        String title = prefs.getString(
                key("PANEL_HIGHLIGHT_TITLE_", panelSlot), "");

        TextView tvTitle = findSlotText(act, "nov_exp_title", slot);
        TextView tvSyn   = findSlotText(act, "nov_exp_synopsis", slot);
        TextView tvMeta  = findSlotText(act, "nov_exp_meta", slot);
        ImageView logo   = findSlotLogo(act, slot);
        // A logo URL longer than 4 characters wins over the text title, which is shown only when
        // there is no logo. Each text view is hidden when its value is empty.
        boolean hasLogo  = logoUrl != null && logoUrl.length() > 4;
        if (logo != null) {
            if (hasLogo) {
                logo.setVisibility(View.VISIBLE);
                // Cap logo size from dimens.
                int lw = dimen(act, "app_novidades_exp_logo_max_w");
                int lh = dimen(act, "app_novidades_exp_logo_max_h");
                if (lw > 0) logo.setMaxWidth(lw);
                if (lh > 0) logo.setMaxHeight(lh);
                Glide.with((Context) act).load(logoUrl).into(logo);
            } else {
                logo.setVisibility(View.GONE);
            }
        }

        if (tvTitle != null) {
            if (!hasLogo && title != null && title.length() > 0) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }
        if (tvMeta != null) {
            if (info.length() > 0) {
                tvMeta.setText(info);
                tvMeta.setVisibility(View.VISIBLE);
            } else {
                tvMeta.setVisibility(View.GONE);
            }
        }
        if (tvSyn != null) {
            if (synopsis != null && synopsis.length() > 0) {
                tvSyn.setText(synopsis);
                tvSyn.setVisibility(View.VISIBLE);
            } else {
                tvSyn.setVisibility(View.GONE);
            }
        }
    }

    /** Crossfade backdrop → video. */
    private static void crossfadeVideoIn(PlayerView pv, ImageView fallback) {
        // Without a PlayerView nothing happens; without an ExoPlayer the backdrop stays at full
        // alpha and the view is unbound.
        if (pv == null) return;
        cancelViewAnimations(pv, fallback);
        if (sPlayer == null) {
            if (fallback != null) {
                fallback.setVisibility(View.VISIBLE);
                fallback.setAlpha(1f);
            }
            detachPreviewFromView(pv);
            return;
        }
        // The player view fades 0 → 1 over 420 ms as playback starts, while a visible backdrop
        // fades 1 → 0 with an end action bound to it.
        pv.setVisibility(View.VISIBLE);
        pv.setAlpha(0f);
        pv.animate().alpha(1f).setDuration(PREVIEW_CROSSFADE_MS)
                .setInterpolator(new DecelerateInterpolator(2.5f));
        sPlayer.setPlayWhenReady(true);
        sPlayer.play();
        if (fallback != null && fallback.getVisibility() == View.VISIBLE) {
            fallback.animate().alpha(0f).setDuration(PREVIEW_CROSSFADE_MS)
                    .setInterpolator(new DecelerateInterpolator(2.5f))
                    .withEndAction(new NovidadesShowcaseHelper$FallbackFadeOutRunnable(
                            new NovidadesShowcaseHelper$FallbackFadeOut(fallback)));
        }
    }

    private static void showStillFallback(ImageView fallback) {
        // Restarts from alpha 0, so the still always visibly fades in over 380 ms.
        if (fallback == null) return;
        cancelViewAnimations(fallback);
        fallback.setVisibility(View.VISIBLE);
        fallback.setAlpha(0f);
        fallback.animate().alpha(1f).setDuration(STILL_FALLBACK_FADE_MS)
                .setInterpolator(new DecelerateInterpolator(2f));
    }

    /** Detach shared preview from a slot without stopping the shared player. */
    private static void detachPreviewFromView(PlayerView pv) {
        if (pv == null) return;
        // Alpha goes back to 1 so the next show starts from a known value; crossfadeVideoIn sets
        // its own start alpha.
        pv.setPlayer(null);
        pv.setVisibility(View.GONE);
        pv.setAlpha(1f);
    }

    private static void showDisplaySlotInner(Activity act, int displayIndex,
            boolean crossfadeVideo) {
        // Only the expanded slot is ever filled; with none expanded the call is dropped.
        if (sExpandedCardSlot < 0) return;
        // While a width animation runs, the request is re-posted on the card after 150 ms as a
        // runnable carrying slot, Activity and index, and it returns until the animation ends.
        if (sWidthAnimating) {
            CardView card = findCard(act, sExpandedCardSlot);
            if (card != null) {
                final int slot = sExpandedCardSlot;
                final Activity actRef = act;
                final int idx = displayIndex;
                card.postDelayed(new NovidadesShowcaseHelper$RevealPreviewRunnable(slot, actRef, idx), 150);
            }
            return;
        }

        final int slot = sExpandedCardSlot;
        int exp16w = NovidadesStripHelper.computeExpanded16x9WidthForSlot(act, slot);
        NovidadesStripHelper.syncExpandedCardGeometry(act, slot, exp16w);
        fillExpandVideoArea(act, slot);

        // A non-crossfade call for the index already playing has nothing to change.
        if (!crossfadeVideo && displayIndex == sLastDisplayIndex
                && sPlayer != null && sPlayer.isPlaying()) return;

        int prevDisplayIndex = sLastDisplayIndex;
        sLastDisplayIndex = displayIndex;

        int panelSlot = PanelHighlightsHelper.getPanelSlotForDisplayIndex(act, displayIndex);
        if (panelSlot < 0) return;
        SharedPreferences prefs = act.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);

        String previewUrl = prefs.getString(
                key("PANEL_HIGHLIGHT_PREVIEW_", panelSlot), "");
        String backdropSrc = NovidadesStripHelper.resolveExpandBackdropUrl(act, displayIndex);

        applyExpandMetadata(act, slot, displayIndex, prefs, panelSlot);

        PlayerView pv       = ensurePreviewPlayer(act, slot);
        ImageView  fallback = findSlotFallback(act, slot);

        // A preview URL counts only with more than 8 characters, and a backdrop with more than 4.
        boolean hasPreview = previewUrl != null && previewUrl.length() > 8;
        boolean hasBackdrop = backdropSrc.length() > 4;

        if (hasPreview && pv != null) {
            ensurePlayer(act, pv);
            // Re-prepare is skipped when the index matches the previous or the buffered one; a
            // second call for index 3, after the first prepared it, keeps the loaded item.
            boolean reuseBuffer = sPlayer != null
                    && (displayIndex == prevDisplayIndex
                            || displayIndex == sBufferedDisplayIndex);
            if (sPlayer != null) {
                sPlayer.setVolume(0f);
                sPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                if (!reuseBuffer) {
                    sPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(previewUrl.trim())));
                    sPlayer.prepare();
                    sBufferedDisplayIndex = displayIndex;
                }
            }
            // The crossfade path loads the backdrop behind the video and fades between them; the
            // direct path hides the fallback and shows the video at once.
            if (crossfadeVideo) {
                if (fallback != null && hasBackdrop) {
                    fallback.setVisibility(View.VISIBLE);
                    loadExpandBackdrop(act, fallback, slot, forceTmdbW1280(backdropSrc));
                }
                crossfadeVideoIn(pv, fallback);
            } else {
                if (fallback != null) {
                    fallback.setVisibility(View.GONE);
                    fallback.setAlpha(1f);
                }
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
                if (sPlayer != null) {
                    sPlayer.setPlayWhenReady(true);
                    sPlayer.play();
                }
            }
        } else if (hasBackdrop && fallback != null) {
            // Backdrop only: the player is paused, the video hidden and the still shown, fading in
            // on the crossfade path.
            detachPlayer(pv);
            if (pv != null) pv.setVisibility(View.GONE);
            loadExpandBackdrop(act, fallback, slot, forceTmdbW1280(backdropSrc));
            if (crossfadeVideo) showStillFallback(fallback);
            else {
                fallback.setVisibility(View.VISIBLE);
                fallback.setAlpha(1f);
            }
        } else {
            // No video and no usable backdrop: the video is hidden and the fallback shows as an
            // empty dark panel.
            detachPlayer(pv);
            if (pv != null) pv.setVisibility(View.GONE);
            if (hasBackdrop && fallback != null) {
                fallback.setVisibility(View.VISIBLE);
                loadExpandBackdrop(act, fallback, slot, forceTmdbW1280(backdropSrc));
            } else if (fallback != null) {
                fallback.setVisibility(View.VISIBLE);
                fallback.setImageDrawable(null);
                fallback.setBackgroundColor(0xFF1A1A1A);
            }
        }
    }

    private static void hideExpandText(Activity act, int slot) {
        TextView title = findSlotText(act, "nov_exp_title", slot);
        TextView syn   = findSlotText(act, "nov_exp_synopsis", slot);
        TextView meta  = findSlotText(act, "nov_exp_meta", slot);
        ImageView logo = findSlotLogo(act, slot);
        if (title != null) title.setVisibility(View.GONE);
        if (syn != null)   syn.setVisibility(View.GONE);
        if (meta != null)  meta.setVisibility(View.GONE);
        if (logo != null)  logo.setVisibility(View.GONE);
    }

    public static void releasePlayer() {
        // Stops and releases the ExoPlayer, ignoring errors, then drops the shared view and resets
        // both indices so the next show prepares again.
        if (sPlayer != null) {
            try {
                sPlayer.stop();
                sPlayer.release();
            } catch (Exception ignored) {}
            sPlayer = null;
        }
        releaseSharedPreviewPlayerView();
        sLastDisplayIndex = -1;
        sBufferedDisplayIndex = -1;
    }

    private static void ensurePlayer(Activity act, PlayerView pv) {
        // Built lazily, with ExoPlayerLowRamHelper extras applied to the builder before build; the
        // view is rebound only when it holds a different player.
        if (sPlayer == null) {
            ExoPlayer.Builder pb = new ExoPlayer.Builder(act);
            ExoPlayerLowRamHelper.applyNovidadesPlayerExtras(act, pb);
            sPlayer = pb.build();
        }
        if (pv.getPlayer() != sPlayer) pv.setPlayer(sPlayer);
        pv.setUseController(false);
        try {
            pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } catch (Throwable ignored) {}
    }

    /** Pause per-slot player; keep ExoPlayer for reuse. */
    private static void detachPlayer(PlayerView pv) {
        // The view is unbound and the player paused, while the media item stays loaded.
        detachPreviewFromView(pv);
        if (sPlayer != null) {
            try {
                sPlayer.setPlayWhenReady(false);
            } catch (Exception ignored) {}
            // Do NOT stop — next expand reuses buffer when same item.
        }
    }

    private static void setViewWidth(View v, int w) {
        // Does nothing for a view without layout params; setLayoutParams triggers a relayout with
        // the new width.
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        lp.width = w;
        v.setLayoutParams(lp);
    }

    private static CardView findCard(Activity act, int slot) {
        return NovidadesStripHelper.findNovCard(act, slot);
    }

    private static View findSlotView(Activity act, String slotName, int slot) {
        if (act == null || slot < 0) return null;
        return NovidadesStripHelper.findSlot(act, slotName, slot, act.getPackageName());
    }

    private static TextView findSlotText(Activity act, String slotName, int slot) {
        View v = findSlotView(act, slotName, slot);
        return v instanceof TextView ? (TextView) v : null;
    }

    private static PlayerView findSlotPlayer(Activity act, int slot) {
        // The Activity is not consulted; only the host slot gets a view, and every other slot gets
        // null.
        if (slot < 0) return null;
        if (sSharedPreviewPlayerView != null && sSharedPreviewHostSlot == slot) {
            return sSharedPreviewPlayerView;
        }
        return null;
    }

    private static ImageView findSlotFallback(Activity act, int slot) {
        View v = findSlotView(act, "nov_preview_fallback", slot);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    private static ImageView findSlotPoster(Activity act, int slot) {
        View v = findSlotView(act, "nov_poster", slot);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    private static FrameLayout findSlotVideoBox(Activity act, int slot) {
        View v = findSlotView(act, "nov_video_box", slot);
        return v instanceof FrameLayout ? (FrameLayout) v : null;
    }

    private static FrameLayout findSlotExpandPanel(Activity act, int slot) {
        View v = findSlotView(act, "nov_expand_panel", slot);
        return v instanceof FrameLayout ? (FrameLayout) v : null;
    }

    private static ImageView findSlotLogo(Activity act, int slot) {
        View v = findSlotView(act, "nov_exp_logo", slot);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private static String key(String prefix, int slot) {
        // For example, ("PANEL_HIGHLIGHT_PREVIEW_", 2) gives "PANEL_HIGHLIGHT_PREVIEW_2".
        return prefix + slot;
    }

    private static int dimen(Activity act, String name) {
        // A missing dimen gives 0, which callers treat as a signal to use their fallback width.
        int id = act.getResources().getIdentifier(name, "dimen", act.getPackageName());
        return id == 0 ? 0 : act.getResources().getDimensionPixelSize(id);
    }

    private static int resId(Activity act, String name) {
        return act.getResources().getIdentifier(name, "id", act.getPackageName());
    }

    /**
     * The cast is unchecked, so a view of the wrong type only fails with ClassCastException at the
     * caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity act, String name) {
        int id = resId(act, name);
        if (id == 0) return null;
        return (T) act.findViewById(id);
    }
}
