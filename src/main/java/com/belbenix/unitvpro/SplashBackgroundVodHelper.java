/*
 * Runs the VOD and series catalog refresh on one background thread during the splash screen, and
 * skips it when both catalogs are already loaded. The started flag blocks new runs until the
 * current thread finishes.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Process;

/**
 * Coleta VOD/séries em segundo plano na splash.
 */
public final class SplashBackgroundVodHelper {

    private static volatile boolean started;

    private SplashBackgroundVodHelper() {
    }

    public static void start(Context context, String dns, String username, String password) {
        if (context == null || started) return;
        if (SplashCatalogHelper.hasMoviesCatalog() && SplashCatalogHelper.hasSeriesCatalog()) return;
        // Set before the thread starts, so repeat calls during the refresh return early.
        started = true;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Background priority keeps this work from competing with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    SplashVodRefreshRunner.startIfNeeded(app);
                } finally {
                    // Reset in finally, so a later call can start a new refresh even if the runner
                    // throws.
                    started = false;
                }
            }
        }, "splash-bg-vod").start();
    }
}
