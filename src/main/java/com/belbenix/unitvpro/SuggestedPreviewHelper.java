/*
 * Shows one enlarged preview card over a horizontal row of suggestion items when an item keeps
 * focus or hover, and hides it again when focus leaves the row. bind resets each item and installs
 * focus and hover listeners. Those listeners post a delayed expand or a short deferred collapse on
 * a main-thread Handler. All state is static and shared: at most one active item root, one
 * reusable card inflated into a single overlay FrameLayout, and a session flag that lets later
 * items expand without the delay. An item's expanded state is kept as a Boolean tag on its root
 * view, and every resource id and dimension is looked up by name at run time.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SuggestedPreviewHelper {

    /**
     * Delay before the first preview opens. While a session is already open, scheduleExpand posts
     * the expand with no delay instead.
     */
    private static final long EXPAND_DELAY_MS = 1500L;
    private static final long ANIM_MS = 320L;
    /**
     * Grace period after focus or hover leaves an item. If focus lands on a neighbouring item in
     * the same row within this time, the card is not collapsed and reopened.
     */
    private static final long COLLAPSE_DEFER_MS = 120L;
    /**
     * Every expand, collapse and repositioning callback runs on this main-looper handler. Pending
     * callbacks are cancelled by Runnable identity.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Item root that currently owns the expanded card, or null. bind also compares against it to
     * detect that a recycled, still-active item is being rebound.
     */
    private static View sActiveItemRoot;
    /**
     * A single expanded card is shared by all items. It is reused as long as it is still a child
     * of the overlay that is passed in.
     */
    private static View sExpandedCard;
    /**
     * Overlay hosting the card. It is set in expand and cleared to null in hideOverlay.
     */
    private static FrameLayout sOverlayHost;
    private static boolean sPreviewSessionActive;
    /**
     * Layout position of the last expansion, or -1 when there is none. It only decides which side
     * the next card slides in from.
     */
    private static int sLastExpandPosition = -1;
    /**
     * Only one collapse can be pending across the whole row. Scheduling a new collapse, or any
     * expand, cancels the pending one.
     */
    private static Runnable sDeferredCollapse;

    private SuggestedPreviewHelper() {}

    /**
     * Any tag other than Boolean.TRUE, including null, counts as collapsed.
     */
    public static boolean isItemExpanded(View root) {
        return root != null && Boolean.TRUE.equals(root.getTag());
    }

    /**
     * True only for the root that holds the shared slot and is also tagged as expanded.
     */
    public static boolean isActiveItem(View root) {
        return sActiveItemRoot == root && isItemExpanded(root);
    }

    /**
     * Runs on every bind, including recycled views, so it first returns the item to a plain
     * collapsed state. It returns before installing any listener if the layout has no
     * collapsed-card view.
     */
    public static void bind(View root, boolean isMovie, int itemId, int position,
            String fallbackTitle, String backdropUrlFromDetails,
            View.OnClickListener playClick, int layoutPosition, RecyclerView recyclerView) {
        Context ctx = root.getContext();
        int collapsedId = res(ctx, "id", "suggest_card_collapsed");
        int titleId = res(ctx, "id", "tv_name");

        View collapsed = root.findViewById(collapsedId);
        TextView title = root.findViewById(titleId);
        if (collapsed == null) return;

        // A recycled root that still owns the preview now shows different data. Its overlay and
        // session are therefore torn down before the reset, so the old card cannot stay attached
        // to the new item.
        boolean recycledActive = sActiveItemRoot == root;
        if (recycledActive) {
            hideOverlay();
            sActiveItemRoot = null;
            sPreviewSessionActive = false;
            sLastExpandPosition = -1;
        }
        resetView(root);
        resetView(collapsed);
        root.setTag(Boolean.FALSE);
        collapsed.setVisibility(View.VISIBLE);
        collapsed.setAlpha(1f);
        if (title != null) {
            title.setText(fallbackTitle != null ? fallbackTitle : "");
            title.setVisibility(View.VISIBLE);
        }

        root.setOnClickListener(playClick);

        // The details URL is used only if it passes the thumbnail check; otherwise the cached
        // backdrop URL is used. The image is preloaded only when the chosen URL passes the same
        // check.
        String safeBackdrop = SuggestedThumbHelper.prepareSuggestDisplayUrl(
                backdropUrlFromDetails != null ? backdropUrlFromDetails : "");
        if (!SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(safeBackdrop)) {
            safeBackdrop = SuggestedPosterFetchRunnable.getCachedBackdropUrl(isMovie, itemId);
        }
        if (SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(safeBackdrop)) {
            SuggestedPosterFetchRunnable.preloadImage(ctx, safeBackdrop);
        }
        SuggestedPreviewLogoRunnable.prefetch(isMovie, itemId, position, fallbackTitle);
        SuggestedPreviewMetaRunnable.prefetch(isMovie, itemId, position, fallbackTitle);

        ImageView poster = root.findViewById(res(ctx, "id", "iv_poster"));
        if (poster != null) {
            poster.setTag(itemId);
            SuggestedPosterFetchRunnable.loadCollapsedPoster(
                    ctx, poster, isMovie, itemId, backdropUrlFromDetails);
            SuggestedPosterFetchRunnable.watchCollapsedThumb(poster, isMovie, itemId);
            SuggestedPosterFetchRunnable.scheduleThumbCachePoll(ctx, poster, isMovie, itemId, 0);
        }

        final View collapsedView = collapsed;
        // A one-element array lets both listeners share one Runnable instance. This lets
        // removeCallbacks cancel exactly the pending expand for this item.
        final Runnable[] expandTask = new Runnable[1];
        expandTask[0] = () -> {
            // Re-checked when the task runs: if the item lost focus and hover during the delay,
            // nothing expands.
            if (!isActive(root)) return;
            expand(root, collapsedView, isMovie, itemId, position, fallbackTitle,
                    backdropUrlFromDetails, playClick, layoutPosition, recyclerView);
        };

        // Gaining focus schedules an expand. Losing focus cancels a pending expand and schedules a
        // deferred collapse.
        root.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) scheduleExpand(expandTask[0], root);
            else {
                MAIN.removeCallbacks(expandTask[0]);
                deferCollapse(root, collapsedView, recyclerView);
            }
        });
        root.setOnHoverListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_HOVER_ENTER) scheduleExpand(expandTask[0], root);
            else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                MAIN.removeCallbacks(expandTask[0]);
                deferCollapse(root, collapsedView, recyclerView);
            }
            // Returning false leaves the hover event unconsumed, so the view's default hover
            // handling still runs.
            return false;
        });
    }

    private static boolean isActive(View root) {
        return root.isFocused() || root.isHovered();
    }

    private static void scheduleExpand(Runnable expandTask, View root) {
        MAIN.removeCallbacks(expandTask);
        // Entering a new item cancels the collapse left by the previous item. This keeps the
        // session open when moving A to B within 120 ms.
        cancelDeferredCollapse();
        // For example, the first item focused waits 1500 ms, but moving to the next item while the
        // card is showing expands it at once.
        long delay = isPreviewSessionOpen() ? 0 : EXPAND_DELAY_MS;
        if (delay == 0) {
            MAIN.post(expandTask);
        } else {
            MAIN.postDelayed(expandTask, delay);
        }
    }

    private static boolean isPreviewSessionOpen() {
        // The session counts as open if any of the three is true: the flag, an active root, or a
        // visible overlay.
        if (sPreviewSessionActive) return true;
        if (sActiveItemRoot != null) return true;
        return sOverlayHost != null && sOverlayHost.getVisibility() == View.VISIBLE;
    }

    private static void cancelDeferredCollapse() {
        if (sDeferredCollapse != null) {
            MAIN.removeCallbacks(sDeferredCollapse);
            sDeferredCollapse = null;
        }
    }

    /** Collapse การ์ดได้เมื่อ focus ออกจาก suggest row เท่านั้น — ไม่กะพริบเมื่อเลื่อนในแถว */
    private static void deferCollapse(View root, View collapsed, RecyclerView recyclerView) {
        // The runnable clears its own reference before checking. Collapse is skipped when focus
        // has moved to another view that is still inside this RecyclerView.
        cancelDeferredCollapse();
        sDeferredCollapse = () -> {
            sDeferredCollapse = null;
            if (isSuggestRowFocused(recyclerView)) return;
            collapse(root, collapsed);
        };
        MAIN.postDelayed(sDeferredCollapse, COLLAPSE_DEFER_MS);
    }

    private static boolean isSuggestRowFocused(RecyclerView recyclerView) {
        // Walks the parent chain of the focused view. The result is true only when the
        // RecyclerView is an ancestor, so a focused RecyclerView itself returns false.
        if (recyclerView == null) return false;
        View focused = recyclerView.findFocus();
        if (focused == null) return false;
        ViewParent parent = focused.getParent();
        while (parent != null) {
            if (parent == recyclerView) return true;
            parent = parent.getParent();
        }
        return false;
    }

    private static void resetView(View root) {
        if (root == null) return;
        // The running animation is cancelled first; otherwise it would keep overwriting the
        // identity transform set below.
        root.animate().cancel();
        root.setTranslationX(0);
        root.setTranslationY(0);
        root.setTranslationZ(0);
        root.setScaleX(1f);
        root.setScaleY(1f);
        root.setAlpha(1f);
    }

    private static FrameLayout findOverlay(View root) {
        Context ctx = root.getContext();
        // Searched from the window's root view because the overlay lives outside the row. A
        // missing id or a non-FrameLayout gives null, and expand then stops.
        View host = root.getRootView().findViewById(
                res(ctx, "id", "suggest_preview_overlay"));
        return host instanceof FrameLayout ? (FrameLayout) host : null;
    }

    private static View ensureExpandedCard(FrameLayout overlay, Context ctx) {
        if (sExpandedCard != null && sExpandedCard.getParent() == overlay) {
            return sExpandedCard;
        }
        // The overlay is cleared before inflating so it holds only the new card. The result is
        // null if the inflated layout lacks the card id.
        overlay.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.inflate(res(ctx, "layout", "suggest_preview_expanded"), overlay, true);
        sExpandedCard = overlay.findViewById(res(ctx, "id", "suggest_card_expanded"));
        return sExpandedCard;
    }

    private static void expand(View root, View collapsed, boolean isMovie, int itemId,
            int position, String fallbackTitle, String backdropUrlFromDetails,
            View.OnClickListener playClick, int layoutPosition, RecyclerView recyclerView) {
        // Only one item stays expanded. The previous one is reset instantly, while the overlay and
        // card stay in place for reuse.
        if (sActiveItemRoot != null && sActiveItemRoot != root) {
            View prevCollapsed = sActiveItemRoot.findViewById(
                    res(sActiveItemRoot.getContext(), "id", "suggest_card_collapsed"));
            collapsePeer(sActiveItemRoot, prevCollapsed);
        }

        FrameLayout overlay = findOverlay(root);
        if (overlay == null) return;

        Context ctx = root.getContext();
        View card = ensureExpandedCard(overlay, ctx);
        if (card == null) return;

        // Shared state changes only after the overlay and the card are both found. A failed lookup
        // leaves the session as it was, apart from the peer reset above.
        sActiveItemRoot = root;
        sOverlayHost = overlay;
        sPreviewSessionActive = true;
        root.setTag(Boolean.TRUE);

        if (recyclerView != null && layoutPosition >= 0) {
            scrollSuggestForExpandedPreview(recyclerView, layoutPosition, root);
        }

        ImageView expandedPoster = card.findViewById(
                res(ctx, "id", "iv_suggest_expanded_poster"));
        TextView expandedTitle = card.findViewById(res(ctx, "id", "tv_suggest_expanded_title"));
        ImageView expandedLogo = card.findViewById(res(ctx, "id", "iv_suggest_expanded_logo"));
        ImageButton playBtn = card.findViewById(res(ctx, "id", "btn_suggest_play"));

        resetView(card);

        // Title and logo start hidden and empty. The logo runnable receives both views and the
        // poster to fill them later.
        if (expandedTitle != null) {
            expandedTitle.setText(fallbackTitle != null ? fallbackTitle : "");
            expandedTitle.setVisibility(View.GONE);
        }
        if (expandedLogo != null) {
            expandedLogo.setVisibility(View.GONE);
            expandedLogo.setImageDrawable(null);
        }

        ImageView collapsedPoster = root.findViewById(res(ctx, "id", "iv_poster"));
        if (expandedPoster != null) {
            expandedPoster.setAlpha(1f);
            expandedPoster.setTag(itemId);
            // The collapsed item's drawable serves as a placeholder until the expanded backdrop
            // loads.
            if (collapsedPoster != null && collapsedPoster.getDrawable() != null) {
                expandedPoster.setImageDrawable(collapsedPoster.getDrawable());
            }
            // The URL is chosen the same way as in bind: details URL if it passes the check,
            // otherwise the cached one.
            String prepared = SuggestedThumbHelper.prepareSuggestDisplayUrl(
                    backdropUrlFromDetails != null ? backdropUrlFromDetails : "");
            SuggestedPosterFetchRunnable.loadExpandedBackdrop(ctx, expandedPoster, isMovie, itemId,
                    position, fallbackTitle,
                    SuggestedThumbHelper.isGoodNetflixStyleThumbUrl(prepared)
                            ? prepared
                            : SuggestedPosterFetchRunnable.getCachedBackdropUrl(isMovie, itemId));
        }
        if (collapsedPoster != null) {
            SuggestedPosterFetchRunnable.watchCollapsedThumb(collapsedPoster, isMovie, itemId);
        }

        if (playBtn != null && playClick != null) {
            playBtn.setOnClickListener(playClick);
        }
        card.setOnClickListener(playClick);

        SuggestedPreviewLogoRunnable.schedule(isMovie, itemId, position, fallbackTitle,
                expandedLogo, expandedTitle, true, expandedPoster);

        overlay.setVisibility(View.VISIBLE);
        bringOverlayToFront(overlay, card);
        positionExpandedCard(root, overlay, card);
        // Positioned again after the next layout pass, because the scroll above can move the item.
        // This is skipped if the item collapsed or the card was replaced in the meantime.
        root.post(() -> {
            if (Boolean.TRUE.equals(root.getTag()) && sExpandedCard == card) {
                positionExpandedCard(root, overlay, card);
            }
        });

        // The card slides in from the side the focus came from. For example, last position 3 and
        // now 5 give delta 2, so the card starts 28dp to the right. It starts with no offset when
        // the position is the same or this is the first expansion.
        float dir = dp(root, 28);
        if (sLastExpandPosition >= 0 && layoutPosition >= 0) {
            int delta = layoutPosition - sLastExpandPosition;
            if (delta > 0) dir = dp(root, 28);
            else if (delta < 0) dir = -dp(root, 28);
            else dir = 0;
        } else {
            dir = 0;
        }
        if (layoutPosition >= 0) sLastExpandPosition = layoutPosition;

        card.setVisibility(View.VISIBLE);
        card.setTranslationX(dir);
        // Starting state of the grow-and-fade-in animation. The scale grows around the pivot set
        // in positionExpandedCard.
        card.setScaleX(0.92f);
        card.setScaleY(0.92f);
        card.setAlpha(0f);
        card.animate()
                .translationX(0)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(ANIM_MS)
                .start();

        collapsed.animate().cancel();
        // The invisible state is applied only if the item is still expanded when the 180 ms fade
        // ends. A collapse during the fade keeps the item visible.
        collapsed.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            if (Boolean.TRUE.equals(root.getTag())) collapsed.setVisibility(View.INVISIBLE);
        }).start();

        SuggestedPreviewMetaRunnable.schedule(isMovie, itemId, position, fallbackTitle,
                root, card,
                res(ctx, "id", "tv_suggest_meta_line"),
                res(ctx, "id", "tv_suggest_genres"),
                res(ctx, "id", "tv_suggest_age"),
                res(ctx, "id", "tv_suggest_hd"));
    }

    /** เลื่อนแถว Suggest ให้มีที่ว่างพอสำหรับการ์ดที่ขยาย */
    private static void scrollSuggestForExpandedPreview(RecyclerView rv, int position, View root) {
        // The offset is the start padding, plus half the growth in width, plus the horizontal pad.
        // For example, at density 1 with expanded 280, collapsed 176 and pad 16, extra = 52 + 16 =
        // 68; with 24 start padding the offset is 92 px.
        Context ctx = rv.getContext();
        int expandedW = dimenPx(ctx, "app_suggest_expanded_width");
        if (expandedW <= 0) expandedW = (int) dp(root, 280);
        int hPad = dimenPx(ctx, "app_movie_details_h_pad");
        if (hPad <= 0) hPad = (int) dp(root, 16);

        int collapsedW = root.getWidth();
        if (collapsedW <= 0) collapsedW = (int) dp(root, 176);
        int extra = Math.max(0, (expandedW - collapsedW) / 2 + hPad);
        int offset = rv.getPaddingStart();
        // A start padding of zero falls back to the left padding.
        if (offset == 0) offset = rv.getPaddingLeft();
        offset += extra;

        // If the offset scroll cannot be done, the item is smooth-scrolled into view without any
        // offset.
        if (!scrollToPositionWithOffset(rv, position, offset)) {
            rv.smoothScrollToPosition(position);
        }
    }

    private static boolean scrollToPositionWithOffset(RecyclerView rv, int position, int offset) {
        // Reflection lets any layout manager that has a public scrollToPositionWithOffset(int,
        // int) work. A missing method or any thrown exception reports false.
        try {
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (lm == null) return false;
            java.lang.reflect.Method m = lm.getClass().getMethod(
                    "scrollToPositionWithOffset", int.class, int.class);
            m.invoke(lm, position, offset);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** วางการ์ดที่ขยายให้ขอบล่างตรงกับการ์ดเดิม และกึ่งกลางแนวนอนตรงกัน */
    private static void positionExpandedCard(View collapsedRoot, FrameLayout overlay, View card) {
        int[] dLoc = new int[2];
        int[] pLoc = new int[2];
        // Window locations are subtracted to convert the item's position into overlay coordinates
        // for the margins.
        collapsedRoot.getLocationInWindow(dLoc);
        overlay.getLocationInWindow(pLoc);

        int cw = collapsedRoot.getWidth();
        int ch = collapsedRoot.getHeight();
        // Fallback sizes for an item that has not been laid out yet.
        if (cw <= 0) cw = (int) dp(collapsedRoot, 176);
        if (ch <= 0) ch = (int) dp(collapsedRoot, 103);

        int cardW = dimenPx(collapsedRoot.getContext(), "app_suggest_expanded_width");
        if (cardW <= 0) cardW = (int) dp(collapsedRoot, 280);

        // Measured at the exact width with unbounded height, so the card's height is known before
        // layout.
        card.measure(
                View.MeasureSpec.makeMeasureSpec(cardW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int cardH = card.getMeasuredHeight();
        if (cardH <= 0) cardH = (int) dp(collapsedRoot, 260);

        int hPad = dimenPx(collapsedRoot.getContext(), "app_movie_details_h_pad");
        if (hPad <= 0) hPad = (int) dp(collapsedRoot, 12);

        int anchorL = dLoc[0] - pLoc[0];
        int anchorT = dLoc[1] - pLoc[1];
        int centerX = anchorL + cw / 2;
        // The card is centred over the item, then clamped to [hPad, overlayW - cardW - hPad]. For
        // example, overlay 1920, card 280, pad 12 and item centre 100 give left -40, which is
        // clamped to 12. If the card does not fit, it is pinned at hPad.
        int left = centerX - cardW / 2;
        int overlayW = overlay.getWidth();
        if (overlayW <= 0 && overlay.getRootView() != null) {
            overlayW = overlay.getRootView().getWidth();
        }
        if (overlayW > 0) {
            int minL = hPad;
            int maxL = overlayW - cardW - hPad;
            if (maxL < minL) maxL = minL;
            left = Math.max(minL, Math.min(left, maxL));
        } else {
            left = Math.max(hPad, left);
        }

        // The bottom edges line up, so the card grows upward from the item. When maxT is below
        // hPad, the clamp resolves to hPad.
        int top = anchorT + ch - cardH;
        int overlayH = overlay.getHeight();
        if (overlayH <= 0 && overlay.getRootView() != null) {
            overlayH = overlay.getRootView().getHeight();
        }
        if (overlayH > 0) {
            int maxT = overlayH - cardH - hPad;
            top = Math.max(hPad, Math.min(top, maxT));
        } else {
            top = Math.max(0, top);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardW,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.gravity = Gravity.TOP | Gravity.START;
        card.setLayoutParams(lp);

        // The pivot is the item's centre, relative to the card and kept inside its width, at the
        // bottom edge. The scale-in therefore appears to grow out of the item.
        int pivotX = Math.max(0, Math.min(cardW, centerX - left));
        card.setPivotX(pivotX);
        card.setPivotY(cardH);
        card.setTranslationX(0);
        card.setTranslationY(0);
    }

    private static void collapsePeer(View other, View collapsed) {
        // This reset is instant, with no fade. It touches neither the overlay nor the shared
        // fields, because expand reuses them right away.
        other.setTag(Boolean.FALSE);
        resetView(other);
        if (collapsed != null) {
            collapsed.animate().cancel();
            collapsed.setVisibility(View.VISIBLE);
            collapsed.setAlpha(1f);
        }
    }

    private static void collapse(View root, View collapsed) {
        cancelDeferredCollapse();
        // Shared state and the overlay are cleared only when this root owns the preview. Otherwise
        // only this item's own views are reset.
        boolean wasActive = sActiveItemRoot == root;
        if (wasActive) {
            sActiveItemRoot = null;
            sLastExpandPosition = -1;
            sPreviewSessionActive = false;
        }
        root.setTag(Boolean.FALSE);
        resetView(root);
        if (wasActive) hideOverlay();
        if (collapsed != null) {
            collapsed.animate().cancel();
            collapsed.setVisibility(View.VISIBLE);
            // The collapsed view always fades in from alpha 0 over ANIM_MS, whatever its alpha was
            // before.
            collapsed.setAlpha(0f);
            collapsed.animate().alpha(1f).setDuration(ANIM_MS).start();
        }
    }

    /** การ์ดต้อง Z สูงกว่ารายการ suggest ทั้งแถว */
    private static void bringOverlayToFront(FrameLayout overlay, View card) {
        if (overlay == null) return;
        // Raises the overlay among its siblings and gives it Z so it draws above elevated row
        // items. setElevation is guarded for API 21 and later.
        ViewGroup container = (ViewGroup) overlay.getParent();
        if (container != null) container.bringChildToFront(overlay);
        overlay.bringToFront();
        float oz = dp(overlay, 48);
        overlay.setTranslationZ(oz);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overlay.setElevation(oz);
        }
        if (card != null) {
            card.bringToFront();
            float cz = dp(card, 40);
            card.setTranslationZ(cz);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card.setElevation(cz);
            }
        }
    }

    private static void hideOverlay() {
        // The card's images are released and the card is hidden, but it stays in sExpandedCard for
        // reuse by ensureExpandedCard.
        if (sOverlayHost != null && sExpandedCard != null) {
            clearExpandedImages(sExpandedCard);
            sExpandedCard.animate().cancel();
            resetView(sExpandedCard);
            sExpandedCard.setVisibility(View.GONE);
        }
        if (sOverlayHost != null) sOverlayHost.setVisibility(View.GONE);
        sOverlayHost = null;
    }

    private static void clearExpandedImages(View card) {
        if (card == null) return;
        Context ctx = card.getContext();
        if (ctx == null) return;
        ImageView poster = card.findViewById(res(ctx, "id", "iv_suggest_expanded_poster"));
        ImageView logo = card.findViewById(res(ctx, "id", "iv_suggest_expanded_logo"));
        if (poster != null) poster.setImageDrawable(null);
        if (logo != null) logo.setImageDrawable(null);
    }

    private static int res(Context ctx, String type, String name) {
        // getIdentifier returns 0 when no resource with that name and type exists in this package.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    private static int dimenPx(Context ctx, String name) {
        // A missing dimen gives 0, which callers treat as a signal to use their dp fallback.
        int id = ctx.getResources().getIdentifier(name, "dimen", ctx.getPackageName());
        return id != 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    private static float dp(View v, float value) {
        // Converts dp to pixels; for example, 28dp at density 2.0 is 56 px.
        return value * v.getResources().getDisplayMetrics().density;
    }
}
