/*
 * Runs a horizontally scrolling coverflow of VOD items. Each card is a physical slot owned by
 * NovidadesGridHelper, and the class maps slots to data indexes, sizes cards from dimension
 * resources and the screen width, binds posters and titles, and scales cards by their distance
 * from the focused slot. All state is static and touched on the main thread: the item list, cached
 * pixel widths, the focused data index, navigation timestamps, a queued step count, pending remap
 * slots and one shared scroll animator. Data enters through setItems and scheduleBindCarousel,
 * then reaches applyCarouselDataNow after a debounce; that method rebuilds the grid, wires input
 * and binds slots. D-pad presses then run handleCarouselHorizontalKey, moveCarouselFocus and the
 * centring scroll, and each settled scroll drains any queued steps. applyScreenSizing must run
 * before the cached widths become non-zero; until then most helpers fall back to density-based
 * defaults.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carrossel Novidades — coverflow com 1 card central em destaque.
 */
public final class NovidadesStripHelper {

    public static final int VISIBLE_CARDS = 1;

    public static final int MAX_GRID_SLOTS = 72;

    /**
     * Scale given to the focused card by applyCarouselFocusVisuals (slot distance 0).
     */
    public static final float CAROUSEL_FOCUS_SCALE = 1.08f;

    /**
     * Scale for the cards one slot either side of focus.
     */
    public static final float CAROUSEL_NEIGHBOR_SCALE = 0.92f;

    /**
     * Scale for cards two slots away; cards three or four slots away get a fixed 0.799 instead.
     */
    public static final float CAROUSEL_OUTER_SCALE = 0.85f;

    /**
     * Minimum gap between two full data applies; applyCarouselData postpones a repeat that comes
     * inside this window.
     */
    private static final long CAROUSEL_DEBOUNCE_MS = 900L;

    /**
     * View tag key on a poster ImageView holding the data index it was last asked to show; posted
     * loads compare against it to drop stale requests.
     */
    private static final int TAG_POSTER_DISPLAY_INDEX = 0x50F10001;

    /**
     * View tag key holding a Runnable posted on the poster, which cancelPosterPlaceholder removes
     * before a new load.
     */
    private static final int TAG_POSTER_PLACEHOLDER_RUN = 0x50F10002;

    /**
     * View tag key holding the URL last requested for a poster, used with the index tag to skip
     * reloading identical content.
     */
    private static final int TAG_POSTER_URL = 0x50F10003;

    /**
     * Uptime of the last accepted horizontal step. It gates acceptCarouselHorizontalNav, sets how
     * long a queued drain waits, and opens the 400 ms window in which scale changes snap instead
     * of animating.
     */
    private static long sLastHorizontalNavMs;

    private static long sLastWindowShiftMs;

    /**
     * The one horizontal scroll animation in flight. The end and cancel listeners set it back to
     * null, so null means the strip is not animating.
     */
    static android.animation.ValueAnimator sCarouselScrollAnimator;

    /**
     * Cap on buffered D-pad steps, so holding a key can queue at most six moves in one direction.
     */
    private static final int MAX_QUEUED_NAV_STEPS = 6;

    /**
     * Signed sum of steps pressed while navigation was throttled; positive means right.
     * drainQueuedCarouselNav consumes it one step at a time.
     */
    private static int sQueuedNavDelta;

    /**
     * True while this class itself moves focus or remaps the scroll, so focus listeners elsewhere
     * can hold back their side effects and visuals snap.
     */
    private static boolean sProgrammaticCarouselNav;

    /**
     * Set by noteHorizontalFocusMove to +1 or -1 for a single-slot move, and to 0 for anything
     * else.
     */
    private static int sHorizontalFocusDelta;

    /**
     * Currently posted drain of the step queue, kept so a reschedule can remove it first and only
     * one drain is ever pending.
     */
    private static Runnable sPendingDrainNav;

    /**
     * Slot that the scroll must jump to once the running animation reaches the edge slot; -1 means
     * no remap is pending.
     */
    static int sPendingRemapMiddleSlot = -1;

    /**
     * Edge slot the running scroll is heading to before the jump to the middle slot; read together
     * with the middle slot.
     */
    static int sPendingRemapEdgeSlot = -1;

    /**
     * Debounced data apply waiting on MAIN; replaced on every new request so at most one is
     * queued.
     */
    private static Runnable sPendingCarouselApply;

    /**
     * Uptime when applyCarouselDataNow last finished a full rebuild; the debounce window is
     * measured from here.
     */
    private static long sLastCarouselApplyMs;

    /**
     * Whether strip cards may take focus. enableStripContentFocus sets it and
     * disableStripContentFocus clears it, and configureStripFocus, wireNovidadesTabFocus and
     * initial focusing all read it.
     */
    private static boolean sStripContentFocusEnabled;

    /**
     * Whether key and focus listeners are attached to the current card set. It is cleared before a
     * rebuild so the new cards get wired.
     */
    private static boolean sStripInputWired;

    /**
     * Deferred retry of applyScreenSizing used while heavy UI work is held back; at most one stays
     * posted.
     */
    private static Runnable sPendingSizing;

    /**
     * Deferred retry of scheduleBindCarousel under the same low-RAM deferral, also kept to a
     * single pending instance.
     */
    private static Runnable sPendingBind;

    /**
     * Private copy of the carousel items; never null, and the shared empty list when there is
     * nothing to show.
     */
    private static List<VodStream> sItems = Collections.emptyList();

    /**
     * Collapsed card width in px from applyScreenSizing; 0 until computed, and readers then fall
     * back to density-based values.
     */
    private static int sCollapsedCardWidthPx;

    /**
     * Width of the 16:9 expanded panel derived from the cover height; 0 until sizing runs.
     */
    private static int sExpandedCardWidthPx;

    /**
     * Width of a side peek card; filled from a dimension or 200dp.
     */
    private static int sPosterPeekWidthPx;

    /**
     * Data index (not physical slot) of the card that last received focus through this class.
     */
    private static int sFocusedDataIndex;

    /**
     * Shared drawable state for the unfocused card selector; each card gets its own drawable
     * through newDrawable() so selected states stay separate.
     */
    private static Drawable.ConstantState sCardSelectorState;

    /**
     * Single stroked rounded-rect ring set as foreground on the focused card or on its expanded
     * panel.
     */
    private static Drawable sExpandedFocusRing;

    /**
     * Signature of the item list at the last full apply; 0 after setItems, which forces the next
     * apply to rebuild.
     */
    private static int sLastAppliedDataSignature;

    /**
     * Slot count at the last full apply; -1 means nothing has been applied for the current items.
     */
    private static int sLastAppliedSlotCount = -1;

    /**
     * Main-thread handler used for every deferred retry, debounce and drain in this class, so that
     * work runs on the UI thread.
     */
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Cubic-bezier easing shared by the scroll animator and the card scale animations, so both
     * move with the same curve.
     */
    private static final android.view.animation.PathInterpolator CAROUSEL_MOTION_INTERPOLATOR =
            new android.view.animation.PathInterpolator(0.22f, 0.12f, 0.08f, 1.0f);

    public static final int HOLD_BACKDROP_FADE_MS = 320;

    public static boolean isStripContentFocusEnabled() {
        return sStripContentFocusEnabled;
    }

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private NovidadesStripHelper() {
    }

