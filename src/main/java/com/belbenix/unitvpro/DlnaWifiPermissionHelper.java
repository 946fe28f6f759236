/*
 * Checks and, if needed, requests the runtime permission used for Wi-Fi device discovery:
 * NEARBY_WIFI_DEVICES on Android 13 and up, fine and coarse location on Android 6 to 12, and
 * nothing below Android 6. The user's answer arrives in the activity's onRequestPermissionsResult
 * under REQ_WIFI_DISCOVERY.
 */
package com.belbenix.unitvpro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/** Permissão de descoberta Wi-Fi (Android 6+). */
public final class DlnaWifiPermissionHelper {

    /**
     * Request code that the calling activity matches in onRequestPermissionsResult.
     */
    public static final int REQ_WIFI_DISCOVERY = 7707;

    private DlnaWifiPermissionHelper() {
    }

    /** @return true se já pode escanear (ou não precisa pedir). */
    public static boolean ensure(Activity activity) {
        // Returns false for a null activity and whenever a request has just been made, so false
        // means scanning must wait for the permission result.
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            activity.requestPermissions(
                    new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                    REQ_WIFI_DISCOVERY);
            return false;
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(
                new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQ_WIFI_DISCOVERY);
        return false;
    }
}
