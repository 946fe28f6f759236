package com.belbenix.unitvpro;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

class SplashPostPreload$5 implements Runnable {
    @Override
    public void run() {
        // Starts the home background bootstrap only while IptvStreamGate's WeakReference still
        // holds an activity; a cleared reference or a reflection failure does nothing.
        try {
            Field f = Class.forName("com.belbenix.unitvpro.IptvStreamGate")
                .getDeclaredField("mainActivityRef");
            f.setAccessible(true);
            Object o = f.get(null);
            if (o instanceof WeakReference) {
                o = ((WeakReference<?>) o).get();
                if (o instanceof Activity) {
                    Class.forName("com.belbenix.unitvpro.HomeBackgroundBootstrapCoordinator")
                        .getMethod("start", Activity.class)
                        .invoke(null, o);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
