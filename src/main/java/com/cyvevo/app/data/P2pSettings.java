/*
 * Stores a single on/off flag in "APP_PREFS". It is on when never set, and toggle flips and
 * persists it.
 */
package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class P2pSettings {
    public static final int $stable = 0;

    public static final P2pSettings INSTANCE = new P2pSettings();

    private static final String KEY = "p2p_enabled";

    private static final String PREF_NAME = "APP_PREFS";

    private P2pSettings() {
    }

    private final SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }

    public final boolean isEnabled(Context context) {
        return INSTANCE.prefs(context).getBoolean(KEY, true);
    }

    public final boolean toggle(Context context) {
        boolean nextEnabled = !INSTANCE.isEnabled(context);
        INSTANCE.prefs(context).edit().putBoolean(KEY, nextEnabled).apply();
        return nextEnabled;
    }

    public final String label(Context context) {
        // The first label is shown when enabled, the second when disabled.
        return INSTANCE.isEnabled(context) ? "P2P (mesh)" : "Direto (IPTV)";
    }
}
