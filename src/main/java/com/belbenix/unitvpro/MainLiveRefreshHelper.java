/*
 * Starts a background monitor after the main screen opens. It polls SplashCatalogHelper's live
 * stream and category counts, and whenever streams appear or grow it finds the main activity and
 * asks it to redraw its catalog. runLiveMonitor polls up to 120 times at 250 ms. If there are
 * still no live streams after that, it starts SplashVodRefreshRunner and polls up to 80 more times
 * at 500 ms. Each apply step reads the activity from a weak reference in a static field of
 * IptvStreamGate, by reflection, then runs a refresh on the UI thread. monitorStarted is checked
 * before a start and cleared in a finally block when the monitor ends.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MainLiveRefreshHelper {

    /**
     * Written by the caller's thread and cleared by the monitor thread, so it is volatile to make
     * the reset visible to later calls.
     */
    private static volatile boolean monitorStarted;

    private MainLiveRefreshHelper() {
    }

    public static void ensureLiveAfterMainOpen(Context context) {
        if (context == null) {
            return;
        }
        if (monitorStarted) {
            return;
        }
        monitorStarted = true;
        // The thread keeps only the application context, so an activity passed in is not retained
        // by the monitor.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                runLiveMonitor(app);
            }
        }, "main-live-monitor").start();
    }

    // Polls the live catalog and pushes it to the main screen whenever it grows.
    private static void runLiveMonitor(Context context) {
        // The baseline is taken before polling, so a catalog that was already loaded is pushed
        // again only if it grows.
        int liveStreams = SplashCatalogHelper.countLiveStreams();
        boolean hasCategories = SplashCatalogHelper.countLiveCategories() > 0;
        int applied = liveStreams;
        // True when categories already existed at start; the one-time categories push below then
        // never fires.
        boolean categoriesApplied = hasCategories;
        try {
            int i = 0;
            while (i < 120) {
                liveStreams = SplashCatalogHelper.countLiveStreams();
                int categoryCount = SplashCatalogHelper.countLiveCategories();
                // Fires at most once, when streams and categories are both present and categories
                // were missing at start. Example: start with 0 streams and 0 categories, later see
                // 300 and 12, giving applyLiveOnMain(0, 300) and applied = 300.
                if (liveStreams > 0 && categoryCount > 0 && !categoriesApplied) {
                    applyLiveOnMain(applied, liveStreams);
                    applied = liveStreams;
                    categoriesApplied = true;
                } else {
                    // Otherwise the catalog is pushed only when the stream count has grown past
                    // the last pushed count.
                    if (liveStreams > 0 && liveStreams > applied) {
                        applyLiveOnMain(applied, liveStreams);
                        applied = liveStreams;
                    }
                }
                // Stops early once everything is present and pushed, but not before i reaches 2,
                // meaning two sleeps (about 500 ms). The full phase is bounded at 120 × 250 ms,
                // about 30 s.
                if (liveStreams > 0 && categoryCount > 0 && applied == liveStreams && i >= 2) {
                    break;
                }
                try {
                    Thread.sleep(250L);
                    // i advances only after a full sleep. An interrupt restores the flag and ends
                    // the loop instead.
                    i++;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Second phase, used only when the first 30 s produced no live streams. It waits up to
            // 80 × 500 ms, about 40 s, pushes once on growth, then stops.
            boolean hasLive = SplashCatalogHelper.countLiveStreams() > 0;
            if (!hasLive) {
                SplashVodRefreshRunner.startIfNeeded(context);
                int attempt = 0;
                while (attempt < 80) {
                    liveStreams = SplashCatalogHelper.countLiveStreams();
                    if (liveStreams > 0 && liveStreams > applied) {
                        applyLiveOnMain(applied, liveStreams);
                        break;
                    }
                    try {
                        Thread.sleep(500L);
                        attempt++;
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } finally {
            // Cleared even if a helper call throws, so a later ensureLiveAfterMainOpen can start a
            // new monitor.
            monitorStarted = false;
        }
    }

    /**
     * Runs on the monitor thread and may block for up to about 5 s while finding the activity. The
     * category load and UI post happen on a further thread, so the monitor loop is not held up by
     * them.
     */
    private static void applyLiveOnMain(final int previousCount, final int currentCount) {
        final Activity main = findMainActivityWithRetry();
        if (main == null) {
            return;
        }
        final Context app = main.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                // When streams exist but categories do not, categories are loaded (blocking)
                // before the UI is told to refresh.
                if (SplashCatalogHelper.countLiveStreams() > 0
                        && SplashCatalogHelper.countLiveCategories() <= 0) {
                    ensureCategoriesBlocking(app);
                }
                main.runOnUiThread(new Runnable() {
                    public void run() {
                        invokeApplyRefreshedCatalog(main);
                    }
                });
            }
        }, "main-live-apply").start();
    }

    /**
     * A static call made through reflection; a missing class or method, or an exception from the
     * call, is swallowed.
     */
    private static void ensureCategoriesBlocking(Context context) {
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LiveCategoriesBootstrapHelper");
            Method method = cls.getMethod("ensureCategoriesBlocking", Context.class);
            method.invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries the static LiveCategoriesBootstrapHelper.applyCategoriesUi first. Any throwable,
     * including one raised inside that method, falls back to applyRefreshedCatalogToUi, which
     * getDeclaredMethod looks up only on the activity's own class.
     */
    private static void invokeApplyRefreshedCatalog(Activity activity) {
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LiveCategoriesBootstrapHelper");
            Method method = cls.getMethod("applyCategoriesUi", Activity.class);
            method.invoke(null, activity);
        } catch (Throwable ignored) {
            try {
                Method method = activity.getClass().getDeclaredMethod("applyRefreshedCatalogToUi");
                method.setAccessible(true);
                method.invoke(activity);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Up to 50 lookups 100 ms apart (about 5 s), then one last lookup, so null means none was
     * found in that time.
     */
    private static Activity findMainActivityWithRetry() {
        int i = 0;
        Activity activity = null;
        while (i < 50) {
            activity = findMainActivity();
            if (activity != null) {
                break;
            }
            try {
                Thread.sleep(100L);
                i++;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return activity != null ? activity : findMainActivity();
    }

    /**
     * Returns null if the field is missing, does not hold a WeakReference, has been cleared, or
     * refers to something that is not an Activity.
     */
    private static Activity findMainActivity() {
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
            Field field = cls.getDeclaredField("mainActivityRef");
            field.setAccessible(true);
            Object ref = field.get(null);
            if (ref instanceof WeakReference) {
                Object activity = ((WeakReference<?>) ref).get();
                if (activity instanceof Activity) {
                    return (Activity) activity;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
