/*
 * Runs the threat checks in two ways once started: a main-thread loop that re-arms itself every 6
 * to 11 seconds, and a check each time an activity resumes. The loop calls
 * RuntimeHardening.isActiveThreat and, on a threat, enforceSilent, which ends the process; a
 * resume calls RuntimeHardening.enforce, which may close that activity's task. A static flag makes
 * start take effect only once per process.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SecurityWatchdog implements Application.ActivityLifecycleCallbacks {

    /**
     * compareAndSet lets only the first caller of start proceed, so repeated calls add no
     * duplicate lifecycle callbacks or loops.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long MIN_INTERVAL_MS = 6_000L;
    private static final long MAX_INTERVAL_MS = 11_000L;

    private final Application app;
    private long lastCheckMs;

    private SecurityWatchdog(Application app) {
        this.app = app;
    }

    public static void start(Application application) {
        if (application == null) return;
        if (!STARTED.compareAndSet(false, true)) return;
        SecurityWatchdog w = new SecurityWatchdog(application);
        application.registerActivityLifecycleCallbacks(w);
        MAIN.post(w::scheduleNext);
    }

    private void scheduleNext() {
        // Picks a delay in [6000, 11000) ms; for example Math.random() returning 0.5 gives 6000 +
        // 2500 = 8500 ms.
        long delay = MIN_INTERVAL_MS +
                (long) (Math.random() * (MAX_INTERVAL_MS - MIN_INTERVAL_MS));
        MAIN.postDelayed(this::runCheck, delay);
    }

    private void runCheck() {
        long now = SystemClock.elapsedRealtime();
        // A check arriving within 3 s of the previous one is skipped, but the loop is still
        // re-armed so it never stops.
        if (now - lastCheckMs < 3_000L) { scheduleNext(); return; }
        lastCheckMs = now;
        // enforceSilent runs the threat checks again before ending the process.
        if (RuntimeHardening.isActiveThreat(app)) {
            RuntimeHardening.enforceSilent(app);
        }
        scheduleNext();
    }

    /**
     * The result is ignored because enforce already closes the activity's task itself when it
     * finds a threat.
     */
    @Override public void onActivityResumed(Activity activity) {
        RuntimeHardening.enforce(activity);
    }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
