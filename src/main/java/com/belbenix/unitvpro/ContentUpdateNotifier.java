/*
 * Holds the process-wide pending-update flag and shows it as a blinking dot on the attached
 * activity. The host is held through a weak reference, so a destroyed activity can be collected.
 * Setting the flag re-applies the badge on the host's UI thread, and attaching a host applies the
 * current state at once.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public final class ContentUpdateNotifier {

    /**
     * Volatile, so a write from any thread is seen by the next applyBadge.
     */
    private static volatile boolean sPendingUpdate;
    private static WeakReference<Activity> sHost;

    private ContentUpdateNotifier() {
    }

    public static boolean hasPendingUpdate() {
        return sPendingUpdate;
    }

    public static void setPendingUpdate(boolean pending) {
        sPendingUpdate = pending;
        Activity host = sHost != null ? sHost.get() : null;
        if (host != null && !host.isFinishing()) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyBadge(host);
                }
            });
        }
    }

    public static void attachHost(Activity activity) {
        if (activity == null) {
            sHost = null;
            return;
        }
        sHost = new WeakReference<Activity>(activity);
        // Touches views directly, so attachHost must run on the UI thread.
        applyBadge(activity);
    }

    /**
     * Clears only when the given activity is the one attached, so a late detach from an older
     * activity cannot drop a newer host.
     */
    public static void detachHost(Activity activity) {
        if (sHost != null && sHost.get() == activity) {
            sHost = null;
        }
    }

    private static void applyBadge(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The badge view is looked up by resource name at runtime; if the id or the view is
        // missing, nothing is shown.
        int resId = activity.getResources().getIdentifier(
                "reload_update_badge", "id", activity.getPackageName());
        if (resId == 0) {
            return;
        }
        View dot = activity.findViewById(resId);
        if (dot == null) {
            return;
        }
        if (sPendingUpdate) {
            dot.setVisibility(View.VISIBLE);
            // Fades between full and quarter opacity over 650 ms, back and forth, until the
            // animation is cleared.
            AlphaAnimation blink = new AlphaAnimation(1f, 0.25f);
            blink.setDuration(650L);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            dot.startAnimation(blink);
        } else {
            dot.clearAnimation();
            dot.setVisibility(View.GONE);
        }
    }
}
