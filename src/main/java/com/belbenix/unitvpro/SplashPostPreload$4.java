package com.belbenix.unitvpro;

import android.app.Activity;

class SplashPostPreload$4 implements Runnable {
    final Activity splash;

    SplashPostPreload$4(Activity splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        // A finished splash here resets the open state instead of opening main.
        SplashPostPreload.openMainWhenGamesReady(splash);
    }
}
