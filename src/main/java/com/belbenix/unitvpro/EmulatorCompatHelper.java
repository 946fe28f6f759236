/*
 * Switches an activity's rendering to software when isX86EmulatorWithBrokenGpu matches the device.
 * applyIfNeeded clears the window's hardware-acceleration flag and puts a software layer on the
 * decor view; applyAfterContentView sets only the software layer again once the content view
 * exists. Both do nothing for a null activity or a non-matching device, and both swallow any
 * error.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/** Renderização por software em emuladores x86 com GPU problemática. */
public final class EmulatorCompatHelper {

    private EmulatorCompatHelper() {
    }

    public static void applyIfNeeded(Activity activity) {
        if (activity == null || !isX86EmulatorWithBrokenGpu()) {
            return;
        }
        try {
            // setFlags with value 0 and this mask clears only the hardware-acceleration bit and
            // leaves the other window flags unchanged.
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                decor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Chamar depois de setContentView em emuladores x86. */
    public static void applyAfterContentView(Activity activity) {
        if (activity == null || !isX86EmulatorWithBrokenGpu()) {
            return;
        }
        try {
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                decor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only when some supported ABI contains "x86" and the lowercased Build.HARDWARE contains
     * one of the listed substrings; a null HARDWARE becomes an empty string and never matches.
     */
    static boolean isX86EmulatorWithBrokenGpu() {
        if (!hasX86Abi()) {
            return false;
        }
        String hw = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase() : "";
        return hw.contains("goldfish")
                || hw.contains("ranchu")
                || hw.contains("vbox")
                || hw.contains("nox")
                || hw.contains("ttvm")
                || hw.contains("exynos")
                || hw.contains("qcom")
                || hw.contains("mt")
                || hw.contains("kirin")
                || hw.contains("samsung");
    }

    private static boolean hasX86Abi() {
        if (Build.SUPPORTED_ABIS == null) {
            return false;
        }
        // Matches any ABI containing "x86", so both x86 and x86_64 count; a null entry is skipped.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.toLowerCase().contains("x86")) {
                return true;
            }
        }
        return false;
    }
}
