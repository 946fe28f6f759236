/*
 * Compares the installed package's version code and last-update time with values kept in a private
 * preferences file, so each app start can tell an upgrade from a reinstall of the same version. An
 * upgrade only resets in-memory game and demo state. A reinstall also deletes cached game JSON and
 * panel/banner slot keys from the Xtream preferences, then starts a background refetch of games.
 * Helpers in other classes are reached only by reflection, and failures there are swallowed or
 * just logged.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Detecta upgrade ou reinstalação do app: no upgrade reseta estados em memória de jogos,
 * na reinstalação também limpa o cache leve de UI/IPTV e re-busca os jogos.
 */
public final class AppUpgradeCacheHelper {

    private static final String TAG = "UniTVUpgrade";
    private static final String META_PREFS = "unitv_upgrade_meta";
    private static final String KEY_LAST_VERSION = "last_version_code";
    private static final String KEY_LAST_INSTALL_MS = "last_install_update_ms";

    /**
     * Preferences file whose game cache and panel/banner keys a reinstall clears.
     */
    private static final String XTREAM = "XTREAM_PREFS";
    /**
     * Number of indexed slots cleared for panel highlights (0 to 23) and for each banner group (0
     * to 11).
     */
    private static final int MAX_PANEL_SLOTS = 24;
    private static final int MAX_BANNER_SLOTS = 12;

    private AppUpgradeCacheHelper() {
    }

    public static void onAppStart(Context context) {
        // Returns early on a null context or a version code of 0 or less, leaving the stored
        // metadata untouched.
        if (context == null) return;
        Context app = context.getApplicationContext();
        int current = readVersionCode(app);
        if (current <= 0) return;

        SharedPreferences meta = app.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE);
        // On first launch nothing is stored yet, so last and lastInstallMs are both 0 and neither
        // flag can be true; the current values are only recorded.
        int last = meta.getInt(KEY_LAST_VERSION, 0);
        long installMs = readLastUpdateTime(app);
        long lastInstallMs = meta.getLong(KEY_LAST_INSTALL_MS, 0L);

        // An upgrade needs a stored version strictly lower than the current one; an equal or lower
        // version is not an upgrade.
        boolean isUpgrade = last > 0 && current > last;
        // A reinstall means the last-update time moved more than 500 ms past the stored one:
        // stored 1000 and now 1600 gives true, now 1400 gives false. An upgrade also moves this
        // time, which is why the upgrade branch is tested first.
        boolean isReinstall = lastInstallMs > 0L && installMs > lastInstallMs + 500L;

        if (isUpgrade) {
            Log.i(TAG, "upgrade " + last + " -> " + current + ", mantendo cache IPTV/UI");
            resetGamesRenderedState();
            resetVisualDemoState();
        } else if (isReinstall) {
            Log.i(TAG, "reinstall detectada (mesmo versionCode), limpeza jogos/UI");
            clearReinstallCaches(app);
        }

