package com.belbenix.unitvpro;

import android.app.Activity;

/** The main-open wait's worker: the splash its runnables open Home on. */
class SplashCatalogReadyWaiter$3 {
    final Activity val$splash;

    SplashCatalogReadyWaiter$3(Activity splash) {
        this.val$splash = splash;
    }
}
