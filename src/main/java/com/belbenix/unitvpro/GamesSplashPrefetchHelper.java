/*
 * Hands the league and team image URLs of the first few cached games to GlidePreloadHelper during
 * the games splash. It reads the games JSON cached in XTREAM_PREFS and passes it through
 * GameMatchVisualDemoHelper.patchGamesListJson. It then collects image URLs from at most
 * PREFETCH_GAMES entries into a set and preloads each one with the application context. Every
 * failure is logged and swallowed.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pré-carrega escudos e imagens de liga do cache local durante a splash Jogos.
 */
public final class GamesSplashPrefetchHelper {

    private static final String TAG = "UniTVGames";
    private static final String PREFS = "XTREAM_PREFS";
    private static final String KEY_JSON = "GAMES_CACHE_JSON";
    private static final int PREFETCH_GAMES = 4;

    private GamesSplashPrefetchHelper() {}

    public static void prefetchFromCache(Context ctx) {
        if (ctx == null) return;
        try {
            String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_JSON, "");
            // A cached value shorter than 64 characters counts as no usable cache, so empty or
            // tiny strings are never parsed.
            if (raw == null || raw.length() < 64) return;
            raw = GameMatchVisualDemoHelper.patchGamesListJson(raw);
            if (raw == null || raw.isEmpty()) return;
            JSONArray arr = new JSONObject(raw).optJSONArray("jogos");
            if (arr == null || arr.length() == 0) return;

            // The HashSet removes duplicates, so a league shared by several games is preloaded
            // once. Four games give at most 12 URLs, or 9 when all four share one league.
            Set<String> urls = new HashSet<>();
            // With fewer cached games than PREFETCH_GAMES, all of them are scanned; for example, 2
            // games scan indexes 0 and 1.
            int max = Math.min(PREFETCH_GAMES, arr.length());
            for (int i = 0; i < max; i++) {
                // Null entries and missing nested objects are skipped inside collectUrls and
                // addImg.
                collectUrls(arr.optJSONObject(i), urls);
            }
            Context app = ctx.getApplicationContext();
            for (String u : urls) {
                preloadUrl(app, u);
            }
            Log.i(TAG, "prefetch splash: " + urls.size() + " imagens");
        } catch (Throwable t) {
            Log.w(TAG, "prefetch splash: " + t.getMessage());
        }
    }

    private static void collectUrls(JSONObject match, Set<String> out) {
        if (match == null) return;
        addImg(out, GameJsonCompat.optNested(match, "liga"), "img");
        addImg(out, GameJsonCompat.optNested(match, "time1"), "img");
        addImg(out, GameJsonCompat.optNested(match, "time2"), "img");
    }

    private static void addImg(Set<String> out, JSONObject o, String key) {
        if (o == null) return;
        // A missing "img" key becomes "" before resolving, and only non-empty resolved URLs are
        // kept.
        String url = GameImageUrl.resolve(o.optString(key, ""));
        if (!url.isEmpty()) out.add(url);
    }

    private static void preloadUrl(Context ctx, String url) {
        GlidePreloadHelper.preloadGameShield(ctx, url);
    }
}
