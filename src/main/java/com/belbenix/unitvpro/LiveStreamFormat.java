/*
 * Stores the live container choice in APP_PREFS under live_format: "ts" selects MPEG-TS, and any
 * other or missing value means HLS. The extension and label getters read it, and toggleLiveFormat
 * flips it. A null context returns the HLS default without touching preferences.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;

public final class LiveStreamFormat {

    private LiveStreamFormat() {}

    public static String getLiveExtension(Context ctx) {
        if (ctx == null) return ".m3u8";
        SharedPreferences p = ctx.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        return "ts".equals(p.getString("live_format", "m3u8")) ? ".ts" : ".m3u8";
    }

    public static String getLiveFormatLabel(Context ctx) {
        if (ctx == null) return "HLS (m3u8)";
        SharedPreferences p = ctx.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        return "ts".equals(p.getString("live_format", "m3u8")) ? "MPEG-TS (ts)" : "HLS (m3u8)";
    }

    public static String toggleLiveFormat(Context ctx) {
        // Returns "m3u8" without saving anything.
        if (ctx == null) return "m3u8";
        SharedPreferences p = ctx.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String next = "ts".equals(p.getString("live_format", "m3u8")) ? "m3u8" : "ts";
        // apply updates the in-memory value immediately, so the getters see the new format before
        // the write reaches disk.
        p.edit().putString("live_format", next).apply();
        return next;
    }
}
