/*
 * Persists the live stream format choice in the "APP_PREFS" preferences, the same file P2pSettings
 * uses. The accessors derive the extension, the alternate extension and the label from it. Any
 * stored value other than "ts" is treated as HLS.
 */
package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public final class LiveStreamFormat {
    public static final int $stable = 0;

    public static final LiveStreamFormat INSTANCE = new LiveStreamFormat();

    private static final String KEY = "live_format";

    private static final String M3U8 = "m3u8";

    private static final String PREF_NAME = "APP_PREFS";

    private static final String TS = "ts";

    private LiveStreamFormat() {
    }

    private final SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }

    public final String format(Context context) {
        // Defaults to "m3u8" when nothing was saved, and returns whatever string is stored.
        String stored = INSTANCE.prefs(context).getString(KEY, M3U8);
        return stored == null ? M3U8 : stored;
    }

    public final String extension(Context context) {
        return Objects.equals(INSTANCE.format(context), TS) ? ".ts" : ".m3u8";
    }

    public final String altExtension(Context context) {
        return Objects.equals(INSTANCE.format(context), TS) ? ".m3u8" : ".ts";
    }

    public final String label(Context context) {
        return Objects.equals(INSTANCE.format(context), TS) ? "MPEG-TS (ts)" : "HLS (m3u8)";
    }

    /**
     * Writes with apply(), which updates the in-memory preferences at once, so a later format call
     * already sees the new value.
     */
    public final String toggle(Context context) {
        String newFormat = Objects.equals(INSTANCE.format(context), TS) ? M3U8 : TS;
        INSTANCE.prefs(context).edit().putString(KEY, newFormat).apply();
        return newFormat;
    }
}
