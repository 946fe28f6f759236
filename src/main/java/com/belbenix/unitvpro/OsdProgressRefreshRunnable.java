/*
 * Periodic tick that updates the OSD clock and progress bar, then reposts itself through
 * scheduleProgressRefresh. Once the OSD is hidden it returns before reposting, which ends the
 * loop.
 */
package com.belbenix.unitvpro;

class OsdProgressRefreshRunnable implements Runnable {
    private final TvPlayerActivity activity;

    OsdProgressRefreshRunnable(TvPlayerActivity a) {
        this.activity = a;
    }

    @Override
    public void run() {
        TvPlayerActivity a = activity;
        if (a == null) return;
        if (!TvPlayerOsdController.isVisible(a)) return;
        TvPlayerOsdController.refreshClock(a);
        TvPlayerOsdController.refreshProgressFromStored(a);
        TvPlayerOsdController.scheduleProgressRefresh(a);
    }
}
