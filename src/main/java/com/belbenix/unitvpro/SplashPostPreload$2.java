package com.belbenix.unitvpro;

import android.app.Activity;

/** The games-ready open: the splash its runnable opens Main from. */
class SplashPostPreload$2 {
    final Activity val$splash;

    SplashPostPreload$2(Activity splash) {
        this.val$splash = splash;
    }
}
