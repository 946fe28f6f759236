/*
 * Brings the owner's card into view inside owner.scroll, and picks the axis from the scroll
 * container's runtime type. For a HorizontalScrollView, the X from computeScrollXToCenterCard is
 * applied either by the animated smoothScrollHorizontalTo or by a direct scrollTo. For a
 * ScrollView, computeScrollYToRevealCard gives the Y and the view's own smooth or instant scroll
 * is used. Other container types get no scroll.
 */
package com.belbenix.unitvpro;

import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

class NovidadesStripHelper$InlineCardCentringRunnable implements Runnable {
    final NovidadesStripHelper$InlineCardCentring owner;

    NovidadesStripHelper$InlineCardCentringRunnable(NovidadesStripHelper$InlineCardCentring owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The centring X uses the expanded width and is worked out before the type checks below.
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.scroll, owner.card, owner.expandedWidthPx);
        if (owner.scroll instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) owner.scroll;
            if (owner.smooth) {
                NovidadesStripHelper.smoothScrollHorizontalTo(hsv, target);
            } else {
                // Before the instant scrollTo, any animation held in sCarouselScrollAnimator is
                // cancelled and cleared, so the two do not compete.
                if (NovidadesStripHelper.sCarouselScrollAnimator != null) {
                    NovidadesStripHelper.sCarouselScrollAnimator.cancel();
                    NovidadesStripHelper.sCarouselScrollAnimator = null;
                }
                hsv.scrollTo(target, 0);
            }
            // Once the horizontal scroll has been issued, the method ends, and the vertical branch
            // is skipped.
            return;
        }
        if (owner.scroll instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) owner.scroll;
            // The vertical target is computed from both expanded dimensions. X is always passed as
            // 0, so only the Y offset changes.
            int scrollYTarget = NovidadesStripHelper.computeScrollYToRevealCard(scrollView, owner.card, owner.expandedWidthPx, owner.expandedHeightPx);
            if (owner.smooth) {
                scrollView.smoothScrollTo(0, scrollYTarget);
            } else {
                scrollView.scrollTo(0, scrollYTarget);
            }
        }
    }
}
