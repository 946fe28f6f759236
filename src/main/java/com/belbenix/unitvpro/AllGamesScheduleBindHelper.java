package com.belbenix.unitvpro;

import android.util.Log;

import org.json.JSONArray;

public final class AllGamesScheduleBindHelper {
    private static final String TAG = "UniTVGamesSchedule";
    public static final int MAX_GAMES_PER_DAY = 50;

    private AllGamesScheduleBindHelper() {
    }

    /**
     * Null yields an empty array. Up to 50 entries, the same instance is returned, not a copy.
     */
    public static JSONArray limitGames(JSONArray source) {
        if (source == null) {
            return new JSONArray();
        }
        int n = source.length();
        if (n <= MAX_GAMES_PER_DAY) {
            return source;
        }
        // For example, 80 games become the first 50. Non-object entries are skipped, so fewer than
        // 50 may remain.
        JSONArray limited = new JSONArray();
        for (int i = 0; i < MAX_GAMES_PER_DAY; i++) {
            try {
                limited.put(source.getJSONObject(i));
            } catch (Exception e) {
                Log.w(TAG, "limitGames: " + e.getMessage());
            }
        }
        Log.i(TAG, "limitGames: " + n + " -> " + MAX_GAMES_PER_DAY);
        return limited;
    }

    public static void logBindError(String where, Throwable t) {
        Log.w(TAG, where + ": " + (t != null ? t.getMessage() : "unknown"));
    }
}
