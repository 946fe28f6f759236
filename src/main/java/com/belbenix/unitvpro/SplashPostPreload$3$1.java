package com.belbenix.unitvpro;

class SplashPostPreload$3$1 implements Runnable {
    final SplashPostPreload$3 outer;

    SplashPostPreload$3$1(SplashPostPreload$3 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Launches directly, bypassing the hydrate and readiness checks in openMainFromSplash.
        SplashPostPreload.launchMainActivityNow(outer.val$launchHost, outer.val$splash, outer.val$app);
    }
}
