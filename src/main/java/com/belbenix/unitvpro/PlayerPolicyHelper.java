/*
 * Decides which background players to shut down as the user moves between tabs and screens: the
 * Novidades showcase player, the live-TV preview, or both. Both are reached by reflection, and a
 * failure is only logged as a warning, so navigation goes on even when a class or method is
 * absent.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.util.Log;

/**
 * Releases or stops background players (Novidades showcase, live preview) when navigating.
 */
public final class PlayerPolicyHelper {

    private static final String TAG = "UniTVPlayerPolicy";

    private PlayerPolicyHelper() {
    }

    public static void releaseNonEssentialPlayers(Activity activity) {
        // A finishing activity is skipped, so neither player is touched once it is closing.
        if (activity == null || activity.isFinishing()) return;
        releaseNovidadesPlayer();
        stopLivePreview(activity, "releaseNonEssential");
    }

    public static void onBrowseTabSelected(Activity activity) {
        releaseNonEssentialPlayers(activity);
    }

    public static void onNovidadesTabSelected(Activity activity) {
        // Only the live preview is stopped here; the showcase player keeps running on its own tab.
        stopLivePreview(activity, "novidadesTab");
    }

    public static void onLiveTabSelected(Activity activity) {
        // Live preview is kept running; only the Novidades player is released.
        releaseNovidadesPlayer();
    }

    public static void beforeDetailsActivity(Activity activity) {
        releaseNonEssentialPlayers(activity);
    }

    private static void releaseNovidadesPlayer() {
        try {
            Class<?> nov = Class.forName("com.belbenix.unitvpro.NovidadesShowcaseHelper");
            nov.getMethod("releasePlayer").invoke(null);
        } catch (Throwable t) {
            Log.w(TAG, "release novidades: " + t.getMessage());
        }
    }

    private static void stopLivePreview(Activity activity, String reason) {
        try {
            Class<?> lp = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer");
            lp.getMethod("stopPreviewForBrowseTab", Object.class).invoke(null, activity);
        } catch (Throwable t) {
            Log.w(TAG, "stopPreview " + reason + ": " + t.getMessage());
        }
    }
}
