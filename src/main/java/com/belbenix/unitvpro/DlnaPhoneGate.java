/*
 * Decides whether DLNA is offered. It is never offered on a device with the leanback feature or
 * the television UI mode. Otherwise it is offered only when the smallest screen width is under
 * 960dp, and a missing configuration or width counts as enabled.
 */
package com.belbenix.unitvpro;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public final class DlnaPhoneGate {

    private DlnaPhoneGate() {}

    public static boolean isDlnaEnabled(Context context) {
        if (context == null) return false;
        if (isAndroidTvDevice(context)) return false;
        Configuration config = context.getResources().getConfiguration();
        if (config == null) return true;
        int sw = config.smallestScreenWidthDp;
        // For example, 411dp gives true and 960dp or more gives false; 0 or undefined counts as
        // enabled.
        if (sw <= 0) return true;
        return sw < 960;
    }

    private static boolean isAndroidTvDevice(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Throwable ignored) {}
        // Reached when the leanback check is false or throws.
        try {
            UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Throwable ignored) {}
        return false;
    }
}