        // Both values are written after the checks so the next start compares against this one. A
        // timestamp of 0 (lookup failed) keeps the old stored one. commit() writes synchronously
        // on the calling thread.
        SharedPreferences.Editor ed = meta.edit();
        if (last != current) {
            ed.putInt(KEY_LAST_VERSION, current);
        }
        if (installMs > 0L) {
            ed.putLong(KEY_LAST_INSTALL_MS, installMs);
        }
        ed.commit();
    }

    /**
     * Returns lastUpdateTime in epoch milliseconds, or 0 when the package lookup fails.
     */
    private static long readLastUpdateTime(Context app) {
        try {
            android.content.pm.PackageInfo pi = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pi.lastUpdateTime;
            }
            return pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0L;
        }
    }

    /**
     * On API 28 and later the long version code is narrowed to int; older releases read the int
     * field. Returns 0 on lookup failure, which onAppStart treats as unknown.
     */
    private static int readVersionCode(Context app) {
        try {
            android.content.pm.PackageInfo pi = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /** Reinstalação: limpa cache de UI do Xtream, reseta estados de jogos e re-busca jogos em segundo plano. */
    private static void clearReinstallCaches(Context app) {
        clearXtreamUiCaches(app);
        resetGamesRenderedState();
        resetVisualDemoState();
        refetchGamesCacheAsync(app);
    }

    /** Limpeza completa, incluindo cache de disco do Glide e flags de warmup (não usada). */
    private static void clearLightCaches(Context app) {
        clearXtreamUiCaches(app);
        clearGlideDiskCacheAsync(app);
        resetWarmupFlags();
        resetGamesRenderedState();
        resetVisualDemoState();
        refetchGamesCacheAsync(app);
    }

    /**
     * All removals go into one editor and are committed together; any exception is logged and
     * start-up continues.
     */
    private static void clearXtreamUiCaches(Context app) {
        try {
            SharedPreferences.Editor ed = app.getSharedPreferences(XTREAM, Context.MODE_PRIVATE).edit();
            ed.remove("GAMES_CACHE_JSON");
            ed.remove("GAMES_CACHE_TS");
            clearPanelHighlights(ed);
            clearBannerGroup(ed, "PANEL_MOVIE_BANNER_");
            clearBannerGroup(ed, "PANEL_SERIES_BANNER_");
            clearBannerGroup(ed, "PANEL_KIDS_BANNER_");
            ed.commit();
        } catch (Throwable t) {
            Log.w(TAG, "xtream: " + t.getMessage());
        }
    }

    /**
     * Removes the three summary keys plus sixteen per-slot keys for each index, e.g.
     * PANEL_HIGHLIGHT_ID_0 through PANEL_HIGHLIGHT_ID_23.
     */
    private static void clearPanelHighlights(SharedPreferences.Editor ed) {
        ed.remove("PANEL_HIGHLIGHT_COUNT");
        ed.remove("PANEL_HIGHLIGHT_LAST_SYNC_MS");
        ed.remove("PANEL_HIGHLIGHT_SHOWN_COUNT");
        for (int i = 0; i < MAX_PANEL_SLOTS; i++) {
            ed.remove("PANEL_HIGHLIGHT_TYPE_" + i);
            ed.remove("PANEL_HIGHLIGHT_ID_" + i);
            ed.remove("PANEL_HIGHLIGHT_TITLE_" + i);
            ed.remove("PANEL_HIGHLIGHT_IMG_" + i);
            ed.remove("PANEL_HIGHLIGHT_BADGE_" + i);
            ed.remove("PANEL_HIGHLIGHT_BADGE_LABEL_" + i);
            ed.remove("PANEL_HIGHLIGHT_PREVIEW_" + i);
            ed.remove("PANEL_HIGHLIGHT_LOGO_" + i);
            ed.remove("PANEL_HIGHLIGHT_SYNOPSIS_" + i);
            ed.remove("PANEL_HIGHLIGHT_META_" + i);
            ed.remove("PANEL_HIGHLIGHT_RUNTIME_" + i);
            ed.remove("PANEL_HIGHLIGHT_AGE_" + i);
            ed.remove("PANEL_HIGHLIGHT_GENRES_" + i);
            ed.remove("PANEL_HIGHLIGHT_TMDB_ID_" + i);
            ed.remove("PANEL_HIGHLIGHT_BACKDROP_" + i);
            ed.remove("PANEL_HIGHLIGHT_SHOWN_SLOT_" + i);
        }
    }

    /**
     * Removes a group's count plus its ID, image, title and backdrop keys per index, e.g. prefix
     * PANEL_MOVIE_BANNER_ and index 0 gives PANEL_MOVIE_BANNER_ID_0.
     */
    private static void clearBannerGroup(SharedPreferences.Editor ed, String prefix) {
        ed.remove(prefix + "COUNT");
        for (int i = 0; i < MAX_BANNER_SLOTS; i++) {
            String k = String.valueOf(i);
            ed.remove(prefix + "ID_" + k);
            ed.remove(prefix + "IMG_" + k);
            ed.remove(prefix + "TITLE_" + k);
            ed.remove(prefix + "BACKDROP_" + k);
        }
    }

    /**
     * Glide is found by reflection and its disk cache is cleared on a separate named thread, since
     * Glide's clearDiskCache must not run on the main thread. Any failure, including Glide being
     * absent, is ignored.
     */
    private static void clearGlideDiskCacheAsync(final Context app) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> glide = Class.forName("com.bumptech.glide.Glide");
                    Object g = glide.getMethod("get", Context.class).invoke(null, app);
                    g.getClass().getMethod("clearDiskCache").invoke(g);
                } catch (Throwable ignored) {
                }
            }
        }, "upgrade-glide-clear").start();
    }

    /**
     * Sets the static AtomicInteger WARMED of MainTabWarmupHelper to 0 through forced reflective
     * access. If the field is missing or holds another type, nothing changes.
     */
    private static void resetWarmupFlags() {
        try {
            Class<?> c = Class.forName("com.belbenix.unitvpro.MainTabWarmupHelper");
            Field f = c.getDeclaredField("WARMED");
            f.setAccessible(true);
            Object ai = f.get(null);
            if (ai instanceof AtomicInteger) {
                ((AtomicInteger) ai).set(0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls GamesTabHelper's static clearRenderedState() by name. A missing class or method, or an
     * exception thrown inside it, is ignored.
     */
    private static void resetGamesRenderedState() {
        try {
            Class.forName("com.belbenix.unitvpro.GamesTabHelper").getMethod("clearRenderedState").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls GameMatchVisualDemoHelper's static resetStaticState() by name, and ignores every
     * failure the same way.
     */
    private static void resetVisualDemoState() {
        try {
            Class.forName("com.belbenix.unitvpro.GameMatchVisualDemoHelper")
                    .getMethod("resetStaticState")
                    .invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls GamesTabHelper.warmCacheIfEmpty with the application context on a named background
     * thread, so the caller is not blocked. Failures are only logged.
     */
    private static void refetchGamesCacheAsync(final Context app) {
        if (app == null) return;
        final Context ctx = app.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class.forName("com.belbenix.unitvpro.GamesTabHelper")
                            .getMethod("warmCacheIfEmpty", Context.class)
                            .invoke(null, ctx);
                } catch (Throwable t) {
                    Log.w(TAG, "games refetch: " + t.getMessage());
                }
            }
        }, "upgrade-games-refetch").start();
    }
}
