package com.belbenix.unitvpro;

class SplashCatalogReadyWaiter$3$2 implements Runnable {
    final com.belbenix.unitvpro.SplashCatalogReadyWaiter$3 this$0;

    SplashCatalogReadyWaiter$3$2(com.belbenix.unitvpro.SplashCatalogReadyWaiter$3 outer) {
        super();
        this.this$0 = outer;
    }

    /**
     * Starts the full LIVE wait for the enclosing runnable's splash, skipped when that activity is
     * finishing.
     */
    public void run() {
        if (!this.this$0.val$splash.isFinishing()) {
            SplashCatalogReadyWaiter.waitForLiveThenOpenMain(this.this$0.val$splash);
        }
    }
}
