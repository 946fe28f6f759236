/*
 * Fills the highlights cache during splash and warms its images, blocking the caller for a bounded
 * time. When XTREAM_PREFS holds no highlight count, it calls PanelHighlightsHelper.awaitSyncIdle
 * and checks again. If the count is still missing, it runs a forced sync on a separate thread. It
 * then prepares the cached items and queues up to 48 distinct poster, backdrop and logo URLs for
 * preloading.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Pré-carrega a faixa Novidades na splash (bloqueante).
 */
public final class NovidadesSplashPrefetchHelper {

    private static final String TAG = "UniTVNovSplash";
    private static final String PREFS = "XTREAM_PREFS";
    private static final int MAX_PRELOAD_IMAGES = 16;

    private NovidadesSplashPrefetchHelper() {
    }

    /**
     * Runs syncing on the calling thread; a forced sync runs on a helper thread and is awaited only
     * within the wait budget. Any Throwable is logged and swallowed, so the caller always continues.
     */
    public static void prefetchBlocking(@Nullable Context context, long maxWaitMs) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        long start = System.currentTimeMillis();
        // The budget never drops below 2000 ms and runs from start, so time spent in awaitSyncIdle
        // counts against it.
        long budget = Math.max(2000L, maxWaitMs);
        try {
            if (!hasPanelCache(app)) {
                PanelHighlightsHelper.awaitSyncIdle(2000L);
                if (!hasPanelCache(app)) {
                    Thread sync = new Thread(() -> {
                        try {
                            PanelHighlightsHelper.syncForcedBlocking(app);
                        } catch (Throwable t) {
                            Log.w(TAG, "forced sync: " + t.getMessage());
                        }
                    }, "NovSplashSync");
                    sync.setDaemon(true);
                    sync.start();
                    // Waits at least 1 ms, because join(0) would wait forever; with a 2000 ms
                    // budget and 1500 ms already elapsed, it waits 500 ms.
                    sync.join(Math.max(1L, budget - (System.currentTimeMillis() - start)));
                }
            }

            // Runs whether or not the forced sync finished in time.
            PanelHighlightsHelper.prepareCachedItemsOnly(app);
            prefetchCachedPosterUrls(app);

            Log.i(TAG, "prefetch ok items=" + NovidadesStripHelper.getCarouselItemCount());
        } catch (Throwable t) {
            Log.w(TAG, "prefetch: " + t.getMessage());
        }
    }

    private static boolean hasPanelCache(@NonNull Context app) {
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return p.getInt("PANEL_HIGHLIGHT_COUNT", 0) > 0;
    }

    private static void prefetchCachedPosterUrls(@NonNull Context app) {
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = p.getInt("PANEL_HIGHLIGHT_COUNT", 0);
        if (count <= 0) return;

        Set<String> urls = new HashSet<>();
        // With a stored count of 20, only slots 0 to 15 are read.
        int n = Math.min(count, MAX_PRELOAD_IMAGES);
        for (int i = 0; i < n; i++) {
            addUrl(urls, p.getString(slotKey("PANEL_HIGHLIGHT_IMG_", i), ""));
            addUrl(urls, p.getString(slotKey("PANEL_HIGHLIGHT_BACKDROP_", i), ""));
            addUrl(urls, p.getString(slotKey("PANEL_HIGHLIGHT_LOGO_", i), ""));
        }
        prefetchUrls(app, urls);
    }

    @NonNull
    private static String slotKey(@NonNull String prefix, int index) {
        return prefix + index;
    }

    private static void addUrl(@NonNull Set<String> out, @Nullable String raw) {
        if (!isValidUrl(raw)) return;
        // Trimming before adding lets the set drop copies that differ only in surrounding spaces.
        out.add(raw.trim());
    }

    private static void prefetchUrls(@NonNull Context app, @NonNull Set<String> urls) {
        for (String url : urls) {
            GlidePreloadHelper.preloadNovidadesPoster(app, url);
        }
    }

    private static boolean isValidUrl(@Nullable String raw) {
        if (raw == null) return false;
        String t = raw.trim();
        return t.length() > 8 && (t.startsWith("http://") || t.startsWith("https://"));
    }
}
