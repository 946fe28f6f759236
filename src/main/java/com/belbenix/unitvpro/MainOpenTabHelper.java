/*
 * Carries a one-time "open on Live tab" request from the splash screen to the main activity
 * through the SPLASH_OPEN_TAB key in XTREAM_PREFS. The splash writes "live" while the process-wide
 * initialLiveTabPending flag is still set. applyIfRequested reads the key, clears both the flag
 * and the key, and passes the tab_live view to the activity's private selectTab by reflection.
 * After that, later splash opens in the same process write nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Method;

/**
 * After splash, open MainActivity on Live TV (first open in the process only).
 */
public final class MainOpenTabHelper {

    /**
     * Starts true when the class loads, so the request is honoured once per process.
     */
    private static volatile boolean initialLiveTabPending = true;

    private MainOpenTabHelper() {
    }

    /** Mark Live tab for the next MainActivity open (splash only). */
    public static void prepareLiveTabOnSplashOpen(Activity splash) {
        if (splash == null || !initialLiveTabPending) {
            return;
        }
        SharedPreferences prefs = splash.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("SPLASH_OPEN_TAB", "live").apply();
    }

    /**
     * Apply pending tab from splash (once), or keep default on
     * subsequent main opens.
     */
    public static void applyIfRequested(Activity main) {
        if (main == null) {
            return;
        }
        SharedPreferences prefs = main.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        String requested = prefs.getString("SPLASH_OPEN_TAB", "");
        if (!initialLiveTabPending && (requested == null || !"live".equals(requested.trim()))) {
            return;
        }
        // Only the value "live", after trimming, acts; a missing key reads as "" and does nothing.
        if (requested == null || !"live".equals(requested.trim())) {
            return;
        }

        // The flag and the key are consumed before the UI work, so a failed lookup below still
        // uses up the request.
        initialLiveTabPending = false;
        prefs.edit().remove("SPLASH_OPEN_TAB").apply();

        try {
            int liveTabId = main.getResources().getIdentifier(
                    "tab_live", "id", main.getPackageName());
            if (liveTabId == 0) {
                return;
            }
            View liveTab = main.findViewById(liveTabId);
            if (liveTab == null) {
                return;
            }
            // getDeclaredMethod finds selectTab only when it is declared on the activity's
            // concrete class. Any failure leaves the default tab.
            Method selectTab = main.getClass().getDeclaredMethod("selectTab", View.class);
            selectTab.setAccessible(true);
            selectTab.invoke(main, liveTab);
        } catch (Throwable ignored) {
        }
    }
}
