/*
 * Keeps at most one Wi-Fi multicast lock per instance. acquire does nothing while the field is
 * set. release frees a held lock and clears the field so acquire can run again.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Mantém um WifiManager.MulticastLock enquanto o DLNA precisa de multicast.
 */
public final class DlnaMulticastHelper {

    private WifiManager.MulticastLock lock;

    public void acquire(Context context) {
        if (context == null || lock != null) return;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            // The field is set before acquire, so if acquire throws, later acquire calls still
            // return early until release.
            lock = wifi.createMulticastLock("UniTVDlna");
            lock.setReferenceCounted(false);
            lock.acquire();
        } catch (Throwable ignored) {}
    }

    public void release() {
        if (lock == null) return;
        try {
            if (lock.isHeld()) lock.release();
        } catch (Throwable ignored) {}
        lock = null;
    }
}