    /** Pôster do strip sempre em centro-crop. */
    public static void ensureStripPosterScaleType(ImageView poster) {
        if (poster != null) {
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Stamps the navigation time only when both slots are valid and differ. For example 4→5 gives
     * +1 and 5→4 gives -1, while 4→7 leaves the delta at 0 but still counts as a recent step.
     */
    public static void noteHorizontalFocusMove(int fromSlot, int toSlot) {
        sHorizontalFocusDelta = 0;
        if (fromSlot < 0 || toSlot < 0 || fromSlot == toSlot) {
            return;
        }
        int delta = toSlot - fromSlot;
        if (delta == 1) {
            sHorizontalFocusDelta = 1;
        } else if (delta == -1) {
            sHorizontalFocusDelta = -1;
        }
        sLastHorizontalNavMs = android.os.SystemClock.uptimeMillis();
    }

    /**
     * Posts the neighbour binding to the next looper pass, so it runs after the focus and layout
     * work now in progress; nothing is bound if the activity is finishing by then.
     */
    public static void deferWrapEdgeSlotsBound(final Activity activity, final int displayIndex) {
        if (activity == null || displayIndex < 0) {
            return;
        }
        MAIN.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        ensureWrapEdgeSlotsBound(activity, displayIndex);
                    }
                });
    }

    /**
     * Snaps scale changes instead of animating while a programmatic move or a remap is under way,
     * or within 400 ms of the last step. The dt >= 0 check ignores a timestamp that lies in the
     * future.
     */
    private static boolean useInstantCarouselVisuals() {
        if (sProgrammaticCarouselNav || sPendingRemapMiddleSlot >= 0) {
            return true;
        }
        long dt = android.os.SystemClock.uptimeMillis() - sLastHorizontalNavMs;
        return dt >= 0 && dt < 400L;
    }

    /**
     * Zeroing the caches makes every reader use its fallback widths until applyScreenSizing runs
     * again.
     */
    public static void resetScreenSizingCache() {
        sCollapsedCardWidthPx = 0;
        sExpandedCardWidthPx = 0;
        sPosterPeekWidthPx = 0;
    }

    /**
     * Works out the collapsed, expanded and peek widths, then pushes the collapsed width onto the
     * cards and recomputes the strip padding.
     */
    public static void applyScreenSizing(final Activity activity) {
        if (activity == null) {
            return;
        }
        // While heavy UI work is deferred and the strip is hidden, the method reschedules itself
        // one second later, replacing any earlier retry. It keeps retrying until the strip shows
        // or the deferral lifts.
        if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(activity)
                && !isNovidadesUiVisible(activity)) {
            if (sPendingSizing != null) {
                MAIN.removeCallbacks(sPendingSizing);
            }
            sPendingSizing = new Runnable() {
                @Override
                public void run() {
                    sPendingSizing = null;
                    applyScreenSizing(activity);
                }
            };
            MAIN.postDelayed(sPendingSizing, 1000L);
            return;
        }
        // A retry may still be queued from an earlier deferred call; it is dropped because the
        // sizing runs now.
        if (sPendingSizing != null) {
            MAIN.removeCallbacks(sPendingSizing);
            sPendingSizing = null;
        }
        Resources res = activity.getResources();
        DisplayMetrics m = res.getDisplayMetrics();
        // Uses the fixed TV layout width when it is known, and otherwise the raw display width.
        int screenWidthPx = FixedTvDisplay.layoutWidthPx(activity);
        if (screenWidthPx <= 0) {
            screenWidthPx = m.widthPixels;
        }

        // Base card width comes from the first available of the centre-width dimension, the
        // card-width dimension, and 360dp.
        int card = dimen(activity, "app_novidades_carousel_center_width");
        if (card <= 0) {
            card = dimen(activity, "app_novidades_card_width");
        }
        if (card <= 0) {
            card = (int) (m.density * 360f);
        }
        // Caps the card at 42% of the screen. On a 1920 px screen the cap is 806, so 720 px (360dp
        // at density 2) is kept; on a 1280 px screen the same card is cut to 537.
        int maxCard = (int) (screenWidthPx * 0.42f);
        sCollapsedCardWidthPx = card > maxCard ? maxCard : card;

        // The expanded width follows the cover height (16:9), not the collapsed width.
        sExpandedCardWidthPx = computeExpanded16x9WidthPx(activity);

        int peek = dimen(activity, "app_novidades_carousel_side_width");
        if (peek <= 0) {
            peek = (int) (m.density * 200f);
        }
        sPosterPeekWidthPx = peek;

        // Collapsed widths must be applied before the padding, because the padding is computed
        // from sCollapsedCardWidthPx.
        applyCollapsedWidths(activity);
        applyStripEndPadding(activity);
    }

    public static void applyStripEndPadding(Activity activity) {
        // Passing slot -1 means no card is expanded, so only the centring pad is applied.
        applyStripEndPadding(activity, -1, 0);
    }

    /**
     * Inset kept between an expanded card and the viewport edges: 22dp, or a flat 24 px when there
     * is no activity for density.
     */
    public static int getStripEdgePadPx(Activity activity) {
        if (activity == null) {
            return 24;
        }
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return (int) (m.density * 22f);
    }

    /**
     * Returns the measured width only when the strip view is a vertical ScrollView that has been
     * laid out. Otherwise it estimates the screen width minus the content padding on both sides,
     * e.g. 1920 − 2×20 = 1880.
     */
    public static int getStripViewportWidthPx(Activity activity) {
        if (activity == null) {
            return 0;
        }
        View scrollView = findNovidadesScroll(activity);
        if (scrollView != null && scrollView.getWidth() > 0) {
            return scrollView.getWidth();
        }
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        int padH = dimen(activity, "app_content_padding_h");
        if (padH <= 0) {
            padH = (int) (m.density * 10f);
        }
        int screenW = FixedTvDisplay.layoutWidthPx(activity);
        if (screenW <= 0) {
            screenW = m.widthPixels;
        }
        return screenW - padH * 2;
    }

    public static int computeStripEndPaddingPx(Activity activity, int expandedWidthPx) {
        return computeStripEndPaddingPx(activity, -1, expandedWidthPx);
    }

    /**
     * Adds to the base padding whatever the expanded card's right edge, plus margin, a 10dp safety
     * and the edge pad, needs beyond the row's scrollable width. For example, if the right edge
     * needs 2044 px and the row offers 1900, the result is base + 144.
     */
    public static int computeStripEndPaddingPx(Activity activity, int expandedSlot,
            int expandedWidthPx) {
        int basePad = computeBaseStripEndPaddingPx(activity, expandedWidthPx);
        if (activity == null || expandedSlot < 0 || expandedWidthPx <= 0) {
            return basePad;
        }
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        int margin = dimen(activity, "app_grid_card_margin");
        if (margin <= 0) {
            margin = (int) (m.density * 6f);
        }
        int edgePad = getStripEdgePadPx(activity);
        int expandSafety = (int) (m.density * 10f);
        int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : (int) (m.density * 220f);
        // A card that does not grow needs no extra room.
        if (expandedWidthPx <= collapsedW) {
            return basePad;
        }
        View scrollView = findNovidadesScroll(activity);
        // Without a laid-out scroll view the row geometry cannot be trusted, so only the base
        // value is used.
        if (scrollView == null || scrollView.getWidth() <= 0) {
            return basePad;
        }
        ViewGroup grid = findGridRoot(activity);
        if (grid == null) {
            return basePad;
        }
        // Left edge of the expanded slot, found by summing the widths of the slots before it.
        int expandedLeft = estimateCardLeftInRow(activity, grid, expandedSlot,
                expandedSlot, expandedWidthPx);
        int expandedRight = expandedLeft + expandedWidthPx + margin + expandSafety;
        int rowW = computeStripChildrenWidthPx(activity, grid, expandedSlot, expandedWidthPx);
        int scrollableW = grid.getPaddingStart() + rowW;
        int neededRight = expandedRight + edgePad;
        if (neededRight <= scrollableW) {
            return basePad;
        }
        return basePad + (neededRight - scrollableW);
    }

    /**
     * Base end padding is four margins + the edge pad + 56dp + the growth of the expanded card
     * over the collapsed one. At density 2 with a 12 px margin and a 44 px edge pad, that is 204
     * px plus the growth.
     */
    private static int computeBaseStripEndPaddingPx(Activity activity, int expandedWidthPx) {
        if (activity == null) {
            return 72;
        }
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        int margin = dimen(activity, "app_grid_card_margin");
        if (margin <= 0) {
            margin = (int) (m.density * 6f);
        }
        int edgePad = getStripEdgePadPx(activity);
        int safety = margin * 2 + edgePad;
        int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : (int) (m.density * 220f);
        // When the caller's width is not larger than the collapsed one, the cached 16:9 width
        // stands in for the growth.
        int expandedW = expandedWidthPx > collapsedW ? expandedWidthPx : sExpandedCardWidthPx;
        int extra = Math.max(0, expandedW - collapsedW);
        safety += margin * 2;
        safety += (int) (m.density * 56f);
        return safety + extra;
    }

    /**
     * Width of the row content, summed over every child with its horizontal margins and each width
     * resolved by widthOfStripChild.
     */
    private static int computeStripChildrenWidthPx(Activity activity, ViewGroup grid,
            int expandedSlot, int expandedWidthPx) {
        if (grid == null) {
            return 0;
        }
        DisplayMetrics m = activity != null ? activity.getResources().getDisplayMetrics() : null;
        int fallbackCollapsed = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : (int) ((m != null ? m.density : 2f) * 220f);
        int expandedSlotPos = NovidadesShowcaseHelper.getExpandedCardSlot();
        int total = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            int w = widthOfStripChild(child, i, expandedSlot, expandedWidthPx,
                    expandedSlotPos, fallbackCollapsed);
            total += w + horizontalMarginsOf(child);
        }
        return total;
    }

    /**
     * Sums the padding start and each child before throughSlot, widths and margins included. With
     * a 100 px pad and 720 px cards with 6 px margins each side, slot 2 starts at 100 + 2×732 =
     * 1564; slot 0 or below returns just the padding start.
     */
    public static int estimateCardLeftInRow(Activity activity, ViewGroup grid, int throughSlot,
            int expandedSlot, int expandedWidthPx) {
        if (grid == null || throughSlot <= 0) {
            return grid != null ? grid.getPaddingStart() : 0;
        }
        DisplayMetrics m =
                activity != null ? activity.getResources().getDisplayMetrics() : null;
        int fallbackCollapsed = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : (int) ((m != null ? m.density : 2f) * 220f);
        int expandedSlotPos = NovidadesShowcaseHelper.getExpandedCardSlot();
        int x = grid.getPaddingStart();
        for (int i = 0; i < throughSlot; i++) {
            View child = grid.getChildAt(i);
            int w = widthOfStripChild(child, i, expandedSlot, expandedWidthPx,
                    expandedSlotPos, fallbackCollapsed);
            x += w + horizontalMarginsOf(child);
        }
        return x;
    }

    /**
     * Width priority: the explicit expanded width for the given slot, then the showcase's expanded
     * slot if it is wider than the collapsed fallback, then the measured width, then a positive
     * layout width, then the fallback. MATCH_PARENT and WRAP_CONTENT are negative, so they fall
     * through.
     */
    private static int widthOfStripChild(View child, int index, int expandedSlot,
            int expandedWidthPx, int expandedSlotPos, int fallbackCollapsed) {
        if (index == expandedSlot && expandedWidthPx > 0) {
            return expandedWidthPx;
        }
        if (index == expandedSlotPos && expandedSlotPos >= 0) {
            int w = child != null ? child.getWidth() : 0;
            if (w <= 0 && child != null && child.getLayoutParams() != null) {
                w = child.getLayoutParams().width;
            }
            if (w > fallbackCollapsed) {
                return w;
            }
        }
        if (child != null) {
            int w = child.getWidth();
            if (w <= 0 && child.getLayoutParams() != null) {
                w = child.getLayoutParams().width;
            }
            if (w > 0) {
                return w;
            }
        }
        return fallbackCollapsed;
    }

    /**
     * Only MarginLayoutParams carry margins; any other params count as 0.
     */
    private static int horizontalMarginsOf(View child) {
        if (child == null || !(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return 0;
        }
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        return margins.leftMargin + margins.rightMargin;
    }

    /**
     * Total horizontal extent: padding start + children + the computed end padding + a 12dp
     * safety. Without an activity, the grid's current end padding and density 2 are used.
     */
    public static int computeStripScrollableWidthPx(Activity activity, View row, int expandedSlot,
            int expandedWidthPx) {
        if (row == null || !(row instanceof ViewGroup)) {
            return 0;
        }
        ViewGroup grid = (ViewGroup) row;
        DisplayMetrics m = activity != null ? activity.getResources().getDisplayMetrics() : null;
        int children = computeStripChildrenWidthPx(activity, grid, expandedSlot, expandedWidthPx);
        int padEnd = activity != null
                ? computeStripEndPaddingPx(activity, expandedSlot, expandedWidthPx)
                : grid.getPaddingEnd();
        int safety = (int) ((m != null ? m.density : 2f) * 12f);
        return grid.getPaddingStart() + children + padEnd + safety;
    }

    /**
     * Furthest scroll offset, floored at 0 so a row narrower than the viewport never yields a
     * negative limit.
     */
    public static int computeStripMaxScrollPx(Activity activity, View row, int expandedSlot,
            int expandedWidthPx, int viewportW) {
        if (viewportW <= 0) {
            return 0;
        }
        int scrollable = computeStripScrollableWidthPx(activity, row, expandedSlot, expandedWidthPx);
        return Math.max(0, scrollable - viewportW);
    }

    /**
     * Sets the same padding on both sides so the first and last card can sit in the centre. With a
     * 1880 px viewport and a 720 px card each side gets 580; when a slot expands to 1280, half the
     * 560 px growth (280) plus the neighbour peek allowance is added.
     */
    public static void applyStripEndPadding(Activity activity, int expandedSlot, int expandedWidthPx) {
        ViewGroup grid = findGridRoot(activity);
        if (grid == null) {
            return;
        }
        int pad = computeCarouselCenterPadPx(activity);
        int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx : 0;
        if (expandedSlot >= 0 && expandedWidthPx > collapsedW) {
            int adjust = computeExpandNeighborPeekPadPx(activity, collapsedW);
            pad += Math.max(0, (expandedWidthPx - collapsedW) / 2) + adjust;
        }
        // Relative padding keeps start and end correct in right-to-left layouts; requestLayout
        // makes the new padding take effect.
        grid.setPaddingRelative(pad, grid.getPaddingTop(), pad, grid.getPaddingBottom());
        grid.requestLayout();
    }

    /** Peek lateral extra ao expandir o centro. */
    private static int computeExpandNeighborPeekPadPx(Activity activity, int collapsedW) {
        // Room for two peeking collapsed cards, each with a gap on both sides, plus the edge pad.
        // With 720 px cards, a 16 px gap and a 44 px edge pad: (720+32)×2 + 44 = 1548.
        if (activity == null || collapsedW <= 0) {
            return 0;
        }
        // The gap falls back from the carousel gap dimension to the grid card margin, then to 8dp.
        int slotGap = dimen(activity, "app_novidades_carousel_card_gap");
        if (slotGap <= 0) {
            slotGap = dimen(activity, "app_grid_card_margin");
        }
        if (slotGap <= 0) {
            slotGap = (int) (activity.getResources().getDisplayMetrics().density * 8f);
        }
        int peekW = collapsedW + slotGap * 2;
        return peekW * 2 + getStripEdgePadPx(activity);
    }

    public static int getCollapsedCardWidthPx() {
        return sCollapsedCardWidthPx;
    }

    public static int getExpandedCardWidthPx() {
        return sExpandedCardWidthPx;
    }

    public static int computeExpanded16x9WidthPx(Activity activity) {
        return computeExpanded16x9WidthForSlot(activity, -1);
    }

    /**
     * Width is 16/9 of the resolved cover height, e.g. a 1080 px cover gives 1920 px.
     */
    public static int computeExpanded16x9WidthForSlot(Activity activity, int expandedSlot) {
        int heightPx = resolveCoverHeightPx(activity, expandedSlot);
        return (int) (heightPx * 16f / 9f);
    }

    /**
     * Height falls back from the card's measured height to its layout height, then the grid row
     * height, then 480dp, and finally a flat 480 px so the result is always positive.
     */
    private static int resolveCoverHeightPx(Activity activity, int expandedSlot) {
        int heightPx = 0;
        if (activity != null && expandedSlot >= 0) {
            CardView card = findNovCard(activity, expandedSlot);
            if (card != null) {
                if (card.getHeight() > 0) {
                    heightPx = card.getHeight();
                } else {
                    ViewGroup.LayoutParams lp = card.getLayoutParams();
                    if (lp != null && lp.height > 0) {
                        heightPx = lp.height;
                    }
                }
            }
        }
        if (heightPx <= 0) {
            heightPx = computeGridRowHeightPx(activity);
        }
        if (heightPx <= 0 && activity != null) {
            heightPx = (int) (activity.getResources().getDisplayMetrics().density * 480f);
        }
        return heightPx > 0 ? heightPx : 480;
    }

    public static int getPosterPeekWidthPx() {
        return sPosterPeekWidthPx;
    }

    /**
     * A real slot gets a width from its live card height; otherwise the cached value from sizing
     * is returned.
     */
    public static int getExpandedCardWidthForSlot(Activity activity, int expandedSlot) {
        if (activity != null && expandedSlot >= 0) {
            return computeExpanded16x9WidthForSlot(activity, expandedSlot);
        }
        return getExpandedCardWidthPx();
    }

    /** Borda esquerda do card em coords da viewport. */
    public static int getCardLeftInViewport(Activity activity, View card) {
        // Difference of on-screen x positions, floored at 0, so a card scrolled partly off the
        // left edge reports 0.
        if (activity == null || card == null) {
            return 0;
        }
        View scroll = findNovidadesScrollView(activity);
        if (scroll == null) {
            return 0;
        }
        int[] cardLoc = new int[2];
        int[] scrollLoc = new int[2];
        card.getLocationOnScreen(cardLoc);
        scroll.getLocationOnScreen(scrollLoc);
        return Math.max(0, cardLoc[0] - scrollLoc[0]);
    }

    /**
     * Starts with a shift of minus half the growth so the card grows around its centre, then pulls
     * it inside the region bounded by the scroll's padding and edge pad. The right clamp runs
     * first and the left clamp second, so the left edge wins when the card is wider than the
     * region.
     */
    public static float computeExpandTranslationX(Activity activity, View card,
            int expandedWidthPx, int expandedSlot) {
        if (activity == null || card == null || expandedWidthPx <= 0) {
            return 0f;
        }
        int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : (int) (activity.getResources().getDisplayMetrics().density * 220f);
        int deltaW = Math.max(0, expandedWidthPx - collapsedW);
        // Example: growing from 720 to 1280 gives a −280 px shift.
        float tx = -(deltaW) / 2f;
        View scroll = findNovidadesScrollView(activity);
        if (scroll == null) {
            return tx;
        }
        int[] cardLoc = new int[2];
        int[] scrollLoc = new int[2];
        card.getLocationOnScreen(cardLoc);
        scroll.getLocationOnScreen(scrollLoc);
        // The card's current translation is subtracted to get its untranslated left edge, so
        // repeated calls do not build on each other.
        float baseLeft = cardLoc[0] - card.getTranslationX();
        int safeL = scrollLoc[0] + scroll.getPaddingLeft() + getStripEdgePadPx(activity);
        int safeR =
                scrollLoc[0] + scroll.getWidth() - scroll.getPaddingRight() - getStripEdgePadPx(activity);
        if (baseLeft + tx + expandedWidthPx > safeR) {
            tx -= (baseLeft + tx + expandedWidthPx - safeR);
        }
        if (baseLeft + tx < safeL) {
            tx += (safeL - (baseLeft + tx));
        }
        return tx;
    }

    /** Sincroniza painel/poster após layout do card expandido. */
    public static void syncExpandedCardGeometry(final Activity activity, final int cardSlot,
            final int expandedWidthPx) {
        // The card keeps its collapsed width and the 16:9 panel is laid over it. The card is reset
        // to scale 1 and no translation, neighbours are unshifted, and a translationZ of 24 makes
        // it draw above the cards next to it.
        final CardView card = findNovCard(activity, cardSlot);
        if (activity == null || card == null || cardSlot < 0 || expandedWidthPx <= 0) {
            return;
        }
        final int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : (int) (activity.getResources().getDisplayMetrics().density * 220f);
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                // The width is recomputed from the live card height once layout is done; the
                // caller's width is used only if that comes out non-positive.
                int w16 = computeExpanded16x9WidthForSlot(activity, cardSlot);
                if (w16 <= 0) {
                    w16 = expandedWidthPx;
                }
                setWidth(card, collapsedW);
                card.setScaleX(1f);
                card.setScaleY(1f);
                resetExpandTranslation(card);
                resetAllPeerRowShifts(activity, cardSlot);
                card.setTranslationZ(24f);
                applyOverlayExpandPanelLayout(activity, cardSlot, collapsedW, w16);
                ensureExpandNeighborSlotsBound(activity, cardSlot);
                syncCarouselFocusRings(activity, cardSlot);
            }
        };
        // Applies at once when the card is already laid out; otherwise it waits for the next
        // global layout.
        if (card.getWidth() > 0 && card.isLaidOut()) {
            apply.run();
            return;
        }
        card.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the geometry
                                // is applied once per request.
                                card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                apply.run();
                            }
                        });
        // Forces a layout pass so the listener is sure to fire.
        card.requestLayout();
    }

    /**
     * Painel de expansão 16:9 centrado sobre o card, sem recorte do card (clipChildren off).
     */
    public static void applyOverlayExpandPanelLayout(Activity activity, int expandedSlot,
            int collapsedW, int out16Width) {
        // Rejects a missing activity, a negative slot or a non-positive width before touching any
        // views.
        if (activity == null || expandedSlot < 0 || out16Width <= 0) {
            return;
        }
        final String pkg = activity.getPackageName();
        CardView card = findNovCard(activity, expandedSlot);
        int coverH = resolveCoverHeightPx(activity, expandedSlot);
        // A positive width derived from the cover height replaces the caller's width, so the panel
        // always matches the current card height.
        int calc16 = (int) (coverH * 16f / 9f);
        if (calc16 > 0) {
            out16Width = calc16;
        }
        View posterCol = findSlot(activity, "nov_poster_col", expandedSlot, pkg);
        View panel = findSlot(activity, "nov_expand_panel", expandedSlot, pkg);
        View videoBox = findSlot(activity, "nov_video_box", expandedSlot, pkg);

        // Clipping is turned off on the card so the panel can spill past its collapsed bounds.
        if (card != null) {
            card.setClipChildren(false);
            card.setClipToPadding(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card.setClipToOutline(false);
            }
        }
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            // The poster column stays VISIBLE but transparent, so it keeps the card's layout
            // without showing through the panel.
            posterCol.setAlpha(0f);
        }

        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            panel.setTranslationX(0f);
            // Inside a FrameLayout the panel is centred on the card at the 16:9 width and cover
            // height; other parent types only get the width.
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.width = out16Width;
                flp.height = coverH > 0 ? coverH : ViewGroup.LayoutParams.MATCH_PARENT;
                flp.gravity = Gravity.CENTER;
                panel.setLayoutParams(flp);
            } else {
                setWidth(panel, out16Width);
            }
        }

        // The video box fills the panel.
        if (videoBox != null) {
            ViewGroup.LayoutParams lp = videoBox.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                flp.gravity = Gravity.CENTER;
                videoBox.setLayoutParams(flp);
            }
        }

        syncCarouselFocusRings(activity, expandedSlot);
    }

    /**
     * Undoes the overlay: hides the panel with width 0, restores the poster column, then refreshes
     * the rings with -1 so the focused card is looked up.
     */
    public static void resetOverlayExpandPanelLayout(Activity activity, int expandedSlot,
            int collapsedW) {
        if (activity == null || expandedSlot < 0) {
            return;
        }
        final String pkg = activity.getPackageName();
        View posterCol = findSlot(activity, "nov_poster_col", expandedSlot, pkg);
        View panel = findSlot(activity, "nov_expand_panel", expandedSlot, pkg);
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            posterCol.setAlpha(1f);
            posterCol.setTranslationX(0f);
        }
        if (panel != null) {
            panel.setVisibility(View.GONE);
            panel.setAlpha(1f);
            panel.setTranslationX(0f);
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.width = 0;
                flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                flp.gravity = Gravity.CENTER;
                panel.setLayoutParams(flp);
            } else {
                setWidth(panel, 0);
            }
        }
        syncCarouselFocusRings(activity, -1);
    }

    public static float computeExpandTranslationX(Activity activity, View card,
            int expandedWidthPx) {
        return computeExpandTranslationX(activity, card, expandedWidthPx, -1);
    }

    /**
     * Sets the clamped translation from computeExpandTranslationX on the card.
     */
    public static void applyExpandTranslation(Activity activity, View card, int expandedWidthPx,
            int expandedSlot) {
        if (card == null) {
            return;
        }
        card.setTranslationX(computeExpandTranslationX(activity, card, expandedWidthPx, expandedSlot));
    }

    public static void applyExpandTranslation(Activity activity, View card, int expandedWidthPx) {
        applyExpandTranslation(activity, card, expandedWidthPx, -1);
    }

    private static int slotIndexOfCard(Activity activity, View card) {
        if (activity == null || card == null) {
            return -1;
        }
        for (int i = 0; i < getSlotCount(); i++) {
            if (findNovCard(activity, i) == card) {
                return i;
            }
        }
        return -1;
    }

    public static void resetExpandTranslation(View card) {
        if (card != null) {
            card.setTranslationX(0f);
        }
    }

    public static void applyPeerRowShift(Activity activity, int expandedSlot, float deltaW,
            int expandedWidthPx) {
        if (activity == null) {
            return;
        }
        resetAllPeerRowShifts(activity, expandedSlot);
    }

    /**
     * Clears x and y translation on every card except the expanded one, which keeps its own
     * offset.
     */
    public static void resetAllPeerRowShifts(Activity activity, int expandedSlot) {
        if (activity == null) {
            return;
        }
        for (int i = 0; i < getSlotCount(); i++) {
            if (i == expandedSlot) {
                continue;
            }
            CardView card = findNovCard(activity, i);
            if (card != null) {
                card.setTranslationX(0f);
                card.setTranslationY(0f);
            }
        }
    }

    /**
     * Does nothing until a collapsed width exists. The expanded slot is skipped; among the rest,
     * only visible cards are resized, while every poster column is reset to the collapsed width.
     */
    private static void applyCollapsedWidths(Activity activity) {
        if (sCollapsedCardWidthPx <= 0) {
            return;
        }
        int expanded = NovidadesShowcaseHelper.getExpandedCardSlot();
        final String pkg = activity.getPackageName();
        for (int i = 0; i < getSlotCount(); i++) {
            CardView card = findNovCard(activity, i);
            View posterCol = findSlot(activity, "nov_poster_col", i, pkg);
            if (card != null && card.getVisibility() == View.VISIBLE && i != expanded) {
                setWidth(card, sCollapsedCardWidthPx);
            }
            if (posterCol != null && i != expanded) {
                posterCol.setVisibility(View.VISIBLE);
                setWidth(posterCol, sCollapsedCardWidthPx);
            }
        }
    }

    /**
     * Writing the params back through setLayoutParams triggers a relayout; a view without params
     * is left alone.
     */
    private static void setWidth(View v, int width) {
        if (v == null) {
            return;
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.width = width;
        v.setLayoutParams(lp);
    }

    /**
     * Keeps the current grid when the new list is non-empty, has the same id signature, slots
     * exist and input is wired. Anything else, including an empty list, replaces the items, clears
     * the grid and resets the markers so the next apply rebuilds.
     */
    public static void setItems(List<VodStream> items) {
        List<VodStream> next;
        if (items == null || items.isEmpty()) {
            next = Collections.emptyList();
        } else {
            next = new ArrayList<>(items);
        }
        int newSig = computeListSignature(next);
        int oldSig = computeListSignature(sItems);
        if (!next.isEmpty()
                && newSig == oldSig
                && getSlotCount() > 0
                && sStripInputWired) {
            return;
        }
        sItems = next;
        NovidadesGridHelper.clear();
        sLastAppliedDataSignature = 0;
        sLastAppliedSlotCount = -1;
    }

    /**
     * Bound means items and slots exist, input is wired, and the data count, slot count and id
     * signature all match the last apply.
     */
    public static boolean isGridBound() {
        if (sItems.isEmpty() || getSlotCount() <= 0) {
            return false;
        }
        return sStripInputWired
                && NovidadesGridHelper.getDataItemCount() == sItems.size()
                && sLastAppliedSlotCount == getSlotCount()
                && sLastAppliedDataSignature == computeDataSignature();
    }

    public static int getSlotCount() {
        return NovidadesGridHelper.getSlotCount();
    }

    public static int getCarouselItemCount() {
        return sItems.size();
    }

    public static void resetStripBinding() {
        sStripInputWired = false;
    }

    /**
     * Looks up the data index stored for a physical slot; negative slots map to -1.
     */
    public static int getLogicalDisplayIndex(int slot) {
        if (slot < 0) {
            return -1;
        }
        return NovidadesGridHelper.getDataIndexForPhysicalSlot(slot);
    }

    public static int getFocusedDataIndex() {
        return sFocusedDataIndex;
    }

    /**
     * True while a programmatic move or a remap is in progress; focus-driven scrolling elsewhere
     * should wait for it.
     */
    public static boolean shouldDeferFocusScroll() {
        return sProgrammaticCarouselNav || sPendingRemapMiddleSlot >= 0;
    }

    public static boolean shouldDeferCarouselFocusSideEffects() {
        return shouldDeferFocusScroll();
    }

    /**
     * Linear offset from the grid's initial focus slot with no wrapping: initial slot 5 and data
     * index 2 give slot 7.
     */
    public static int physicalSlotForDataIndex(int displayIndex) {
        if (displayIndex < 0) {
            return -1;
        }
        return NovidadesGridHelper.getInitialFocusPhysicalSlot() + displayIndex;
    }

    /**
     * Binds the slot for the given data index and two slots either side.
     */
    public static void ensureWrapEdgeSlotsBound(Activity activity, int index) {
        if (activity == null || index < 0 || sItems.isEmpty()) {
            return;
        }
        int center = physicalSlotForDataIndex(index);
        bindLinearNeighborSlots(activity, center, true);
    }

    /**
     * Bounds-checked lookup; indexes outside the list give null.
     */
    public static VodStream getItemForDisplayIndex(int index) {
        if (index < 0 || index >= sItems.size()) {
            return null;
        }
        return sItems.get(index);
    }

    public static String getStripPosterUrlForDisplayIndex(Activity activity, int displayIndex) {
        return resolvePosterUrl(activity, displayIndex, getItemForDisplayIndex(displayIndex));
    }

    /**
     * Compares only the part after the size segment, so the w500 and w1280 variants of one file
     * count as the same image. The length > 4 check stops two empty or very short keys from
     * matching.
     */
    public static boolean isSameTmdbImage(String a, String b) {
        String ka = tmdbImageFileKey(a);
        String kb = tmdbImageFileKey(b);
        return ka.length() > 4 && ka.equals(kb);
    }

    /**
     * Skips the nine-character ".org/t/p/" marker, then the size segment up to the next slash, and
     * returns the rest. If there is no marker, or the slash is the last character, the trimmed URL
     * is returned whole.
     */
    private static String tmdbImageFileKey(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        int pIdx = url.indexOf(".org/t/p/");
        if (pIdx >= 0) {
            int after = url.indexOf('/', pIdx + 9);
            if (after >= 0 && after < url.length() - 1) {
                return url.substring(after + 1);
            }
        }
        return url;
    }

    /**
     * Strings of four characters or fewer become empty, absolute http(s) URLs are kept, a
     * leading-slash path gets the w1280 image base prefix, and anything else becomes empty.
     */
    private static String normalizeBackdropUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.length() <= 4) {
            return "";
        }
        if (url.startsWith("http")) {
            return url;
        }
        if (url.startsWith("/")) {
            return "https://image.tmdb.org/t/p/w1280" + url;
        }
        return "";
    }

    /**
     * Prefers the panel highlight's backdrop for this index and falls back to the item's first
     * backdrop path. Throughout this class, a length above 4 counts as a usable URL, and "" means
     * none.
     */
    public static String getBackdropUrlForDisplayIndex(Activity activity, int index) {
        if (activity != null) {
            int slot = PanelHighlightsHelper.getPanelSlotForDisplayIndex(activity, index);
            if (slot >= 0) {
                String panelBd =
                        PanelHighlightsHelper.getHighlightBackdropUrl(activity, slot);
                if (panelBd.length() > 4) {
                    return panelBd;
                }
            }
        }
        VodStream item = getItemForDisplayIndex(index);
        if (item != null) {
            List<String> bdList = item.getBackdropPath();
            if (bdList != null && !bdList.isEmpty()) {
                String bd = normalizeBackdropUrl(bdList.get(0));
                if (bd.length() > 4) {
                    return bd;
                }
            }
        }
        return "";
    }

    /**
     * If there is no backdrop, the panel's highlight image is accepted only when it is already a
     * w1280 image.
     */
    public static String resolveExpandBackdropUrl(Activity activity, int index) {
        String bd = getBackdropUrlForDisplayIndex(activity, index);
        if (bd.length() > 4) {
            return bd;
        }
        if (activity != null) {
            int slot = PanelHighlightsHelper.getPanelSlotForDisplayIndex(activity, index);
            if (slot >= 0) {
                String panelWide = PanelHighlightsHelper.getHighlightImageUrl(activity, slot);
                if (panelWide != null && panelWide.contains("/w1280/")) {
                    return panelWide;
                }
            }
        }
        return "";
    }

    public static void preloadExpandBackdrop(Activity activity, int index) {
    }

    /**
     * Fades to 0.72 over half the duration, swaps the image, and fades back over the other half;
     * e.g. 300 ms gives 150 + 150. A duration of 40 ms or less uses the full duration for each
     * half.
     */
    public static void crossfadeStripPosterToUrl(final Activity activity, final ImageView poster,
            String url, int durationMs) {
        if (activity == null || poster == null || url == null || url.length() <= 4) {
            return;
        }
        ensureStripPosterScaleType(poster);
        // Cancels any running fade so two crossfades do not fight over alpha.
        poster.animate().cancel();
        poster.setScaleX(1f);
        poster.setScaleY(1f);
        final String normalized = url.trim();
        final int half = durationMs > 40 ? durationMs / 2 : durationMs;
        poster.setAlpha(1f);
        poster.animate().alpha(0.72f).setDuration(half)
                .setInterpolator(new DecelerateInterpolator(2f)).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A poster detached by the time the first half ends is not reloaded.
                        if (!poster.isAttachedToWindow()) {
                            return;
                        }
                        loadPosterIntoView(activity, normalized, poster);
                        poster.setAlpha(0.72f);
                        poster.animate().alpha(1f).setDuration(half).setInterpolator(
                                new DecelerateInterpolator(2f));
                    }
                });
    }

    /**
     * True for the final physical slot (or beyond it) when slots exist.
     */
    public static boolean isLastVisibleContentSlot(int physicalSlot) {
        int total = getSlotCount();
        if (physicalSlot < 0 || total <= 0) {
            return false;
        }
        return physicalSlot >= total - 1;
    }

    public static void showNovidadesTab(Activity activity) {
        if (activity == null) {
            return;
        }
        // Sizing runs before the tab is shown so the cards appear at their final width.
        applyScreenSizing(activity);
        MainGridLayoutHelper.showNovidadesTab(activity);
    }

    /**
     * Works only when the strip is visible. If the grid is not bound it schedules a bind and
     * stops; otherwise it refreshes the padding and binds around the first item, the last item and
     * the slot just after the last, so both ends of the wrap have content.
     */
    public static void refreshStripTabPreview(Activity activity) {
        if (activity == null || !isNovidadesUiVisible(activity)) {
            return;
        }
        applyScreenSizing(activity);
        if (!isGridBound()) {
            scheduleBindCarousel(activity);
            return;
        }
        applyStripEndPadding(activity);
        int firstDisplay = 0;
        int firstSlot = physicalSlotForDataIndex(firstDisplay);
        ensureWrapEdgeSlotsBound(activity, firstDisplay);
        int total = getSlotCount();
        int count = getCarouselItemCount();
        if (count > 1 && total > 0) {
            int lastSlot = physicalSlotForDataIndex(count - 1);
            bindLinearNeighborSlots(activity, lastSlot, true);
            int cloneSlot = lastSlot + 1;
            if (cloneSlot < total) {
                bindSlotContent(activity, cloneSlot, false);
            }
        }
        CardView cardA = findNovCard(activity, firstSlot);
        if (cardA != null) {
            // Centres the first card without animation and scales its neighbours.
            scrollCardIntoViewAfterLayout(activity, cardA, false);
            applyCarouselFocusVisuals(activity, firstSlot);
        }
    }

    public static void applyNovidadesLayering(Activity activity) {
        showNovidadesTab(activity);
    }

    public static void showStrip(Activity activity) {
        showNovidadesTab(activity);
    }

    public static void hideStrip(Activity activity) {
        MainGridLayoutHelper.hideNovidadesUi(activity);
    }

    public static void updateCarouselSlotsOnly(Activity activity) {
        if (activity == null) {
            return;
        }
        updateCarouselSlotsRange(activity, 0, getSlotCount());
    }

    /**
     * Binds up to two slots each side of the centre, clamped to the valid range, and optionally
     * the centre slot itself.
     */
    private static void bindLinearNeighborSlots(Activity activity, int centerSlot, boolean includeCenter) {
        if (activity == null || centerSlot < 0) {
            return;
        }
        int total = getSlotCount();
        for (int k = -2; k <= 2; k++) {
            if (!includeCenter && k == 0) {
                continue;
            }
            int s = centerSlot + k;
            if (s >= 0 && s < total) {
                bindSlotContent(activity, s, false);
            }
        }
    }

    /** Vincula o card em foco ± 1 na hora e ± 2 no próximo ciclo do looper. */
    public static void ensureSlotsBoundOnFocus(final Activity act, final int slot) {
        if (act == null || slot < 0 || slot >= getSlotCount()) {
            return;
        }
        int total = getSlotCount();
        for (int d = -1; d <= 1; d++) {
            int neighbor = slot + d;
            if (neighbor >= 0 && neighbor < total) {
                bindSlotContent(act, neighbor, false);
            }
        }
        MAIN.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (act.isFinishing()) {
                            return;
                        }
                        // The slot count is read again because the grid may have been rebuilt
                        // before this posted work runs.
                        int n = getSlotCount();
                        for (int d = -2; d <= 2; d++) {
                            if (d >= -1 && d <= 1) {
                                continue;
                            }
                            int neighbor = slot + d;
                            if (neighbor >= 0 && neighbor < n) {
                                bindSlotContent(act, neighbor, false);
                            }
                        }
                    }
                });
    }

    public static void ensureExpandNeighborSlotsBound(Activity activity, int expandedSlot) {
        if (activity == null || expandedSlot < 0 || expandedSlot >= getSlotCount()) {
            return;
        }
        bindLinearNeighborSlots(activity, expandedSlot, false);
    }

    /**
     * The expanded slot is read on each pass and skipped, so its expanded UI is not collapsed by a
     * rebind.
     */
    private static void updateCarouselSlotsRange(Activity activity, int fromSlot, int toSlot) {
        if (activity == null) {
            return;
        }
        for (int i = fromSlot; i < toSlot; i++) {
            int expandedSlot = NovidadesShowcaseHelper.getExpandedCardSlot();
            if (expandedSlot == i) {
                continue;
            }
            bindSlotContent(activity, i, false);
        }
    }

    public static void bindSlotContent(Activity activity, int slot, boolean focusAnimation) {
        if (activity == null || slot < 0 || slot >= getSlotCount()) {
            return;
        }
        // The expanded card keeps its overlay; rebinding it here would reset it to collapsed.
        if (NovidadesShowcaseHelper.getExpandedCardSlot() == slot) {
            return;
        }
        String pkg = activity.getPackageName();
        CardView card = findNovCard(activity, slot);
        ImageView poster = findSlotImage(activity, "nov_poster", slot, pkg);
        TextView tvTitle =
                findSlot(activity, "nov_tv_title", slot, pkg) instanceof TextView
                        ? (TextView) findSlot(activity, "nov_tv_title", slot, pkg)
                        : null;
        int itemIdx = getLogicalDisplayIndex(slot);
        if (card == null) {
            return;
        }
        // Slots that map outside the item list are hidden with GONE, so they take no room in the
        // row.
        if (itemIdx < 0 || itemIdx >= sItems.size()) {
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);
        // Resets the slot to collapsed layout before loading the poster, so the image is sized for
        // the collapsed card.
        applySlotLayoutCollapsed(activity, slot);
        NovidadesShowcaseHelper.ensureSlotCollapsedUi(activity, slot);
        ensureStripPosterScaleType(poster);
        applyPosterCornerClip(activity, poster);

        VodStream item = sItems.get(itemIdx);
        loadStripPoster(activity, poster, itemIdx, item);
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(item != null ? item.getName() : "");
        }
        PanelHighlightsHelper.applyNovidadesBadgeForDisplaySlot(activity, itemIdx, slot);
    }

    public static void refreshCarousel(Activity activity) {
        applyCarouselData(activity);
    }

    public static void bindCarousel(Activity activity) {
        scheduleBindCarousel(activity);
    }

    /**
     * A bound grid needs nothing while visible; when hidden it goes through the debounced apply.
     * Unbound: under low-RAM deferral with the strip hidden it retries every second, and otherwise
     * it applies at once when visible or after the legacy helper's delay when hidden.
     */
    public static void scheduleBindCarousel(final Activity activity) {
        if (activity == null) {
            return;
        }
        if (isGridBound()) {
            if (isNovidadesUiVisible(activity)) {
                return;
            }
            // applyCarouselDataNow itself returns early while the strip is hidden.
            applyCarouselData(activity);
            return;
        }
        if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(activity)
                && !isNovidadesUiVisible(activity)) {
            if (sPendingBind != null) {
                MAIN.removeCallbacks(sPendingBind);
            }
            sPendingBind = new Runnable() {
                @Override
                public void run() {
                    sPendingBind = null;
                    scheduleBindCarousel(activity);
                }
            };
            MAIN.postDelayed(sPendingBind, 1000L);
            return;
        }
        if (sPendingBind != null) {
            MAIN.removeCallbacks(sPendingBind);
            sPendingBind = null;
        }
        long bindDelay = isNovidadesUiVisible(activity)
                ? 0L
                : LivePreviewLegacyHelper.novidadesBindDeferMs(activity);
        if (bindDelay > 0) {
            MAIN.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            applyCarouselData(activity);
                        }
                    },
                    bindDelay);
            return;
        }
        applyCarouselData(activity);
    }

    /**
     * Debounces full applies. If the last one finished 300 ms ago, the wait is 600 ms, so the
     * pending apply is replaced by one that runs 900 ms from now. Only after 900 ms have passed
     * since the last apply does it run at once.
     */
    private static void applyCarouselData(final Activity activity) {
        if (activity == null) {
            return;
        }
        long now = android.os.SystemClock.uptimeMillis();
        if (sPendingCarouselApply != null) {
            MAIN.removeCallbacks(sPendingCarouselApply);
            sPendingCarouselApply = null;
        }
        long wait = CAROUSEL_DEBOUNCE_MS - (now - sLastCarouselApplyMs);
        if (wait > 0L) {
            sPendingCarouselApply = new Runnable() {
                @Override
                public void run() {
                    sPendingCarouselApply = null;
                    applyCarouselDataNow(activity);
                }
            };
            MAIN.postDelayed(sPendingCarouselApply, CAROUSEL_DEBOUNCE_MS);
            return;
        }
        applyCarouselDataNow(activity);
    }

    private static boolean isNovidadesUiVisible(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The strip counts as shown when its scroll view exists and is VISIBLE.
        View scroll = find(activity, "novidades_strip_scroll");
        return scroll != null && scroll.getVisibility() == View.VISIBLE;
    }

    /**
     * Skips work while hidden or when data count, id signature and slot count all match the last
     * apply. Otherwise it rebuilds the whole pipeline and records the new markers.
     */
    private static void applyCarouselDataNow(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!isNovidadesUiVisible(activity)) {
            return;
        }
        int dataSig = computeDataSignature();
        int slots = getSlotCount();
        if (NovidadesGridHelper.getDataItemCount() == sItems.size()
                && slots > 0
                && dataSig == sLastAppliedDataSignature
                && slots == sLastAppliedSlotCount) {
            return;
        }

        // Cleared before the rebuild so wireStripInput attaches listeners to the new card views.
        sStripInputWired = false;

        // Sizing comes first because rebuildNovidadesGrid and the padding read the cached
        // collapsed width.
        applyScreenSizing(activity);
        rebuildNovidadesGrid(activity);
        NovidadesShowcaseHelper.onCarouselViewsRebuilt();
        configureStripFocus(activity);
        wireStripInput(activity);
        applyStripEndPadding(activity);
        updateCarouselSlotsOnly(activity);
        wireCarouselClicks(activity);

        // The markers are stored only after every step has run, so an early return above leaves
        // the next call free to rebuild.
        sLastAppliedDataSignature = dataSig;
        sLastAppliedSlotCount = getSlotCount();
        sLastCarouselApplyMs = android.os.SystemClock.uptimeMillis();

        if (sStripContentFocusEnabled) {
            focusInitialCarouselCard(activity);
        }
    }

    /** Foca o primeiro card quando o foco no strip está habilitado. */
    private static void focusInitialCarouselCard(Activity activity) {
        if (activity == null || getSlotCount() <= 0 || !sStripContentFocusEnabled) {
            return;
        }
        int firstDisplay = 0;
        // Focus returns to data index 0 after each rebuild.
        sFocusedDataIndex = firstDisplay;
        int firstPhysical = physicalSlotForDataIndex(firstDisplay);
        CardView cardA = findNovCard(activity, firstPhysical);
        if (cardA == null) {
            return;
        }
        // Neighbours are bound before requesting focus so the focused card and its peeks show
        // posters right away.
        ensureWrapEdgeSlotsBound(activity, firstDisplay);
        cardA.requestFocus();
        scrollCardIntoViewAfterLayout(activity, cardA, false);
        applyCarouselFocusVisuals(activity, firstPhysical);
    }

    /**
     * Rows are built with the collapsed width, the computed row height and the centring pad, so
     * sizing must have run first.
     */
    private static void rebuildNovidadesGrid(Activity activity) {
        int cardHeight = computeGridRowHeightPx(activity);
        int centerPad = computeCarouselCenterPadPx(activity);
        NovidadesGridHelper.rebuild(activity, sItems, sCollapsedCardWidthPx, cardHeight,
                centerPad);
    }

    /**
     * Side pad that centres one card in the viewport: (1880 − 720) / 2 = 580. It is never
     * negative.
     */
    private static int computeCarouselCenterPadPx(Activity activity) {
        int vp = getStripViewportWidthPx(activity);
        int slotW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : dimen(activity, "app_novidades_carousel_center_width");
        if (slotW <= 0) {
            slotW = (int) (activity.getResources().getDisplayMetrics().density * 360f);
        }
        return Math.max(0, (vp - slotW) / 2);
    }

    /**
     * Height comes from the row-height dimension, else 1.5× the collapsed width (720 → 1080) for a
     * 2:3 poster, else 480dp; a missing activity gives 0.
     */
    private static int computeGridRowHeightPx(Activity activity) {
        if (activity == null) {
            return 0;
        }
        int h = dimen(activity, "app_novidades_carousel_row_height");
        if (h > 0) {
            return h;
        }
        if (sCollapsedCardWidthPx > 0) {
            return (int) (sCollapsedCardWidthPx / (2f / 3f));
        }
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return (int) (m.density * 480f);
    }

    /**
     * Each listener captures its slot and reads the data index at click time, so it stays correct
     * after rebinding. Clicks only open a highlight when the host is MainActivity.
     */
    private static void wireCarouselClicks(final Activity activity) {
        for (int i = 0; i < getSlotCount(); i++) {
            CardView card = findNovCard(activity, i);
            if (card == null) {
                continue;
            }
            final int slot = i;
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(activity instanceof MainActivity)) {
                        return;
                    }
                    int displayIndex = getLogicalDisplayIndex(slot);
                    PanelHighlightsHelper.openHighlightByDisplayIndex((MainActivity) activity,
                            displayIndex);
                }
            });
        }
    }

    /**
     * Puts a slot back to collapsed geometry: collapsed width, scale 1, no lift or translation,
     * poster column filling the card, and the expand panel hidden.
     */
    public static void applySlotLayoutCollapsed(Activity activity, int slot) {
        if (activity == null || slot < 0 || slot >= getSlotCount()) {
            return;
        }
        // Width falls back from the cached collapsed width to the card-width dimension, then
        // 220dp.
        int w = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : dimen(activity, "app_novidades_card_width");
        if (w <= 0) {
            w = (int) (activity.getResources().getDisplayMetrics().density * 220f);
        }
        CardView card = findNovCard(activity, slot);
        if (card != null) {
            setWidth(card, w);
            card.setScaleX(1f);
            card.setScaleY(1f);
            card.setTranslationZ(0f);
            resetExpandTranslation(card);
        }
        String pkg = activity.getPackageName();
        View posterCol = findSlot(activity, "nov_poster_col", slot, pkg);
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            posterCol.setAlpha(1f);
            ViewGroup.LayoutParams lp = posterCol.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                posterCol.setLayoutParams(lp);
            }
        }
        View panel = findSlot(activity, "nov_expand_panel", slot, pkg);
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * A fuller reset than applySlotLayoutCollapsed: it also resets the overlay panel, shows the
     * poster, clears the preview fallback image and sets card alpha to 1 before refreshing the
     * rings.
     */
    public static void resetSlotCollapsedUi(Activity activity, int slot) {
        if (activity == null || slot < 0 || slot >= getSlotCount()) {
            return;
        }
        String pkg = activity.getPackageName();
        View posterCol = findSlot(activity, "nov_poster_col", slot, pkg);
        View panel = findSlot(activity, "nov_expand_panel", slot, pkg);
        ImageView poster = findSlotImage(activity, "nov_poster", slot, pkg);
        ImageView fallback = findSlotImage(activity, "nov_preview_fallback", slot, pkg);
        int w = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : dimen(activity, "app_novidades_card_width");
        if (w <= 0) {
            w = (int) (activity.getResources().getDisplayMetrics().density * 220f);
        }
        if (posterCol != null) {
            posterCol.setVisibility(View.VISIBLE);
            posterCol.setAlpha(1f);
        }
        resetOverlayExpandPanelLayout(activity, slot, w);
        if (poster != null) {
            poster.setVisibility(View.VISIBLE);
            poster.setAlpha(1f);
            ensureStripPosterScaleType(poster);
        }
        if (fallback != null) {
            fallback.setVisibility(View.GONE);
            fallback.setAlpha(1f);
            fallback.setImageDrawable(null);
        }
        CardView card = findNovCard(activity, slot);
        if (card != null) {
            setWidth(card, w);
            card.setScaleX(1f);
            card.setScaleY(1f);
            card.setAlpha(1f);
            card.setTranslationZ(0f);
            card.setTranslationX(0f);
            resetExpandTranslation(card);
        }
        syncCarouselFocusRings(activity, -1);
    }

    /** Procura a view filha do slot pelo nome-base. */
    public static View findSlot(Activity activity, String baseName, int slot, String pkg) {
        return NovidadesGridHelper.findChild(activity, slot, baseName);
    }

    private static ImageView findSlotImage(Activity activity, String baseName, int slot, String pkg) {
        View v = findSlot(activity, baseName, slot, pkg);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    /**
     * Attaches listeners to each card only once per card set, guarded by sStripInputWired. Only
     * ACTION_DOWN is handled. Left and right are always consumed, so the framework's own focus
     * search never runs for them. Up is consumed only when the tabs take focus, and down falls
     * through to default handling.
     */
    private static void wireStripInput(final Activity activity) {
        if (sStripInputWired) {
            return;
        }
        String pkg = activity.getPackageName();
        for (int i = 0; i < getSlotCount(); i++) {
            final CardView card = findNovCard(activity, i);
            if (card == null) {
                continue;
            }
            final int slot = i;
            NovidadesShowcaseHelper.bindCardFocus(activity, card, slot);
            wireCardFocusChain(activity, card, slot);
            card.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent ev) {
                    if (ev.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        handleCarouselHorizontalKey(activity, slot, -1);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        handleCarouselHorizontalKey(activity, slot, 1);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (handleStripVerticalKey(activity, slot, -1)) {
                            return true;
                        }
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (handleStripVerticalKey(activity, slot, 1)) {
                            return true;
                        }
                        return false;
                    }
                    // Centre, Enter, numpad Enter and gamepad A all trigger the card's click
                    // listener.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        v.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }
        sStripInputWired = true;
    }

    private static boolean handleStripHorizontalKey(Activity activity, int slot, int navDelta) {
        if (!acceptCarouselHorizontalNav(activity)) {
            return false;
        }
        NovidadesShowcaseHelper.cancelScheduledExpand(activity);
        if (tryFocusAdjacentCard(activity, slot, navDelta)) {
            noteCarouselHorizontalNav();
            return true;
        }
        noteCarouselHorizontalNav();
        moveCarouselFocus(activity, slot, navDelta);
        return true;
    }

    /**
     * If a scroll is animating, it is cut short, the queue and pending drain are dropped, and the
     * step runs at once from the current position. If no animation runs but the throttle interval
     * has not passed, the step is queued and a drain is scheduled instead.
     */
    private static void handleCarouselHorizontalKey(Activity activity, int slot, int navDelta) {
        if (activity == null || navDelta == 0) {
            return;
        }
        if (isCarouselScrollAnimating()) {
            cancelCarouselScrollAnimator();
            sQueuedNavDelta = 0;
            if (sPendingDrainNav != null) {
                MAIN.removeCallbacks(sPendingDrainNav);
                sPendingDrainNav = null;
            }
        } else if (!acceptCarouselHorizontalNav(activity)) {
            queueCarouselNav(navDelta);
            scheduleDrainQueuedCarouselNav(activity);
            return;
        }
        // Steps from the card that really has focus, falling back to the slot whose listener
        // fired.
        int focused = findFocusedCarouselSlot(activity);
        int anchor = focused >= 0 ? focused : slot;
        noteCarouselHorizontalNav();
        moveCarouselFocus(activity, anchor, navDelta);
    }

    /**
     * cancel() also fires the animator's cancel listener, which clears the queue; remap state is
     * then cleared here as well.
     */
    private static void cancelCarouselScrollAnimator() {
        if (sCarouselScrollAnimator != null) {
            sCarouselScrollAnimator.cancel();
            sCarouselScrollAnimator = null;
        }
        clearCarouselRemapState();
    }

    private static boolean isCarouselScrollAnimating() {
        return sCarouselScrollAnimator != null && sCarouselScrollAnimator.isRunning();
    }

    /**
     * A step is accepted only when no scroll is animating and the minimum interval from TvFocusKit
     * has passed since the last step.
     */
    private static boolean acceptCarouselHorizontalNav(Activity activity) {
        if (isCarouselScrollAnimating()) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        return now - sLastHorizontalNavMs >= TvFocusKit.carouselNavMinMs(activity);
    }

    private static void noteCarouselHorizontalNav() {
        sLastHorizontalNavMs = SystemClock.uptimeMillis();
    }

    /**
     * A press in the other direction replaces the queue (+3 then left gives −1). Presses in the
     * same direction add up, capped at ±6, so +6 plus right stays 6.
     */
    private static void queueCarouselNav(int navDelta) {
        if (navDelta == 0) {
            return;
        }
        if (sQueuedNavDelta != 0 && (sQueuedNavDelta > 0) != (navDelta > 0)) {
            sQueuedNavDelta = navDelta;
            return;
        }
        sQueuedNavDelta += navDelta;
        if (sQueuedNavDelta > MAX_QUEUED_NAV_STEPS) {
            sQueuedNavDelta = MAX_QUEUED_NAV_STEPS;
        } else if (sQueuedNavDelta < -MAX_QUEUED_NAV_STEPS) {
            sQueuedNavDelta = -MAX_QUEUED_NAV_STEPS;
        }
    }

    /**
     * Waits out whatever is left of the minimum interval, never less than 0. With a 200 ms
     * interval and a step 120 ms ago, the drain runs in 80 ms.
     */
    private static void scheduleDrainQueuedCarouselNav(final Activity activity) {
        if (activity == null || sQueuedNavDelta == 0) {
            return;
        }
        if (sPendingDrainNav != null) {
            MAIN.removeCallbacks(sPendingDrainNav);
        }
        long now = SystemClock.uptimeMillis();
        long wait = TvFocusKit.carouselNavMinMs(activity) - (now - sLastHorizontalNavMs);
        if (wait < 0L) {
            wait = 0L;
        }
        sPendingDrainNav = new Runnable() {
            @Override
            public void run() {
                sPendingDrainNav = null;
                drainQueuedCarouselNav(activity);
            }
        };
        MAIN.postDelayed(sPendingDrainNav, wait);
    }

    /**
     * Linear search for the slot whose card currently holds focus; -1 if none does.
     */
    private static int findFocusedCarouselSlot(Activity activity) {
        if (activity == null) {
            return -1;
        }
        for (int i = 0; i < getSlotCount(); i++) {
            CardView card = findNovCard(activity, i);
            if (card != null && card.hasFocus()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes one step per call and reschedules itself while steps remain. If the throttle still
     * blocks it reschedules without consuming, and if no card has focus the rest of the queue is
     * dropped.
     */
    private static void drainQueuedCarouselNav(final Activity activity) {
        if (activity == null || sQueuedNavDelta == 0 || isCarouselScrollAnimating()) {
            return;
        }
        if (!acceptCarouselHorizontalNav(activity)) {
            scheduleDrainQueuedCarouselNav(activity);
            return;
        }
        int step = sQueuedNavDelta > 0 ? 1 : -1;
        sQueuedNavDelta -= step;
        int focused = findFocusedCarouselSlot(activity);
        if (focused < 0) {
            sQueuedNavDelta = 0;
            return;
        }
        noteCarouselHorizontalNav();
        moveCarouselFocus(activity, focused, step);
        if (sQueuedNavDelta != 0) {
            scheduleDrainQueuedCarouselNav(activity);
        }
    }

    /**
     * Posts the drain on the decor view so it runs after the focus changes now in progress.
     * Without an activity it can only clear the remap state.
     */
    private static void onCarouselScrollSettled(final Activity activity) {
        if (activity == null) {
            clearCarouselRemapState();
            return;
        }
        activity.getWindow()
                .getDecorView()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                drainQueuedCarouselNav(activity);
                            }
                        });
    }

    /**
     * Down is never handled here. Up cancels any scheduled expand and moves to the highlights tab
     * when it is focusable.
     */
    private static boolean handleStripVerticalKey(Activity activity, int slot, int direction) {
        if (activity == null || slot < 0 || direction == 0) {
            return false;
        }
        if (direction > 0) {
            return false;
        }
        NovidadesShowcaseHelper.cancelScheduledExpand(activity);
        View tabs = findByName(activity, "tab_highlights");
        if (tabs != null && tabs.isFocusable()) {
            tabs.requestFocus();
            return true;
        }
        return false;
    }

    private static int findVerticalNeighborSlot(Activity activity, int fromSlot, int direction) {
        if (activity == null || fromSlot < 0 || direction == 0) {
            return -1;
        }
        if (direction < 0) {
            return -2;
        }
        return -1;
    }

    private static boolean tryFocusAdjacentCard(Activity activity, int slot, int delta) {
        int total = getSlotCount();
        if (activity == null || total <= 0 || slot < 0 || slot >= total) {
            return false;
        }
        int fromPhysical = NovidadesGridHelper.remapToMiddleCycle(slot);
        if (!NovidadesGridHelper.isInMiddleCycle(fromPhysical)) {
            int display = NovidadesGridHelper.getDataIndexForPhysicalSlot(slot);
            fromPhysical = NovidadesGridHelper.realPhysicalSlotForDataIndex(display);
        }
        if (fromPhysical < 0) {
            return false;
        }
        int toSlot = fromPhysical + delta;
        if (toSlot < 0 || toSlot >= total) {
            return false;
        }
        if (NovidadesGridHelper.isInMiddleCycle(toSlot)) {
            CardView target = findNovCard(activity, toSlot);
            if (target == null || target.getVisibility() != View.VISIBLE) {
                return false;
            }
            NovidadesShowcaseHelper.prepareAdjacentFocus(activity, fromPhysical, toSlot);
            ensureSlotsBoundOnFocus(activity, toSlot);
            sProgrammaticCarouselNav = true;
            target.requestFocus();
            scrollCardIntoViewAfterLayout(activity, target, false);
            applyCarouselFocusVisuals(activity, toSlot);
            sProgrammaticCarouselNav = false;
            onCarouselScrollSettled(activity);
            return true;
        }
        return false;
    }

    private static boolean acceptWindowShift(Activity activity) {
        long now = SystemClock.uptimeMillis();
        if (now - sLastWindowShiftMs < TvFocusKit.carouselNavMinMs(activity)) {
            return false;
        }
        sLastWindowShiftMs = now;
        return true;
    }

    /**
     * Normalises the start slot to its copy in the grid helper's middle cycle, maps it to a data
     * index, steps by delta through wrapDataIndex over the item count, and maps back to a real
     * physical slot. A target equal to the start, or a negative one, stops the move.
     */
    public static void moveCarouselFocus(Activity activity, int fromSlot, int delta) {
        int total = sItems.size();
        if (activity == null || total <= 0 || delta == 0) {
            return;
        }
        // Pending expands and running animators are cancelled first so they do not finish on the
        // card that is losing focus.
        NovidadesShowcaseHelper.cancelScheduledExpand(activity);
        NovidadesShowcaseHelper.cancelActiveAnimatorsPublic(activity);
        int fromPhysical = NovidadesGridHelper.remapToMiddleCycle(fromSlot);
        // If remapping does not land in the middle cycle, the slot is resolved through its data
        // index instead.
        if (!NovidadesGridHelper.isInMiddleCycle(fromPhysical)) {
            int display = NovidadesGridHelper.getDataIndexForPhysicalSlot(fromPhysical);
            fromPhysical = NovidadesGridHelper.realPhysicalSlotForDataIndex(display);
        }
        if (fromPhysical < 0) {
            return;
        }
        int fromDisplay = NovidadesGridHelper.getDataIndexForPhysicalSlot(fromPhysical);
        int toDisplay = NovidadesGridHelper.wrapDataIndex(fromDisplay, delta, total);
        int toSlot = NovidadesGridHelper.realPhysicalSlotForDataIndex(toDisplay);
        if (toSlot < 0 || toSlot == fromPhysical) {
            return;
        }
        // The focused index is recorded before the target is validated, so it follows the logical
        // selection even if the card is missing.
        sFocusedDataIndex = toDisplay;
        NovidadesShowcaseHelper.prepareAdjacentFocus(activity, fromPhysical, toSlot);
        CardView target = findNovCard(activity, toSlot);
        if (target == null || target.getVisibility() != View.VISIBLE) {
            clearCarouselRemapState();
            return;
        }
        ensureSlotsBoundOnFocus(activity, toSlot);
        // The programmatic flag wraps requestFocus and centring so focus listeners elsewhere
        // defer. Any leftover remap is cleared so an older scroll's remap cannot fire for this
        // move.
        sProgrammaticCarouselNav = true;
        sPendingRemapMiddleSlot = -1;
        sPendingRemapEdgeSlot = -1;
        target.requestFocus();
        centerCarouselOnCard(activity, target, toSlot, false);
        sProgrammaticCarouselNav = false;
        // The settle is posted, so queued steps drain only after this step's focus work is done.
        onCarouselScrollSettled(activity);
        applyCarouselFocusVisuals(activity, toSlot);
    }

    /**
     * Resets both remap slots and the programmatic flag; called on every path that abandons or
     * completes a move.
     */
    static void clearCarouselRemapState() {
        sPendingRemapMiddleSlot = -1;
        sPendingRemapEdgeSlot = -1;
        sProgrammaticCarouselNav = false;
    }

    private static void scrollCarouselToCloneThenRemap(Activity activity, View diskCard,
            int cloneSlot, int middleSlot) {
        View scroll = findNovidadesScrollView(activity);
        if (activity == null || !(scroll instanceof HorizontalScrollView) || diskCard == null) {
            clearCarouselRemapState();
            return;
        }
        final HorizontalScrollView hsv = (HorizontalScrollView) scroll;
        sPendingRemapMiddleSlot = middleSlot;
        sPendingRemapEdgeSlot = cloneSlot;
        scroll.post(
                new Runnable() {
                    @Override
                    public void run() {
                        scroll.post(new NovidadesStripHelper$CloneCardScrollRunnable(
                                new NovidadesStripHelper$CloneCardScroll(scroll, diskCard, hsv)));
                    }
                });
    }

    /**
     * Centres the card, using the expanded width only when this slot is the expanded one. If
     * either view has no width yet, the work is posted until after layout.
     */
    private static void centerCarouselOnCard(Activity activity, View card, int focusedSlot,
            boolean animate) {
        if (activity == null || card == null) {
            clearCarouselRemapState();
            return;
        }
        final View scroll = findNovidadesScrollView(activity);
        if (!(scroll instanceof HorizontalScrollView)) {
            clearCarouselRemapState();
            return;
        }
        final Runnable apply =
                new Runnable() {
                    @Override
                    public void run() {
                        int expandedW =
                                NovidadesShowcaseHelper.getExpandedCardSlot() == focusedSlot
                                        ? getExpandedCardWidthForSlot(activity, focusedSlot)
                                        : -1;
                        scrollCardIntoViewAfterLayout(activity, card, animate, expandedW, -1);
                    }
                };
        if (scroll.getWidth() <= 0 || card.getWidth() <= 0) {
            scroll.post(apply);
        } else {
            apply.run();
        }
    }

    /**
     * Runs when a scroll reaches the edge slot. It shifts scrollX by the distance between the edge
     * card and the middle card so the view looks unchanged, e.g. scroll 4500, edge left 5000,
     * middle left 2000 gives 1500. It then focuses the middle card, rebinds, clears remap state
     * and settles.
     */
    private static void remapCarouselToMiddleCycle(Activity activity, int middleSlot, int cloneSlot) {
        if (activity == null || middleSlot < 0 || middleSlot >= getSlotCount()) {
            clearCarouselRemapState();
            return;
        }
        final CardView middleCard = findNovCard(activity, middleSlot);
        final CardView disk = cloneSlot >= 0 ? findNovCard(activity, cloneSlot) : null;
        final View scroll = findNovidadesScrollView(activity);
        if (middleCard == null || !(scroll instanceof HorizontalScrollView)) {
            clearCarouselRemapState();
            return;
        }
        final HorizontalScrollView hsv = (HorizontalScrollView) scroll;
        hsv.post(
                new Runnable() {
                    @Override
                    public void run() {
                        int scrollX;
                        if (disk != null) {
                            int diskLeft = cardLeftInScrollContent(scroll, disk);
                            int midLeft = cardLeftInScrollContent(scroll, middleCard);
                            scrollX = hsv.getScrollX() - (diskLeft - midLeft);
                        } else {
                            // Without an edge card, the middle card is simply centred.
                            scrollX = computeScrollXToCenterCard(scroll, middleCard, -1);
                        }
                        scrollX = clampCarouselScrollX(scroll, scrollX);
                        hsv.scrollTo(scrollX, 0);
                        // Set before requestFocus so the focus listener treats the change as
                        // programmatic; clearCarouselRemapState resets it afterwards.
                        sProgrammaticCarouselNav = true;
                        if (!middleCard.hasFocus()) {
                            middleCard.requestFocus();
                        }
                        applyCarouselFocusVisuals(activity, middleSlot);
                        ensureSlotsBoundOnFocus(activity, middleSlot);
                        clearCarouselRemapState();
                        onCarouselScrollSettled(activity);
                    }
                });
    }

    /**
     * Distance between neighbouring card origins: the card width (measured, layout or cached
     * collapsed) plus its horizontal margins.
     */
    static int carouselSlotStepPx(View card) {
        if (card == null) {
            return 0;
        }
        int w = card.getWidth();
        if (w <= 0 && card.getLayoutParams() != null) {
            w = card.getLayoutParams().width;
        }
        if (w <= 0) {
            w = sCollapsedCardWidthPx;
        }
        int margins = 0;
        if (card.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) card.getLayoutParams();
            margins = mlp.leftMargin + mlp.rightMargin;
        }
        return w + margins;
    }

    /**
     * Adds up getLeft() from the card up to, but not including, the scroll view, plus the card's
     * translationX, giving its left edge inside the scroll content.
     */
    private static int cardLeftInScrollContent(View scroll, View card) {
        if (scroll == null || card == null) {
            return 0;
        }
        int x = 0;
        View v = card;
        while (v != null && v != scroll) {
            x += v.getLeft();
            if (!(v.getParent() instanceof View)) {
                break;
            }
            v = (View) v.getParent();
        }
        x += (int) card.getTranslationX();
        return x;
    }

    /**
     * Limits scrollX to the range from 0 to the row width minus the padded viewport. A 6000 px row
     * in a 1920 px viewport with no padding allows at most 4080. Without a usable viewport it only
     * floors at 0.
     */
    private static int clampCarouselScrollX(View scroll, int scrollX) {
        if (scroll == null) {
            return Math.max(0, scrollX);
        }
        int pad = scroll.getPaddingStart();
        int padEnd = scroll.getPaddingEnd();
        int viewportW = scroll.getWidth() - pad - padEnd;
        if (viewportW <= 0) {
            return Math.max(0, scrollX);
        }
        int contentW = 0;
        if (scroll instanceof ViewGroup && ((ViewGroup) scroll).getChildCount() > 0) {
            View row = ((ViewGroup) scroll).getChildAt(0);
            if (row != null) {
                contentW = row.getWidth();
            }
        }
        int maxScroll = Math.max(0, contentW - viewportW);
        if (scrollX < 0) {
            return 0;
        }
        if (scrollX > maxScroll) {
            return maxScroll;
        }
        return scrollX;
    }

    /**
     * Despite the parameter name, the value is treated as a physical slot. Cards from slot−4 to
     * slot+4 are reset to collapsed width (except the expanded one) and scaled by distance; cards
     * outside that window keep their scale.
     */
    public static void applyCarouselFocusVisuals(Activity activity, int focusDataIndex) {
        if (activity == null || focusDataIndex < 0) {
            return;
        }
        int total = getSlotCount();
        int expanded = NovidadesShowcaseHelper.getExpandedCardSlot();
        int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : dimen(activity, "app_novidades_card_width");
        final int window = 2;
        // The window is asymmetric in code (−4 to +4 inclusive, with 'to' exclusive at +5),
        // clamped to the slot range.
        int from = Math.max(0, focusDataIndex - window - 2);
        int to = Math.min(total, focusDataIndex + window + 3);
        for (int i = from; i < to; i++) {
            CardView card = findNovCard(activity, i);
            if (card == null || card.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (i != expanded && collapsedW > 0) {
                setWidth(card, collapsedW);
                card.setTranslationX(0f);
            }
            int dist = Math.abs(i - focusDataIndex);
            float targetScale;
            if (dist == 0) {
                targetScale = CAROUSEL_FOCUS_SCALE;
            } else if (dist == 1) {
                targetScale = CAROUSEL_NEIGHBOR_SCALE;
            } else if (dist <= 2) {
                targetScale = CAROUSEL_OUTER_SCALE;
            } else {
                targetScale = 0.799f;
            }
            card.animate().cancel();
            card.setAlpha(1f);
            boolean instantVisuals = useInstantCarouselVisuals();
            // The focused card always snaps to its scale; the others animate unless rapid
            // navigation calls for instant visuals.
            if (dist == 0 || instantVisuals) {
                card.setScaleX(targetScale);
                card.setScaleY(targetScale);
            } else {
                card.animate()
                        .scaleX(targetScale)
                        .scaleY(targetScale)
                        .setDuration(TvFocusKit.carouselFocusScaleMs(activity))
                        .setInterpolator(CAROUSEL_MOTION_INTERPOLATOR)
                        .start();
            }
        }
        syncCarouselFocusRings(activity, focusDataIndex);
    }

    /** Anel de foco no card focado ou no painel da expansão. */
    public static void syncCarouselFocusRings(Activity activity, int focusSlot) {
        if (activity == null) {
            return;
        }
        ensureFocusRingDrawables(activity);
        if (focusSlot < 0) {
            for (int i = 0; i < getSlotCount(); i++) {
                CardView c = findNovCard(activity, i);
                if (c != null && c.hasFocus()) {
                    focusSlot = i;
                    break;
                }
            }
        }
        String pkg = activity.getPackageName();
        int collapsedW = sCollapsedCardWidthPx > 0 ? sCollapsedCardWidthPx
                : dimen(activity, "app_novidades_card_width");
        if (collapsedW <= 0) {
            collapsedW = (int) (activity.getResources().getDisplayMetrics().density * 220f);
        }
        int total = getSlotCount();
        final int fromRing = focusSlot >= 0 ? Math.max(0, focusSlot - 2 - 2) : 0;
        final int toRing =
                focusSlot >= 0 ? Math.min(total, focusSlot + 2 + 3) : total;
        for (int i = fromRing; i < toRing; i++) {
            CardView card = findNovCard(activity, i);
            View panel = findSlot(activity, "nov_expand_panel", i, pkg);
            if (card == null) {
                continue;
            }
            // A slot counts as focused only if it is the target and its card really holds focus,
            // so a stale index draws no ring.
            boolean isFocused = i == focusSlot && card.hasFocus();
            boolean overlayExpanded = isFocused && isExpandedOverlayPanel(panel, collapsedW);
            int dist = focusSlot >= 0 ? Math.abs(i - focusSlot) : Integer.MAX_VALUE;
            applySlotFocusRing(card, panel, isFocused, overlayExpanded, dist <= 2);
        }
    }

    /**
     * Both drawables are created once and reused; the selector is looked up by resource name and
     * skipped if it does not exist.
     */
    private static void ensureFocusRingDrawables(Activity activity) {
        if (activity == null) {
            return;
        }
        if (sCardSelectorState == null) {
            int selId =
                    activity.getResources()
                            .getIdentifier("bg_item_selector", "drawable", activity.getPackageName());
            if (selId != 0) {
                Drawable d = activity.getResources().getDrawable(selId);
                if (d != null) {
                    sCardSelectorState = d.getConstantState();
                }
            }
        }
        if (sExpandedFocusRing == null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int radius = dimen(activity, "app_grid_card_corner_radius");
            if (radius <= 0) {
                radius = (int) (dm.density * 10f);
            }
            // The ring stroke is 4dp and the corner radius follows the card radius, falling back
            // to 10dp.
            int strokeW = (int) (dm.density * 4f);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.RECTANGLE);
            ring.setCornerRadius(radius);
            ring.setColor(Color.TRANSPARENT);
            ring.setStroke(strokeW, 0xFFFFD54F);
            sExpandedFocusRing = ring;
        }
    }

    /**
     * An overlay is open only when the panel is visible and wider than the collapsed card by more
     * than 2 px, which allows for rounding.
     */
    private static boolean isExpandedOverlayPanel(View panel, int collapsedW) {
        if (panel == null || panel.getVisibility() != View.VISIBLE) {
            return false;
        }
        int w = panel.getWidth();
        if (w <= 0 && panel.getLayoutParams() != null) {
            w = panel.getLayoutParams().width;
        }
        return w > collapsedW + 2;
    }

    /**
     * Three cases: an expanded overlay moves the ring to the panel; a focused card gets the ring
     * itself; any other card gets a fresh mutated selector, marked selected when within two slots
     * of focus. Panel foregrounds need API 23.
     */
    private static void applySlotFocusRing(CardView card, View panel, boolean isFocused,
            boolean overlayExpanded, boolean inFocusWindow) {
        if (card == null) {
            return;
        }
        card.setAlpha(1f);
        if (overlayExpanded && panel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            card.setSelected(false);
            card.setForeground(null);
            panel.setForeground(sExpandedFocusRing);
            panel.setClipToOutline(false);
        } else if (isFocused) {
            card.setSelected(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                card.setForeground(sExpandedFocusRing);
            }
            if (panel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                panel.setForeground(null);
            }
        } else {
            if (sCardSelectorState != null) {
                card.setSelected(inFocusWindow);
                // Mutating a new drawable for each card keeps selected states from leaking between
                // cards.
                Drawable sel = sCardSelectorState.newDrawable().mutate();
                card.setForeground(sel);
            }
            if (panel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                panel.setForeground(null);
            }
        }
    }

    /**
     * The scroll view is made non-focusable so D-pad focus lands on cards, not the container. Down
     * from the tabs leads to the first card only while strip focus is enabled.
     */
    private static void configureStripFocus(Activity activity) {
        View scroll = findNovidadesScrollView(activity);
        if (scroll != null) {
            scroll.setFocusable(false);
            scroll.setFocusableInTouchMode(false);
        }
        applyStripCardsFocusable(activity, sStripContentFocusEnabled);
        View tabs = findByName(activity, "tab_highlights");
        if (tabs != null) {
            if (sStripContentFocusEnabled) {
                CardView firstCard = findFirstStripCard(activity);
                if (firstCard != null) {
                    tabs.setNextFocusDownId(firstCard.getId());
                }
            } else {
                tabs.setNextFocusDownId(View.NO_ID);
            }
        }
    }

    public static void disableStripContentFocus(Activity activity) {
        sStripContentFocusEnabled = false;
        if (activity == null) {
            return;
        }
        applyStripCardsFocusable(activity, false);
        View tabs = findByName(activity, "tab_highlights");
        if (tabs != null) {
            tabs.setNextFocusDownId(View.NO_ID);
        }
        View currentFocus = activity.getCurrentFocus();
        // Focus is pulled back to the tabs only if it currently sits inside the strip.
        if (currentFocus != null && isDescendantOfNovidadesStrip(currentFocus) && tabs != null) {
            tabs.requestFocus();
        }
    }

    /**
     * Sets the flag before configuring so the focus links and wiring read it as enabled. An
     * unbound, visible strip is applied immediately, bypassing the debounce. Returns whether the
     * first card actually took focus.
     */
    public static boolean enableStripContentFocus(Activity activity) {
        if (activity == null) {
            return false;
        }
        sStripContentFocusEnabled = true;
        configureStripFocus(activity);
        if (!sStripInputWired) {
            wireStripInput(activity);
        } else {
            applyStripCardsFocusable(activity, true);
        }
        wireNovidadesTabFocus(activity);
        if (!isGridBound() && getCarouselItemCount() > 0 && isNovidadesUiVisible(activity)) {
            applyCarouselDataNow(activity);
        }
        return focusInitialCarouselCardForUserEntry(activity);
    }

    /** Primeiro card ao entrar na aba. */
    private static boolean focusInitialCarouselCardForUserEntry(Activity activity) {
        if (activity == null || getSlotCount() <= 0) {
            return false;
        }
        int firstDisplay = 0;
        sFocusedDataIndex = firstDisplay;
        int firstPhysical = physicalSlotForDataIndex(firstDisplay);
        CardView cardA = findNovCard(activity, firstPhysical);
        if (cardA == null) {
            return false;
        }
        ensureWrapEdgeSlotsBound(activity, firstDisplay);
        cardA.requestFocus();
        scrollCardIntoViewAfterLayout(activity, cardA, false);
        applyCarouselFocusVisuals(activity, firstPhysical);
        return cardA.hasFocus();
    }

    /**
     * Each card blocks its descendants, and every named child view is made non-focusable, so D-pad
     * focus can only rest on the card itself.
     */
    private static void applyStripCardsFocusable(Activity activity, boolean focusable) {
        if (activity == null) {
            return;
        }
        String pkg = activity.getPackageName();
        for (int i = 0; i < getSlotCount(); i++) {
            CardView card = findNovCard(activity, i);
            if (card != null) {
                card.setFocusable(focusable);
                card.setFocusableInTouchMode(false);
                card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            blockFocusInSlot(activity, "nov_expand_panel", i, pkg);
            blockFocusInSlot(activity, "nov_poster_col", i, pkg);
            blockFocusInSlot(activity, "nov_poster", i, pkg);
            blockFocusInSlot(activity, "nov_video_box", i, pkg);
            blockFocusInSlot(activity, "nov_preview_player", i, pkg);
            blockFocusInSlot(activity, "nov_preview_fallback", i, pkg);
            blockFocusInSlot(activity, "nov_exp_title", i, pkg);
            blockFocusInSlot(activity, "nov_exp_meta", i, pkg);
            blockFocusInSlot(activity, "nov_exp_synopsis", i, pkg);
            blockFocusInSlot(activity, "nov_exp_overlay", i, pkg);
            blockFocusInSlot(activity, "nov_exp_logo", i, pkg);
            blockFocusInSlot(activity, "nov_tv_title", i, pkg);
            blockFocusInSlot(activity, "nov_highlight_badge", i, pkg);
        }
    }

    /**
     * Walks up the parents, comparing each id's resource entry name with the strip scroll. Ids
     * with no resource entry throw, which is caught and skipped.
     */
    private static boolean isDescendantOfNovidadesStrip(View v) {
        if (v == null) {
            return false;
        }
        ViewParent p = v.getParent();
        while (p instanceof View) {
            if (p instanceof ViewGroup && ((View) p).getId() != View.NO_ID) {
                try {
                    String entry = v.getContext().getResources()
                            .getResourceEntryName(((View) p).getId());
                    if ("novidades_strip_scroll".equals(entry)) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
            p = p.getParent();
        }
        return false;
    }

    /**
     * Clips the poster to a rounded rectangle whose size is read when the outline is built. The
     * invalidate is posted so the outline updates after the poster is laid out.
     */
    private static void applyPosterCornerClip(Activity activity, final ImageView poster) {
        if (activity == null || poster == null) {
            return;
        }
        int radius = dimen(activity, "app_grid_card_corner_radius");
        if (radius <= 0) {
            radius = (int) (activity.getResources().getDisplayMetrics().density * 10f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int r = radius;
            poster.setClipToOutline(true);
            poster.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
                }
            });
            poster.post(new Runnable() {
                @Override
                public void run() {
                    poster.invalidateOutline();
                }
            });
        }
    }

    /**
     * Links left and right to neighbouring slots; at the ends the card links to itself, so slot 0
     * left and the last slot right go nowhere. Up leads to the highlights tab.
     */
    private static void wireCardFocusChain(Activity activity, View card, int slot) {
        if (activity == null || card == null) {
            return;
        }
        int last = getSlotCount() - 1;
        if (last < 0) {
            return;
        }
        int leftSlot = slot > 0 ? slot - 1 : slot;
        int rightSlot = slot < last ? slot + 1 : slot;
        CardView left = findNovCard(activity, leftSlot);
        CardView right = findNovCard(activity, rightSlot);
        if (left != null) {
            card.setNextFocusLeftId(left.getId());
        }
        if (right != null) {
            card.setNextFocusRightId(right.getId());
        }
        View tabs = findByName(activity, "tab_highlights");
        if (tabs != null) {
            card.setNextFocusUpId(tabs.getId());
        }
    }

    /**
     * Relinks the tab's down target and every card's focus chain; does nothing while strip focus
     * is disabled.
     */
    public static void wireNovidadesTabFocus(Activity activity) {
        if (activity == null || !sStripContentFocusEnabled) {
            return;
        }
        View tabs = findByName(activity, "tab_highlights");
        CardView firstCard = findFirstStripCard(activity);
        if (tabs != null && firstCard != null) {
            tabs.setNextFocusDownId(firstCard.getId());
        }
        for (int i = 0; i < getSlotCount(); i++) {
            CardView card = findNovCard(activity, i);
            if (card != null) {
                wireCardFocusChain(activity, card, i);
            }
        }
    }

    private static View findByName(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    public static CardView findFirstStripCard(Activity activity) {
        if (activity == null || getSlotCount() <= 0) {
            return null;
        }
        // The first card is the grid's initial focus slot, not necessarily physical slot 0.
        return findNovCard(activity, NovidadesGridHelper.getInitialFocusPhysicalSlot());
    }

    public static CardView findNovCard(Activity activity, int slot) {
        if (activity == null || slot < 0) {
            return null;
        }
        return NovidadesGridHelper.cardAt(slot);
    }

    private static void blockFocusInSlot(Activity activity, String baseName, int slot, String pkg) {
        View v = findSlot(activity, baseName, slot, pkg);
        if (v != null) {
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }
    }

    public static void scrollCardIntoView(Activity activity, View card) {
        scrollCardIntoView(activity, card, -1, -1);
    }

    /** Rola até o card com animação, após layout/medidas. */
    public static void scrollCardIntoView(Activity activity, View card, int expandedWidthPx,
            int expandedHeightPx) {
        scrollCardIntoViewAfterLayout(activity, card, true, expandedWidthPx, expandedHeightPx);
    }

    public static void scrollCardIntoViewAfterLayout(Activity activity, View card,
            boolean animate) {
        scrollCardIntoViewAfterLayout(activity, card, animate, -1, -1);
    }

    /**
     * A non-animated scroll with both views measured jumps at once. Otherwise the work is posted,
     * and the animated or unmeasured case then posts the centring runnable after layout. Width -1
     * means the card's own width is used.
     */
    private static void scrollCardIntoViewAfterLayout(final Activity activity, final View card,
            final boolean animate, final int expandedWidthPx, final int expandedHeightPx) {
        final View scroll = findNovidadesScrollView(activity);
        if (scroll == null || card == null || activity == null) {
            return;
        }
        final Runnable apply =
                new Runnable() {
                    @Override
                    public void run() {
                        if (!animate && scroll.getWidth() > 0 && card.getWidth() > 0) {
                            applyHorizontalScrollToCard(scroll, card, expandedWidthPx,
                                    expandedHeightPx, false);
                            return;
                        }
                        scroll.post(new NovidadesStripHelper$CardCentringRunnable(new NovidadesStripHelper$CardCentring(
                                scroll, card, expandedWidthPx, expandedHeightPx, animate)));
                    }
                };
        if (animate || scroll.getWidth() <= 0 || card.getWidth() <= 0) {
            scroll.post(apply);
            return;
        }
        apply.run();
    }

    /**
     * Horizontal strips centre the card, either animating or jumping after stopping any running
     * animator. A vertical ScrollView is scrolled just enough to reveal the card.
     */
    static void applyHorizontalScrollToCard(View scroll, View card, int expandedWidthPx,
            int expandedHeightPx, boolean animate) {
        int targetX = computeScrollXToCenterCard(scroll, card, expandedWidthPx);
        if (scroll instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) scroll;
            if (animate) {
                smoothScrollHorizontalTo(hsv, targetX);
            } else {
                // Cancelling fires the animator's cancel listener, which also drops queued steps
                // and remap state before the jump.
                if (sCarouselScrollAnimator != null) {
                    sCarouselScrollAnimator.cancel();
                    sCarouselScrollAnimator = null;
                }
                hsv.scrollTo(targetX, 0);
            }
        } else if (scroll instanceof ScrollView) {
            ScrollView sv = (ScrollView) scroll;
            int targetY =
                    computeScrollYToRevealCard(sv, card, expandedWidthPx, expandedHeightPx);
            if (animate) {
                sv.smoothScrollTo(0, targetY);
            } else {
                sv.scrollTo(0, targetY);
            }
        }
    }

    /**
     * The remap slots are read before anything else. If the scroll is already at the target, the
     * end-of-scroll work (remap or settle) runs at once instead of starting an animation.
     */
    static void smoothScrollHorizontalTo(HorizontalScrollView hsv, int targetX) {
        if (hsv == null) {
            return;
        }
        if (sCarouselScrollAnimator != null) {
            sCarouselScrollAnimator.cancel();
            sCarouselScrollAnimator = null;
        }
        int startX = hsv.getScrollX();
        int remapMiddle = sPendingRemapMiddleSlot;
        int remapClone = sPendingRemapEdgeSlot;
        if (startX == targetX) {
            // When the view's context is not the Activity itself, act is null and settling can
            // only clear the remap state.
            Activity act = hsv.getContext() instanceof Activity
                    ? (Activity) hsv.getContext()
                    : null;
            if (remapMiddle >= 0) {
                remapCarouselToMiddleCycle(act, remapMiddle, remapClone);
            } else {
                clearCarouselRemapState();
                onCarouselScrollSettled(act);
            }
            return;
        }
        Activity act = hsv.getContext() instanceof Activity ? (Activity) hsv.getContext() : null;
        startCarouselScrollAnimator(hsv, act, startX, targetX, remapMiddle, remapClone);
    }

    /**
     * Scrolls by a relative amount clamped to the valid range, recording the remap slots that the
     * end of the scroll will act on. A zero delta only clears remap state.
     */
    static void smoothScrollHorizontalBy(HorizontalScrollView hsv, int deltaPx,
            int remapMiddle, int remapClone) {
        if (hsv == null || deltaPx == 0) {
            clearCarouselRemapState();
            return;
        }
        if (sCarouselScrollAnimator != null) {
            sCarouselScrollAnimator.cancel();
            sCarouselScrollAnimator = null;
        }
        int startX = hsv.getScrollX();
        int targetX = clampCarouselScrollX(hsv, startX + deltaPx);
        Activity act =
                hsv.getContext() instanceof Activity ? (Activity) hsv.getContext() : null;
        sPendingRemapMiddleSlot = remapMiddle;
        sPendingRemapEdgeSlot = remapClone;
        if (startX == targetX) {
            if (remapMiddle >= 0) {
                remapCarouselToMiddleCycle(act, remapMiddle, remapClone);
            } else {
                clearCarouselRemapState();
                onCarouselScrollSettled(act);
            }
            return;
        }
        startCarouselScrollAnimator(hsv, act, startX, targetX, remapMiddle, remapClone);
    }

    /**
     * Drives scrollX through the shared easing for the duration from TvFocusKit. On end it either
     * remaps to the middle slot or settles; on cancel it drops queued steps and remap state
     * without settling.
     */
    private static void startCarouselScrollAnimator(final HorizontalScrollView hsv,
            final Activity act, int startX, int targetX, final int remapMiddle,
            final int remapClone) {
        if (hsv == null) {
            return;
        }
        sCarouselScrollAnimator = android.animation.ValueAnimator.ofInt(startX, targetX);
        sCarouselScrollAnimator.setDuration(TvFocusKit.carouselScrollMs(act));
        sCarouselScrollAnimator.setInterpolator(CAROUSEL_MOTION_INTERPOLATOR);
        sCarouselScrollAnimator.addUpdateListener(
                new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                        hsv.scrollTo((Integer) animation.getAnimatedValue(), 0);
                    }
                });
        sCarouselScrollAnimator.addListener(
                new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        sCarouselScrollAnimator = null;
                        if (remapMiddle >= 0) {
                            remapCarouselToMiddleCycle(act, remapMiddle, remapClone);
                        } else {
                            clearCarouselRemapState();
                            onCarouselScrollSettled(act);
                        }
                    }

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {
                        sCarouselScrollAnimator = null;
                        sQueuedNavDelta = 0;
                        clearCarouselRemapState();
                    }
                });
        sCarouselScrollAnimator.start();
    }

    /**
     * Card centre = summed left + translation + half of the larger of the expanded and current
     * widths. The target puts that centre mid-viewport: left 2000, width 720, viewport 1880, pad
     * 20 gives 2360 − 940 − 20 = 1400 before clamping.
     */
    static int computeScrollXToCenterCard(View scroll, View card, int expandedCardWidthPx) {
        if (scroll == null || card == null) {
            return 0;
        }
        int cardW = card.getWidth();
        if (cardW <= 0 && card.getLayoutParams() != null) {
            cardW = card.getLayoutParams().width;
        }
        int effectiveW = expandedCardWidthPx > cardW ? expandedCardWidthPx : cardW;
        if (effectiveW <= 0 && sCollapsedCardWidthPx > 0) {
            effectiveW = sCollapsedCardWidthPx;
        }
        int cardLeft = 0;
        View v = card;
        while (v != null && v != scroll) {
            cardLeft += v.getLeft();
            if (!(v.getParent() instanceof View)) {
                break;
            }
            v = (View) v.getParent();
        }
        cardLeft += (int) card.getTranslationX();
        int cardCenter = cardLeft + Math.max(1, effectiveW) / 2;
        int pad = scroll.getPaddingStart();
        int padEnd = scroll.getPaddingEnd();
        int viewportW = scroll.getWidth() - pad - padEnd;
        // Without a usable viewport the current position is kept.
        if (viewportW <= 0) {
            return scroll.getScrollX();
        }
        int target = cardCenter - viewportW / 2 - pad;
        return clampCarouselScrollX(scroll, target);
    }

    /**
     * Scrolls as little as possible to show the card with a 16dp margin. A card above the view
     * aligns its top; one below aligns its (possibly expanded) bottom; a card already in view
     * keeps the current scroll.
     */
    static int computeScrollYToRevealCard(ScrollView scroll, View card,
            int expandedWidthPx, int expandedHeightPx) {
        if (scroll == null || card == null) {
            return 0;
        }
        int cardTop = 0;
        View v = card;
        while (v != null && v != scroll) {
            cardTop += v.getTop();
            if (!(v.getParent() instanceof View)) {
                break;
            }
            v = (View) v.getParent();
        }
        cardTop += (int) card.getTranslationY();
        int cardH = card.getHeight();
        if (cardH <= 0 && card.getLayoutParams() != null) {
            cardH = card.getLayoutParams().height;
        }
        int effectiveH = expandedHeightPx > cardH ? expandedHeightPx : cardH;
        int cardBottom = cardTop + effectiveH;
        DisplayMetrics dm = scroll.getResources().getDisplayMetrics();
        int margin = (int) (dm.density * 16f);
        int pad = scroll.getPaddingTop();
        int padBottom = scroll.getPaddingBottom();
        int viewportH = scroll.getHeight() - pad - padBottom;
        if (viewportH <= 0) {
            return scroll.getScrollY();
        }
        int currentScroll = scroll.getScrollY();
        int visibleTop = currentScroll + pad;
        int visibleBottom = visibleTop + viewportH;
        if (cardTop < visibleTop + margin) {
            return Math.max(0, cardTop - pad - margin);
        }
        if (cardBottom > visibleBottom - margin) {
            int target = cardBottom - viewportH - pad + margin;
            return Math.max(0, target);
        }
        return currentScroll;
    }

    private static View findNovidadesScrollView(Activity activity) {
        return find(activity, "novidades_strip_scroll");
    }

    /**
     * Returns the strip view only when it is a vertical ScrollView; a HorizontalScrollView gives
     * null.
     */
    private static ScrollView findNovidadesScroll(Activity activity) {
        View v = findNovidadesScrollView(activity);
        return v instanceof ScrollView ? (ScrollView) v : null;
    }

    private static LinearLayout findGridRoot(Activity activity) {
        if (activity == null) {
            return null;
        }
        String pkg = activity.getPackageName();
        int id = activity.getResources().getIdentifier("novidades_grid_root", "id", pkg);
        return id != 0 ? (LinearLayout) activity.findViewById(id) : null;
    }

    private static void scrollStripToEnd(Activity activity) {
        View v = findNovidadesScrollView(activity);
        if (v instanceof HorizontalScrollView) {
            final HorizontalScrollView hsv = (HorizontalScrollView) v;
            hsv.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            hsv.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
        }
    }

    private static void scrollStripToStart(Activity activity) {
        View v = findNovidadesScrollView(activity);
        if (v instanceof HorizontalScrollView) {
            final HorizontalScrollView hsv = (HorizontalScrollView) v;
            hsv.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            hsv.fullScroll(View.FOCUS_LEFT);
                        }
                    });
        }
    }

    /**
     * Loads the poster for a data index and skips the work when the same URL and index are already
     * shown on a visible poster with a drawable. With no usable URL it only paints a dark
     * background on an empty poster, keeping any existing image.
     */
    public static void loadStripPoster(final Activity activity, final ImageView poster,
            final int wantIndex, VodStream fallbackItem) {
        if (poster == null || activity == null || wantIndex < 0) {
            return;
        }
        cancelPosterPlaceholder(poster);
        String url = resolvePosterUrl(activity, wantIndex, fallbackItem);

        Object pendingUrl = poster.getTag(TAG_POSTER_URL);
        String pendingStr = pendingUrl == null ? "" : pendingUrl.toString();
        Object displayed = poster.getTag(TAG_POSTER_DISPLAY_INDEX);
        if (url.equals(pendingStr)
                && displayed instanceof Integer
                && ((Integer) displayed).intValue() == wantIndex
                && poster.getDrawable() != null
                && poster.getVisibility() == View.VISIBLE) {
            return;
        }

        // Tags are set before loading so a later load for a different index can supersede this
        // one.
        poster.setTag(TAG_POSTER_DISPLAY_INDEX, Integer.valueOf(wantIndex));
        poster.setTag(TAG_POSTER_URL, url);

        if (url.length() <= 4) {
            if (poster.getDrawable() == null) {
                poster.setBackgroundColor(0xFF1A1A1A);
            }
            return;
        }

        final String apply = url;
        poster.setBackground(null);

        final String fallback = pickImage(fallbackItem);
        Runnable loadPlan = new Runnable() {
            @Override
            public void run() {
                Object cur = poster.getTag(TAG_POSTER_DISPLAY_INDEX);
                // The slot may have been rebound to another index before this posted run, so a
                // mismatched tag drops the load.
                if (!(cur instanceof Integer) || ((Integer) cur).intValue() != wantIndex) {
                    return;
                }
                boolean ok = loadPosterIntoView(activity, apply, poster);
                // The stream icon is tried only when the first load reports failure and the icon
                // differs from the URL already tried.
                if (!ok && fallback.length() > 4 && !fallback.equals(apply)) {
                    loadPosterIntoView(activity, fallback, poster);
                }
            }
        };
        // Loads at once when the poster has a size; otherwise it waits for layout.
        if (poster.getWidth() > 0 && poster.getHeight() > 0) {
            loadPlan.run();
        } else {
            poster.post(loadPlan);
        }
    }

    /**
     * Removes any runnable stored under the placeholder tag and clears the tag.
     */
    private static void cancelPosterPlaceholder(ImageView poster) {
        if (poster == null) {
            return;
        }
        Object token = poster.getTag(TAG_POSTER_PLACEHOLDER_RUN);
        if (token instanceof Runnable) {
            poster.removeCallbacks((Runnable) token);
        }
        poster.setTag(TAG_POSTER_PLACEHOLDER_RUN, null);
    }

    /**
     * First tries the activity's own loadImage(String, ImageView), declared on its concrete class.
     * Any failure falls back to Glide, with the size capped on legacy profiles. True means a load
     * was started, not that it finished.
     */
    private static boolean loadPosterIntoView(Activity activity, String url, ImageView poster) {
        if (activity == null || poster == null || url == null || url.length() <= 4) {
            return false;
        }
        url = url.trim();
        try {
            Method m = activity.getClass().getDeclaredMethod("loadImage", String.class, ImageView.class);
            m.setAccessible(true);
            m.invoke(activity, url, poster);
            return true;
        } catch (Throwable ignored) {
        }
        try {
            int wPx = sCollapsedCardWidthPx;
            if (wPx <= 0) {
                wPx = (int) (activity.getResources().getDisplayMetrics().density * 220f);
            }
            if (LivePreviewLegacyHelper.isLegacyPreviewProfile(activity)) {
                wPx = (int) Math.min(wPx,
                        activity.getResources().getDisplayMetrics().density * 180f);
            }
            // Height is 1.5× width for a 2:3 poster, e.g. 720 → 1080; it falls back to 330dp if
            // non-positive.
            int hPx = (int) (wPx / (2f / 3f));
            if (hPx <= 0) {
                hPx = (int) (activity.getResources().getDisplayMetrics().density * 330f);
            }
            Glide.with((Context) activity)
                    .load(url)
                    .override(wPx, hPx)
                    .centerCrop()
                    .into(poster);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the panel's strip poster when its size segment is in the accepted list, logs and
     * ignores other panel images, and otherwise uses the item's stream icon.
     */
    private static String resolvePosterUrl(Activity activity, int displayIndex, VodStream item) {
        int slot = PanelHighlightsHelper.getPanelSlotForDisplayIndex(activity, displayIndex);
        if (slot >= 0) {
            String strip = PanelHighlightsHelper.getHighlightStripPosterUrl(activity, slot);
            if (strip != null && strip.length() > 4 && isStripPosterUrl(strip)) {
                return strip;
            }
            if (strip != null && strip.length() > 4) {
                android.util.Log.d("NovidadesStrip", "skip wide img for strip idx=" + displayIndex);
            }
        }
        return pickStreamIcon(item);
    }

    /**
     * Case-insensitive check for one of the accepted image size segments.
     */
    private static boolean isStripPosterUrl(String url) {
        if (url == null || url.length() <= 4) {
            return false;
        }
        String u = url.toLowerCase();
        return u.contains("/w500/") || u.contains("/w342/") || u.contains("/w185/")
                || u.contains("/w1280/") || u.contains("/original/");
    }

    /**
     * Only absolute http(s) icons are used, passed through the panel helper's poster normaliser;
     * anything else gives "".
     */
    private static String pickStreamIcon(VodStream item) {
        if (item == null) {
            return "";
        }
        String stream = item.getStreamIcon();
        if (stream != null && stream.length() > 4 && stream.startsWith("http")) {
            return PanelHighlightsHelper.normalizeStripPosterUrl(stream);
        }
        return "";
    }

    private static String pickImage(VodStream item) {
        return pickStreamIcon(item);
    }

    private static int computeDataSignature() {
        return computeListSignature(sItems);
    }

    /**
     * Order-sensitive hash: size×31, then each id folded in with ×31, null items counting as 0.
     * For ids [7, 9]: 62 → 1929 → 59808. int overflow wraps, and equal signatures are taken to
     * mean unchanged data.
     */
    private static int computeListSignature(List<VodStream> items) {
        int h = items.size() * 31;
        for (int i = 0; i < items.size(); i++) {
            VodStream it = items.get(i);
            int id = it != null ? it.getStreamId() : 0;
            h = h * 31 + id;
        }
        return h;
    }

    /**
     * Looks up a dimension by name; a missing resource gives 0, which callers treat as "use the
     * fallback".
     */
    private static int dimen(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "dimen", activity.getPackageName());
        if (id == 0) {
            return 0;
        }
        return activity.getResources().getDimensionPixelSize(id);
    }

    /**
     * Finds a view by resource name; a missing id gives null, and the cast to T is unchecked.
     */
    private static <T extends View> T find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return (T) activity.findViewById(id);
    }

    public static boolean hasFocusableAboveInGrid(Activity activity, View view) {
        return false;
    }

    /**
     * Handles only upward moves. It finds the slot whose card is or contains the focused view and
     * sends it to the tabs.
     */
    public static boolean moveVerticalFromFocus(Activity activity, View focus, int dir) {
        if (activity == null || focus == null || dir >= 0) {
            return false;
        }
        int slot = slotIndexOfView(activity, focus);
        if (slot < 0) {
            return false;
        }
        return handleStripVerticalKey(activity, slot, -1);
    }

    /**
     * Matches the view against each card or its descendants; -1 when it lies outside the strip.
     */
    private static int slotIndexOfView(Activity activity, View view) {
        if (activity == null || view == null) {
            return -1;
        }
        for (int i = 0; i < getSlotCount(); i++) {
            CardView c = findNovCard(activity, i);
            if (c != null && (view == c || isDescendantOf(view, c))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the parent chain looking for the ancestor by identity.
     */
    private static boolean isDescendantOf(View child, View ancestor) {
        if (child == null || ancestor == null) {
            return false;
        }
        ViewParent p = child.getParent();
        while (p instanceof View) {
            if (p == ancestor) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }
}
