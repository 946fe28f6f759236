/*
 * Detects Fire TV hardware from the build manufacturer and model and caches the answer for the
 * life of the process.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Build;

public final class FireTvDeviceHelper {

    private FireTvDeviceHelper() {}

    private static volatile Boolean sFireTv = null;

    public static boolean isFireTv(Context context) {
        if (sFireTv != null) {
            return sFireTv;
        }
        final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        final String model = Build.MODEL != null ? Build.MODEL : "";
        // Case is ignored, so a manufacturer of "amazon" or a model such as "aftxyz" both give
        // true.
        boolean result = manufacturer.equalsIgnoreCase("Amazon")
                || model.regionMatches(true, 0, "AFT", 0, 3);
        sFireTv = result;
        return result;
    }
}
