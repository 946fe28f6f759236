package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

/** A ready catalog's launch: the host, splash and app context its runnable launches Main with. */
class SplashPostPreload$3 {
    final Activity val$launchHost;
    final Activity val$splash;
    final Context val$app;

    SplashPostPreload$3(Activity launchHost, Activity splash, Context app) {
        this.val$launchHost = launchHost;
        this.val$splash = splash;
        this.val$app = app;
    }
}
