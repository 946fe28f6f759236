package com.belbenix.unitvpro;

import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

class NovidadesStripHelper$16$1 implements Runnable {
    final NovidadesStripHelper$16 owner;

    NovidadesStripHelper$16$1(NovidadesStripHelper$16 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The horizontal target is computed up front, and the ScrollView branch computes its own Y
        // target instead.
        int target = NovidadesStripHelper.computeScrollXToCenterCard(owner.val$scroll, owner.val$card, owner.val$expandedWidthPx);
        if (owner.val$scroll instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) owner.val$scroll;
            if (owner.val$smooth) {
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
            return;
        }
        // Views that are neither HorizontalScrollView nor ScrollView are left untouched.
        if (owner.val$scroll instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) owner.val$scroll;
            int scrollYTarget = NovidadesStripHelper.computeScrollYToRevealCard(scrollView, owner.val$card, owner.val$expandedWidthPx, owner.val$expandedHeightPx);
            if (owner.val$smooth) {
                scrollView.smoothScrollTo(0, scrollYTarget);
            } else {
                scrollView.scrollTo(0, scrollYTarget);
            }
        }
    }
}
