/*
 * Turns D-pad presses into quality-variant switches while the expanded live preview overlay is
 * showing in MainActivity. handleKey returns true only when the switch call reports it handled the
 * key, so other keys and states reach normal handling.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Baixo/esquerda/direita no Live Expand alternam variantes (TNT, HBO, …) sem sair do overlay.
 */
public final class LiveExpandQualityKeyHelper {

    private LiveExpandQualityKeyHelper() {
    }

    public static boolean handleKey(Activity activity, int keyCode) {
        if (activity == null || !isExpandedPreviewOverlay()) {
            return false;
        }
        if (!"MainActivity".equals(activity.getClass().getSimpleName())) {
            return false;
        }
        // Down passes direction 0, left passes -1 and right passes 1 to the switch call.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return LivePreviewPlayerHelper.switchLiveQualityVariant(activity, 0);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return LivePreviewPlayerHelper.switchLiveQualityVariant(activity, -1);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return LivePreviewPlayerHelper.switchLiveQualityVariant(activity, 1);
        }
        return false;
    }

    private static boolean isExpandedPreviewOverlay() {
        // Reads the overlay state by reflection. Any failure, such as a missing class or method,
        // counts as not expanded.
        try {
            Class<?> expand = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object v = expand.getMethod("isExpandedPreviewOverlay").invoke(null);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
