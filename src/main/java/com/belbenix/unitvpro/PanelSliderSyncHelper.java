/*
 * Decides when to refresh slider artwork from the network and runs each refresh under one lock. If
 * preferences hold no movie or series banners, it first fills them from the disk cache, so a
 * recent disk copy can avoid a download. A refresh parses the response, rewrites the banner keys
 * through PanelSliderDiskCache.applyJsonToPrefs, records the request start time and saves the raw
 * text back to disk. Callers choose between a fire-and-forget background thread and a forced sync
 * on the current thread.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public final class PanelSliderSyncHelper {

    private static final String PREFS = "XTREAM_PREFS";
    private static final String SLIDER_URL =
            "https://slider-api.example/unitv/api.php?action=get_slider_artworks";
    private static final String TAG = "PanelSlider";
    /** Intervalo minimo entre sincronizacoes (24h). */
    private static final long SYNC_MIN_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    private static final Object SYNC_LOCK = new Object();
    /**
     * Set while a background thread runs, so repeated calls start no second thread. It is reset in
     * finally so a later call can start one again.
     */
    private static volatile boolean bgSyncStarted = false;

    private PanelSliderSyncHelper() {
    }

    public static boolean hydrateFromDisk(Context context) {
        if (context == null) return false;
        return PanelSliderDiskCache.hydrateToPrefs(context);
    }

    /**
     * Hidrata do disco (se preciso) e atualiza na rede em segundo plano.
     */
    public static void syncInBackgroundIfStale(final Context context) {
        if (context == null || bgSyncStarted) return;
        bgSyncStarted = true;
        // The thread keeps only the application context, not the caller's.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    syncIfNeeded(app, false);
                } finally {
                    bgSyncStarted = false;
                }
            }
        }, "panel-slider-bg").start();
    }

    /** Acessa a rede na thread atual; preferir syncInBackgroundIfStale em contexto de UI. */
    public static void syncForced(Context context) {
        if (context == null) return;
        hydrateFromDisk(context);
        syncIfNeeded(context, true);
    }

    /**
     * Serialized on SYNC_LOCK, so forced and background syncs never fetch at once. The second
     * caller waits and, unless forced, usually finds the data fresh and returns.
     */
    public static void syncIfNeeded(Context context, boolean force) {
        if (context == null) return;
        // Evita varios downloads simultaneos.
        synchronized (SYNC_LOCK) {
            syncIfNeededLocked(context, force);
        }
    }

    private static void syncIfNeededLocked(Context context, boolean force) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Hydrating before the freshness check lets a disk copy under 24 hours old satisfy it
            // and skip the network.
            if (!hasSliderData(prefs)) {
                hydrateFromDisk(context);
                prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            }
            if (!force && !needsSync(prefs)) return;

            // Taken before the request, so the stored sync time is when the fetch began. saveRaw
            // stamps the disk meta with its own, slightly later, time.
            long fetchStart = System.currentTimeMillis();
            String raw = PanelHttp.httpGet(SLIDER_URL);
            // A null or empty response, or any parse failure below, leaves both preferences and
            // the disk cache unchanged.
            if (raw == null || raw.isEmpty()) return;
            Log.i(TAG, "API: " + raw.length() + " bytes");

            JSONObject root = new JSONObject(raw);
            SharedPreferences.Editor editor = prefs.edit();
            PanelSliderDiskCache.applyJsonToPrefs(root, editor);
            editor.putLong("PANEL_SLIDER_LAST_SYNC_MS", fetchStart);
            editor.apply();
            PanelSliderDiskCache.saveRaw(context, raw);
            {
                SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                p.getInt("PANEL_MOVIE_BANNER_COUNT", 0);
                p.getInt("PANEL_SERIES_BANNER_COUNT", 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the movie and series counts are checked, so data holding only kids banners counts as
     * empty here.
     */
    private static boolean hasSliderData(SharedPreferences prefs) {
        return prefs.getInt("PANEL_MOVIE_BANNER_COUNT", 0) > 0
                || prefs.getInt("PANEL_SERIES_BANNER_COUNT", 0) > 0;
    }

    /** True se o cache esta ausente ou teve 24h ou mais desde o ultimo JSON. */
    public static boolean needsNetworkSync(Context context) {
        if (context == null) return true;
        return needsSync(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    private static boolean needsSync(SharedPreferences prefs) {
        if (!hasSliderData(prefs)) return true;
        long last = prefs.getLong("PANEL_SLIDER_LAST_SYNC_MS", 0L);
        if (last <= 0L) return true;
        // Last sync 25 hours ago gives an age of 90,000,000 ms, over the 86,400,000 threshold, so
        // a sync is needed; exactly 24 hours also triggers one.
        long age = System.currentTimeMillis() - last;
        return age >= SYNC_MIN_INTERVAL_MS;
    }

    /**
     * Rewrites image URLs to the 1280 size. The full face-cropped prefix is moved to the other
     * host first, then any remaining face-cropped or w500 path segment is replaced.
     * ".../t/p/w500/x.jpg" becomes ".../t/p/w1280/x.jpg"; null or empty gives "".
     */
    static String normalizeImageUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        return url
                .replace("https://media.themoviedb.org/t/p/w500_and_h282_face/", "https://image.tmdb.org/t/p/w1280/")
                .replace("/w500_and_h282_face/", "/w1280/")
                .replace("/w500/", "/w1280/");
    }
}
