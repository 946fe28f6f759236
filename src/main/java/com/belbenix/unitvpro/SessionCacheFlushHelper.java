/*
 * Flushes caches in stages: the live and VOD/series disk caches first, then, unless the cache
 * guard defers it, the repository cache for the stored login, then the bootstrap mark. Each stage
 * swallows its own errors, so a failure there does not stop later stages.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persiste os caches em disco quando o app vai para segundo plano.
 */
public final class SessionCacheFlushHelper {

    private SessionCacheFlushHelper() {
    }

    public static void flushOnAppBackground(Context context) {
        if (context == null) return;
        // The application context is used for every stage in place of the caller's context.
        Context appCtx = context.getApplicationContext();
        try {
            LiveStreamsDiskCache.saveIfNeeded(appCtx);
            VodSeriesDiskCache.saveIfNeeded(appCtx);
        } catch (Throwable ignored) {
        }
        // When the guard defers, both the repository save and the bootstrap mark are skipped.
        if (DataRepositoryCacheGuard.shouldDeferCacheSave(appCtx)) {
            return;
        }
        try {
            SharedPreferences prefs =
                    appCtx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String dns = safe(prefs.getString("DNS", ""));
            String user = safe(prefs.getString("USER", ""));
            String pass = safe(prefs.getString("PASS", ""));
            // A missing or blank DNS, user or password ends the flush here, which also skips the
            // bootstrap mark.
            if (dns.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                return;
            }
            // The repository is reached by reflection: the UnitVApp Companion field,
            // getInstance(), getRepository(), then saveToCache(Context, dns, user, pass); any
            // missing member lands in the catch below.
            Class<?> appClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
            Object companion = appClass.getField("Companion").get(null);
            Object app = companion.getClass().getMethod("getInstance").invoke(companion);
            Object repository = app.getClass().getMethod("getRepository").invoke(app);
            repository.getClass().getMethod(
                    "saveToCache",
                    Context.class,
                    String.class,
                    String.class,
                    String.class
            ).invoke(repository, appCtx, dns, user, pass);
        } catch (Throwable ignored) {
        }
        // Still reached when saveToCache throws, because that exception is swallowed above.
        CachePolicyHelper.markBootstrapComplete(appCtx);
    }

    private static String safe(String value) {
        // Null becomes empty and whitespace is trimmed, so blank values count as missing.
        return value == null ? "" : value.trim();
    }
}
