package com.belbenix.unitvpro;

class SplashPostPreload$2$1 implements Runnable {
    final SplashPostPreload$2 outer;

    SplashPostPreload$2$1(SplashPostPreload$2 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Skips the open if the splash started finishing before this ran.
        if (!outer.val$splash.isFinishing()) SplashPostPreload.openMainFromSplash(outer.val$splash);
    }
}
