/*
 * Deferred task that calls NovidadesShowcaseHelper.access$2000 with its own scroll view and card,
 * plus the activity reference, slot and expanded width read from its NovidadesShowcaseHelper$5,
 * passing true then false.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

class NovidadesShowcaseHelper$5$1 implements Runnable {
    final NovidadesShowcaseHelper$5 outer;
    final View cardEnd;
    final HorizontalScrollView scrollEnd;

    /**
     * The scroll view and card come from the constructor, not from the enclosing object, so the
     * caller chooses them.
     */
    NovidadesShowcaseHelper$5$1(NovidadesShowcaseHelper$5 outer, HorizontalScrollView scrollEnd, View cardEnd) {
        this.outer = outer;
        this.scrollEnd = scrollEnd;
        this.cardEnd = cardEnd;
    }

    @Override
    public void run() {
        NovidadesShowcaseHelper.access$2000(this.outer.val$actRef, this.scrollEnd, this.cardEnd, this.outer.val$cardSlot, true,
                false, this.outer.val$expandedW);
    }
}
