package com.belbenix.unitvpro;

import android.app.Activity;

/** The live-minimal wait's worker: the splash its runnables open Home on. */
class SplashCatalogReadyWaiter$1 {
    final Activity val$splash;

    SplashCatalogReadyWaiter$1(Activity splash) {
        this.val$splash = splash;
    }
}
