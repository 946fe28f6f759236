/*
 * Frees image memory when the user leaves the games tab. Glide is reached through reflection, so
 * if the library is absent or the call throws, the error is swallowed.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

/** Lightweight hooks between tab switches. */
public final class TabSwitchPerfHelper {

    private TabSwitchPerfHelper() {}

    /** Trims Glide memory when leaving the games tab. */
    public static void onLeavingBrowseTab(Activity activity, String leavingTabId) {
        if (activity == null || leavingTabId == null) {
            return;
        }
        if ("tab_games".equals(leavingTabId)) {
            trimGlideMemory(activity);
        }
    }

    public static void trimGlideMemory(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        try {
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object glide = glideClass.getMethod("get", Context.class).invoke(null, app);
            // 20 is the value of ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, passed as the trim
            // level to Glide.trimMemory.
            glide.getClass().getMethod("trimMemory", int.class).invoke(glide, 20);
        } catch (Throwable ignored) {
        }
    }
}
