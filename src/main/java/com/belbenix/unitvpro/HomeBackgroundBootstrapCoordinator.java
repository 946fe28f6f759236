package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads what the Home's tabs show once it is open: the live lists, then the movies and series
 * catalogues under the progress strip; every tab is unlocked at the end.
 */
public final class HomeBackgroundBootstrapCoordinator {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long VOD_WAIT_MS = 30_000L;

    /** Set while a bootstrap runs, so a second start does nothing. */
    private static volatile boolean sRunning;

    private HomeBackgroundBootstrapCoordinator() {
    }

    public static void start(final Activity host) {
        if (host == null || host.isFinishing() || sRunning) {
            return;
        }
        sRunning = true;
        HomeBootstrapProgressHelper.begin(host);
        final Context app = host.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainLiveRefreshHelper.ensureLiveAfterMainOpen(app);
                    HomeVodBootstrapHelper.ensureVodNetwork(app);
                    HomeVodBootstrapHelper.waitForMoviesStage(app, host, VOD_WAIT_MS, true);
                    HomeVodBootstrapHelper.waitForSeriesCatalogStage(app, host, VOD_WAIT_MS, true);
                } finally {
                    sRunning = false;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            HomeBootstrapProgressHelper.finish(host);
                        }
                    });
                }
            }
        }, "home-bootstrap").start();
    }
}
