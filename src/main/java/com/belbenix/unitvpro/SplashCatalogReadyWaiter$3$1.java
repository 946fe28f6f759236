package com.belbenix.unitvpro;

class SplashCatalogReadyWaiter$3$1 implements Runnable {
    final com.belbenix.unitvpro.SplashCatalogReadyWaiter$3 this$0;

    SplashCatalogReadyWaiter$3$1(com.belbenix.unitvpro.SplashCatalogReadyWaiter$3 outer) {
        super();
        this.this$0 = outer;
    }

    /**
     * Opens Home through the catalog-ready path, unless the splash held by the enclosing runnable
     * is finishing.
     */
    public void run() {
        if (!this.this$0.val$splash.isFinishing()) {
            SplashPostPreload.openMainWhenCatalogReady(this.this$0.val$splash);
        }
    }
}
