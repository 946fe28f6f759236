/*
 * Runs the panel bootstrap on a background thread: slider hydration and sync, highlights sync and
 * tab warmup. When it finishes, it tells the main Activity. SYNC_IN_FLIGHT lets only one sync
 * thread run at a time, and SYNC_COMPLETE records that a run has finished. Callers can fire and
 * forget with startEarly, block with a timeout with startAndAwait, or register an Activity that
 * then receives onPanelBootstrapComplete on its UI thread. pendingMain holds that Activity weakly,
 * and the refresh is skipped when it is gone or finishing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sincroniza sliders, destaques e warmup das abas em uma unica thread.
 */
public final class PanelBootstrapSync {

    private static final String TAG = "PanelBootstrap";
    /**
     * Wait bound of 15 000 ms used by startAndAwait(Context) and by ensureCompleteAndRefresh.
     */
    private static final long SPLASH_MAX_WAIT_MS = 15_000L;

    public interface OnBootstrapListener {
        void onPanelBootstrapComplete();
    }

    private static final AtomicBoolean SYNC_IN_FLIGHT = new AtomicBoolean(false);
    private static final AtomicBoolean SYNC_COMPLETE = new AtomicBoolean(false);
    /**
     * Last Activity registered for the completion refresh. It is held weakly so this static field
     * does not keep it alive, and each registration replaces the previous one.
     */
    private static volatile WeakReference<Activity> pendingMain;

    private PanelBootstrapSync() {
    }

    public static boolean isComplete() {
        return SYNC_COMPLETE.get();
    }

    /** Dispara em background. */
    public static void startEarly(final Context context) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        // Only the caller whose compareAndSet flips the flag from false to true starts a thread,
        // and the others return at once. SYNC_COMPLETE is not checked here, so a call after
        // completion runs the sync again.
        if (!SYNC_IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncAllForced(app);
                } finally {
                    SYNC_IN_FLIGHT.set(false);
                    notifyComplete();
                }
            }
        }, "panel-bootstrap-early").start();
    }

    /** Bloqueia ate concluir (max maxWaitMs). */
    public static void startAndAwait(final Context context, long maxWaitMs) {
        if (context == null) {
            return;
        }
        if (SYNC_COMPLETE.get()) {
            return;
        }
        final Context app = context.getApplicationContext();
        final CountDownLatch latch = new CountDownLatch(1);

        // If this caller wins the flag, it runs the sync itself. Otherwise a sync is already
        // running, and a helper thread only polls for SYNC_COMPLETE. Either way the latch opens on
        // completion or when the poll times out.
        if (SYNC_IN_FLIGHT.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        syncAllForced(app);
                    } finally {
                        SYNC_IN_FLIGHT.set(false);
                        notifyComplete();
                        latch.countDown();
                    }
                }
            }, "panel-bootstrap-await").start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    waitForComplete(maxWaitMs);
                    latch.countDown();
                }
            }, "panel-bootstrap-wait").start();
        }
        try {
            // The wait is bounded, so after maxWaitMs (15 000 ms for the splash default) the
            // caller returns even if the sync is still running. An interrupt ends the wait early
            // and restores the thread's interrupt status.
            latch.await(maxWaitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Aguarda sync completo (padrao). */
    public static void startAndAwait(Context context) {
        startAndAwait(context, SPLASH_MAX_WAIT_MS);
    }

    /** Apenas inicia em background. */
    public static void startEarlyOnly(Context context) {
        startEarly(context);
    }

    /**
     * Dispara sync unificado: so em background se skipAwait, senao aguarda a conclusao.
     */
    public static void startForSplash(Context context, boolean skipAwait) {
        if (context == null) return;
        if (skipAwait) {
            startEarlyOnly(context);
        } else {
            startAndAwait(context);
        }
    }

    /**
     * Garante bootstrap concluido (ou timeout) e atualiza UI em background na main.
     */
    public static void ensureCompleteAndRefresh(Activity activity) {
        if (activity == null) {
            return;
        }
        if (SYNC_COMPLETE.get()) {
            runRefreshOnUi(activity);
            return;
        }
        // The Activity is registered before the sync starts so that notifyComplete, run by the
        // sync thread, can refresh it.
        pendingMain = new WeakReference<Activity>(activity);
        startEarly(activity.getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After at most 15 000 ms the refresh runs whether or not the sync finished, so a
                // timeout still updates the UI.
                waitForComplete(SPLASH_MAX_WAIT_MS);
                Activity a = activity;
                if (a != null && !a.isFinishing()) {
                    runRefreshOnUi(a);
                }
            }
        }, "panel-bootstrap-main-wait").start();
    }

    /** Registra Activity para receber refresh em background. */
    public static void registerMainListener(Activity activity) {
        if (activity == null) {
            return;
        }
        pendingMain = new WeakReference<Activity>(activity);
        // If the sync has already finished, the refresh happens now. Otherwise notifyComplete
        // delivers it when the sync ends.
        if (SYNC_COMPLETE.get()) {
            runRefreshOnUi(activity);
        }
    }

    private static void waitForComplete(long maxWaitMs) {
        // Polls every 100 ms until SYNC_COMPLETE is set or the deadline passes, so a 15 000 ms
        // bound allows about 150 checks. An interrupt breaks the loop and sets the interrupt flag
        // again.
        long deadline = System.currentTimeMillis() + maxWaitMs;
        while (!SYNC_COMPLETE.get() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private static void syncAllForced(Context context) {
        if (context == null) {
            return;
        }
        // The steps run in this order: disk hydration before syncIfNeeded(context, false), then
        // highlights, then warmup. SYNC_COMPLETE is set here only if none of the slider calls
        // throws.
        PanelSliderSyncHelper.hydrateFromDisk(context);
        PanelSliderSyncHelper.syncIfNeeded(context, false);
        invokeStatic(context, "com.belbenix.unitvpro.PanelHighlightsHelper", "syncIfNeeded");
        invokeStatic(context, "com.belbenix.unitvpro.MainTabWarmupHelper", "warmupDuringSync");
        SYNC_COMPLETE.set(true);
    }

    private static void invokeInstance(Object target, String method) {
        try {
            target.getClass().getMethod(method).invoke(target);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable t) {
        }
    }

    /**
     * Calls the public static method(Context) of the named class. A missing class, a missing
     * method, or any exception the method throws is swallowed, so that step is skipped without
     * notice.
     */
    private static void invokeStatic(Context context, String className, String method) {
        try {
            Class<?> c = Class.forName(className);
            java.lang.reflect.Method m = c.getMethod(method, Context.class);
            m.invoke(null, context);
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
        }
    }

    private static void notifyComplete() {
        SYNC_COMPLETE.set(true);
        // The volatile field is read once into a local, so the null check and the get() use the
        // same reference.
        WeakReference<Activity> ref = pendingMain;
        if (ref == null) {
            return;
        }
        final Activity a = ref.get();
        if (a != null && !a.isFinishing()) {
            runRefreshOnUi(a);
        }
    }

    /**
     * isFinishing is checked both before posting and again on the UI thread, because the Activity
     * may start finishing in between.
     */
    private static void runRefreshOnUi(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // The Activity's own listener runs before MainActivityBootstrapHelper. A
                    // Throwable from the listener skips the helper call and is swallowed.
                    if (activity instanceof OnBootstrapListener) {
                        ((OnBootstrapListener) activity).onPanelBootstrapComplete();
                    }
                    MainActivityBootstrapHelper.onPanelBootstrapComplete(activity);
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
