/*
 * Checks once, on a background thread, whether highlights, the banner slider or the live catalog
 * need a network sync, and if any does, raises the pending-update flag on the main thread.
 * Repeated scheduling does nothing until reset is called. A negative result leaves the flag as it
 * was rather than clearing it.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Detecção leve em background de conteúdo pendente (novidades, slider, IPTV).
 */
public final class ContentUpdateDetector {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set on the first schedule and cleared only by reset; it does not track whether the check has
     * finished.
     */
    private static volatile boolean sScheduled;

    private ContentUpdateDetector() {
    }

    public static void scheduleLightCheck(Activity activity) {
        if (activity == null || sScheduled) {
            return;
        }
        sScheduled = true;
        final Context app = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    if (detectPendingUpdate(app)) {
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                ContentUpdateNotifier.setPendingUpdate(true);
                            }
                        });
                    }
                } catch (Throwable ignore) {
                    // ok
                }
            }
        }, "content-update-detect").start();
    }

    public static void reset() {
        sScheduled = false;
    }

    /**
     * Stops at the first source that reports pending work, in the order highlights, slider, live
     * catalog.
     */
    private static boolean detectPendingUpdate(Context app) {
        if (app == null) {
            return false;
        }
        if (PanelHighlightsHelper.needsNetworkSync(app)) {
            return true;
        }
        if (needsSliderSync(app)) {
            return true;
        }
        if (needsIptvSync(app)) {
            return true;
        }
        return false;
    }

    /**
     * Calls the slider helper by reflection; a missing helper or a non-Boolean result counts as no
     * update.
     */
    private static boolean needsSliderSync(Context app) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.PanelSliderSyncHelper");
            Object out = helper.getMethod("needsNetworkSync", Context.class).invoke(null, app);
            return out instanceof Boolean && (Boolean) out;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Passes the last live sync time (0 when never recorded) and a one-day window of 86,400,000 ms
     * to the staleness check.
     */
    private static boolean needsIptvSync(Context app) {
        SharedPreferences sp = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        long last = sp.getLong("IPTV_LAST_SYNC_MS", 0L);
        long day = 24L * 60L * 60L * 1000L;
        return CachePolicyHelper.isStale(last, day);
    }
}
