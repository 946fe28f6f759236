/*
 * Reveals the expanded preview for a captured slot and index only while
 * NovidadesShowcaseHelper.sExpandedCardSlot still equals that slot, so a run after the expanded
 * card has changed does nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

class NovidadesShowcaseHelper$RevealPreviewRunnable implements Runnable {
    final Activity activity;
    final int index;
    final int slot;

    NovidadesShowcaseHelper$RevealPreviewRunnable(int slot, Activity activity, int index) {
        this.slot = slot;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        if (NovidadesShowcaseHelper.sExpandedCardSlot != this.slot) {
            return;
        }
        NovidadesShowcaseHelper.revealExpandedPreview(this.activity, this.slot, this.index);
    }
}
