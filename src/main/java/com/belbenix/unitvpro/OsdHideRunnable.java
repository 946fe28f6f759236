/*
 * Delayed task posted by scheduleHide that hides the OSD. It holds the activity weakly, so a
 * pending post does not keep it reachable, and does nothing once it has been collected.
 */
package com.belbenix.unitvpro;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class OsdHideRunnable implements Runnable {
    private final WeakReference<TvPlayerActivity> activityRef;

    OsdHideRunnable(@NonNull TvPlayerActivity a) {
        this.activityRef = new WeakReference<>(a);
    }

    @Override
    public void run() {
        TvPlayerActivity a = activityRef.get();
        if (a == null) return;
        TvPlayerOsdController.hide(a);
    }
}
