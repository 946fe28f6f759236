/*
 * Chooses the requested screen orientation for auth and main screens from
 * FixedTvDisplay.isAdaptiveProfile. Each method sets FixedTvDisplay's auth-screen mode before
 * requesting an orientation and applies FixedTvDisplay to the activity afterwards. Under the
 * adaptive profile, auth screens lock to the current orientation and the main screen follows the
 * sensor within landscape; otherwise both are fixed to landscape.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

/**
 * Orientação via FixedTvDisplay.setAuthScreenMode conforme o perfil de exibição.
 */
public final class PhoneOrientationHelper {

    private PhoneOrientationHelper() {
    }

    /** Telas de auth: travada na orientacao atual (perfil adaptativo) ou em paisagem. */
    public static void lockAuthToCurrentOrientation(Activity activity) {
        if (activity == null) return;
        if (FixedTvDisplay.isAdaptiveProfile()) {
            FixedTvDisplay.setAuthScreenMode(true);
            activity.setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            FixedTvDisplay.applyForAuthScreen(activity);
        } else {
            FixedTvDisplay.setAuthScreenMode(false);
            activity.setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            FixedTvDisplay.apply(activity);
        }
    }

    /**
     * Behaves exactly like lockAuthToCurrentOrientation, so outside the adaptive profile the
     * screen is still held in landscape.
     */
    public static void allowPortraitOnPhone(Activity activity) {
        lockAuthToCurrentOrientation(activity);
    }

    /**
     * Auth-screen mode is switched off and the landscape profile reapplied before the orientation
     * request, so a main screen opened after an auth screen does not keep the auth setting.
     */
    public static void lockLandscapeForMain(Activity activity) {
        if (activity == null) return;
        FixedTvDisplay.setAuthScreenMode(false);
        FixedTvDisplay.reapplyLandscapeProfile(activity);
        if (FixedTvDisplay.isAdaptiveProfile()) {
            // Adaptativo: paisagem mas sem bloquear rotacao por sensor.
            activity.setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        FixedTvDisplay.apply(activity);
    }
}
