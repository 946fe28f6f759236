package com.belbenix.unitvpro;

import android.content.Context;

class SplashPostPreload$6 implements Runnable {
    final Context context;

    SplashPostPreload$6(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Warmup failures are swallowed so sync goes on; this uses the application context.
        try {
            MainTabWarmupHelper.warmupDuringSync(context.getApplicationContext());
        } catch (Throwable ignored) {
        }
    }
}
