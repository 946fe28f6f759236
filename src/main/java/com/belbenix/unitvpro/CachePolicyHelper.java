/*
 * Holds sync intervals and records, in the shared XTREAM_PREFS store, when the splash session and
 * the bootstrap last finished. Its helpers judge a stored time against an interval.
 */
package com.belbenix.unitvpro;

import android.content.Context;

public final class CachePolicyHelper {

    private CachePolicyHelper() {
    }

    public static final String PREFS = "XTREAM_PREFS";
    public static final String KEY_BOOTSTRAP_FINGERPRINT = "BOOTSTRAP_FINGERPRINT";
    public static final String KEY_BOOTSTRAP_LAST_COMPLETE_MS = "BOOTSTRAP_LAST_COMPLETE_MS";
    public static final String KEY_SPLASH_SESSION_DONE_MS = "SPLASH_SESSION_DONE_MS";

    /**
     * 24 h = 86,400,000 ms; the slider, EPG and panel intervals below use the same value.
     */
    public static final long BOOTSTRAP_SKIP_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /** Intervalo em que a sessão da splash marcada como concluída é considerada recente. */
    public static final long SPLASH_HOME_SKIP_INTERVAL_MS = 10L * 60L * 1000L;
    public static final long SLIDER_SYNC_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    public static final long EPG_SYNC_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    public static final long PANEL_SYNC_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    /**
     * commit() writes synchronously, so isSplashSessionFresh sees the new time as soon as this
     * returns.
     */
    public static void markSplashSessionDone(Context ctx) {
        if (ctx == null) return;
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_SPLASH_SESSION_DONE_MS, System.currentTimeMillis())
                .commit();
    }

    /**
     * Fresh for 10 minutes (600,000 ms) after markSplashSessionDone; with no stored time, the
     * default 0 counts as stale.
     */
    public static boolean isSplashSessionFresh(Context ctx) {
        if (ctx == null) return false;
        long last = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_SPLASH_SESSION_DONE_MS, 0L);
        return isFresh(last, SPLASH_HOME_SKIP_INTERVAL_MS);
    }

    /**
     * Zero or negative means never synced. The age limit is exclusive: with maxAgeMs 600,000, an
     * age of 599,999 ms is fresh and an age of 600,000 ms is stale.
     */
    public static boolean isStale(long lastSyncMs, long maxAgeMs) {
        if (lastSyncMs <= 0) return true;
        return System.currentTimeMillis() - lastSyncMs >= maxAgeMs;
    }

    public static boolean isFresh(long lastSyncMs, long maxAgeMs) {
        return !isStale(lastSyncMs, maxAgeMs);
    }

    public static void markBootstrapComplete(Context ctx) {
        if (ctx == null) return;
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_BOOTSTRAP_LAST_COMPLETE_MS, System.currentTimeMillis())
                .commit();
    }
}
