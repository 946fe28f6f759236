/*
 * Decides whether the splash can open Main without waiting for the API. It reads the IPTV catalog
 * held in memory (DataHolder list sizes), caches on disk and values in the "XTREAM_PREFS"
 * preferences. hydrateFromCache loads disk caches into memory through the app repository and the
 * disk-cache classes, found by reflection, and many checks call it before counting. Most disk
 * checks require non-blank DNS, USER and PASS, and the session checks also need all three panel
 * counts to be positive. Optional classes are reached by reflection, and any failure yields false
 * or a fallback check on the preferences.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/** Cache IPTV em memória para decidir abrir a Main sem esperar a API. */
public final class SplashCatalogHelper {

    private SplashCatalogHelper() {}

    public static int countLiveStreams() {
        // A null list or any Throwable counts as 0, so a failing DataHolder reads as an empty
        // catalog.
        try {
            List<LiveStream> list = DataHolder.INSTANCE.getLiveStreams();
            return list != null ? list.size() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int countLiveCategories() {
        try {
            List<Category> list = DataHolder.INSTANCE.getLiveCategories();
            return list != null ? list.size() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int countMovies() {
        try {
            List<VodStream> movies = DataHolder.INSTANCE.getAllMovies();
            return movies != null ? movies.size() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int countVodCategories() {
        try {
            List<Category> list = DataHolder.INSTANCE.getVodCategories();
            return list != null ? list.size() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean hasUsableCatalog() {
        // Live channels alone make the catalog usable; movies and series are checked separately.
        return countLiveStreams() > 0;
    }

    public static boolean hasMoviesCatalog() {
        return countMovies() > 0;
    }

    public static int countSeries() {
        try {
            List<SeriesStream> list = DataHolder.INSTANCE.getAllSeries();
            return list != null ? list.size() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean hasSeriesCatalog() {
        return countSeries() > 0;
    }

    public static boolean isSplashCatalogReady() {
        return isFullBootstrapReady();
    }

    /** Validade do cache de pôsteres do Browse em disco (7 dias). */
    public static final long BROWSE_POSTERS_DISK_TTL_MS = 7L * 24L * 60L * 60L * 1000L;

    /** Cache persistido para abrir a MainActivity sem refazer o bootstrap IPTV completo. */
    public static boolean hasFullSessionCache(Context ctx) {
        if (ctx == null) {
            return false;
        }
        // Hydration runs first so the readiness check sees disk data already in memory.
        hydrateFromCache(ctx);
        return isFullBootstrapReady(ctx);
    }

    /** Cache relaxado: slider salvo + catálogo em memória ou IPTV em disco. */
    public static boolean hasRelaxedSessionCache(Context ctx) {
        if (ctx == null) {
            return false;
        }
        // Checked before hydrating, so without slider prefs no disk load happens.
        if (!hasPanelSliderPrefs(ctx)) {
            return false;
        }
        hydrateFromCache(ctx);
        if (hasUsableCatalog() && (hasMoviesCatalog() || hasSeriesCatalog())) {
            return true;
        }
        return hasDiskIptvCache(ctx);
    }

    /**
     * Metadados de jogos em cache, exigindo credenciais e slider configurados localmente.
     * Sem o bridge, aceita o JSON salvo com pelo menos 64 caracteres.
     */
    public static boolean hasMetadataSessionCache(Context ctx) {
        if (ctx == null) {
            return false;
        }
        if (!hasXtreamCreds(ctx) || !hasPanelSliderPrefs(ctx)) {
            return false;
        }
        // The preferences fallback runs only when the GamesTabHelper call throws; a stored "[]"
        // fails the 64-character check after trimming.
        try {
            return GamesTabHelper.hasUsableCache(ctx);
        } catch (Throwable t) {
            String raw =
                    ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                            .getString("GAMES_CACHE_JSON", "");
            return raw != null && raw.trim().length() >= 64;
        }
    }

    /** Catálogo live em disco (sem depender da API). */
    public static boolean hasDiskIptvCache(Context ctx) {
        if (ctx == null || !hasXtreamCreds(ctx)) {
            return false;
        }
        android.content.SharedPreferences p =
                ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        String dns = safe(p.getString("DNS", ""));
        String user = safe(p.getString("USER", ""));
        String pass = safe(p.getString("PASS", ""));
        // The file cache of the live list is tried first; the key-value store below is the
        // fallback.
        if (hasLiveFileCache(ctx, dns, user, pass)) {
            return true;
        }
        android.content.SharedPreferences kv =
                ctx.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE);
        if (!kv.contains("live_streams")) {
            return false;
        }
        String cacheKey = safe(kv.getString("cache_account_key", ""));
        // An empty account key accepts the cached list for any account.
        if (cacheKey.isEmpty()) {
            return true;
        }
        // Otherwise the key must equal the trimmed credentials joined by "|", for example "h|u|p".
        return cacheKey.equals(dns + "|" + user + "|" + pass);
    }

    /** Cache em disco suficiente para reabrir a Main sem API. */
    public static boolean hasFullLaunchDiskCache(Context ctx) {
        if (ctx == null || !hasXtreamCreds(ctx) || !hasPanelSliderPrefs(ctx)) {
            return false;
        }
        if (!hasDiskIptvCache(ctx)) {
            return false;
        }
        // Low-RAM devices need only one of: fresh posters, any VOD/series cache, or a bootstrap
        // completed within the last day.
        if (isLowRamDevice(ctx)) {
            return hasBrowsePostersDiskCache(ctx)
                    || hasDiskVodCache(ctx)
                    || CachePolicyHelper.isFresh(
                            ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                                    .getLong("BOOTSTRAP_LAST_COMPLETE_MS", 0L),
                            86400000L);
        }
        android.content.SharedPreferences kv =
                ctx.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE);
        // Other devices need both VOD and series lists in the key-value store plus fresh posters.
        if (!kv.contains("vod_streams") || !kv.contains("series_streams")) {
            return false;
        }
        return hasBrowsePostersDiskCache(ctx);
    }

    private static boolean isLowRamDevice(Context ctx) {
        try {
            Object lowRam =
                    Class.forName("com.belbenix.unitvpro.LowRamDeviceHelper")
                            .getMethod("isLowRam", Context.class)
                            .invoke(null, ctx);
            // A failing lookup or a non-Boolean result counts as not low-RAM.
            return lowRam instanceof Boolean && (Boolean) lowRam;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasBrowsePostersDiskCache(Context ctx) {
        android.content.SharedPreferences p =
                ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        long ts = p.getLong("BROWSE_POSTERS_TS", 0L);
        // A timestamp of 0 means posters were never saved; older than seven days is stale.
        if (ts <= 0 || System.currentTimeMillis() - ts > BROWSE_POSTERS_DISK_TTL_MS) {
            return false;
        }
        // All three poster lists must be present and valid.
        return jsonCacheValid(p.getString("BROWSE_KIDS_POSTERS_JSON", ""))
                && jsonCacheValid(p.getString("BROWSE_EXPLORE_POSTERS_JSON", ""))
                && jsonCacheValid(p.getString("BROWSE_ANIME_POSTERS_JSON", ""));
    }

    /** Reabertura rápida: IPTV e VOD/séries em disco, ou catálogo em memória. */
    public static boolean isFastReopenReady(Context ctx) {
        if (ctx == null || !hasXtreamCreds(ctx) || !hasPanelSliderPrefs(ctx)) {
            return false;
        }
        // The disk checks run without hydrating; hydration happens only when they fail.
        if (hasDiskIptvCache(ctx) && hasDiskVodCache(ctx)) {
            return true;
        }
        hydrateFromCache(ctx);
        return hasUsableCatalog() && (hasMoviesCatalog() || hasSeriesCatalog());
    }

    public static boolean hasDiskVodCache(Context ctx) {
        if (ctx == null || !hasXtreamCreds(ctx)) {
            return false;
        }
        android.content.SharedPreferences p =
                ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        String dns = safe(p.getString("DNS", ""));
        String user = safe(p.getString("USER", ""));
        String pass = safe(p.getString("PASS", ""));
        try {
            Object done =
                    Class.forName("com.belbenix.unitvpro.VodSeriesDiskCache")
                            .getMethod(
                                    "hasAnyCache",
                                    Context.class,
                                    String.class,
                                    String.class,
                                    String.class)
                            .invoke(null, ctx, dns, user, pass);
            // A call that succeeds but returns a non-Boolean gives false; only an exception falls
            // back to the key-value check.
            return done instanceof Boolean && (Boolean) done;
        } catch (Throwable t) {
            android.content.SharedPreferences kv =
                    ctx.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE);
            // In the fallback, either list alone is enough.
            return kv.contains("vod_streams") || kv.contains("series_streams");
        }
    }

    private static boolean jsonCacheValid(String json) {
        // More than four characters rejects values such as "[]" or "null".
        return json != null && json.length() > 4;
    }

    private static boolean hasXtreamCreds(Context ctx) {
        android.content.SharedPreferences p =
                ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        // Values are trimmed, so whitespace-only credentials count as missing.
        return !safe(p.getString("DNS", "")).isEmpty()
                && !safe(p.getString("USER", "")).isEmpty()
                && !safe(p.getString("PASS", "")).isEmpty();
    }

    private static boolean hasPanelSliderPrefs(Context ctx) {
        android.content.SharedPreferences p =
                ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        return p.getInt("PANEL_HIGHLIGHT_COUNT", 0) > 0
                && p.getInt("PANEL_MOVIE_BANNER_COUNT", 0) > 0
                && p.getInt("PANEL_SERIES_BANNER_COUNT", 0) > 0;
    }

    /** A Main pode abrir assim que houver canais live no catálogo. */
    public static boolean isMainOpenReady(Context ctx) {
        if (ctx == null) {
            return false;
        }
        hydrateFromCache(ctx);
        return hasUsableCatalog();
    }

    /** Destino rápido quando catálogo ou jogos já estão em cache. */
    public static boolean isSplashGateFast(Context ctx) {
        // Short-circuits in this order, so the hydration in isMainOpenReady has already run before
        // the later checks.
        return isMainOpenReady(ctx)
                || hasMetadataSessionCache(ctx)
                || isFastReopenReady(ctx);
    }

    public static boolean isFullBootstrapReady() {
        return isFullBootstrapReady(getAppContext());
    }

    public static boolean isFullBootstrapReady(Context ctx) {
        if (ctx == null) {
            // Without an application context, it falls back to the in-memory rule: live channels
            // plus movies or series.
            return hasUsableCatalog() && (hasMoviesCatalog() || hasSeriesCatalog());
        }
        return LegacySplashBootstrapHelper.isFullBootstrapReady(ctx);
    }

    public static boolean isLegacyBootstrapReady() {
        return isFullBootstrapReady();
    }

    private static Context getAppContext() {
        return getAppContextForBootstrap();
    }

    public static Context getAppContextForBootstrap() {
        try {
            // Any reflection failure or non-Context instance yields null, which callers treat as
            // "no context".
            Object comp =
                    Class.forName("com.belbenix.unitvpro.UnitVApp")
                            .getField("Companion")
                            .get(null);
            Object app = comp.getClass().getMethod("getInstance").invoke(comp);
            if (app instanceof Context) {
                return ((Context) app).getApplicationContext();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Tenta carregar categorias + canais do cache disco para DataHolder. */
    public static boolean hydrateFromCache(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            android.content.SharedPreferences p =
                    ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String dns = safe(p.getString("DNS", ""));
            String user = safe(p.getString("USER", ""));
            String pass = safe(p.getString("PASS", ""));
            // Without complete credentials no cache key can be built, so nothing is loaded.
            if (dns.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                return false;
            }

            Object comp =
                    Class.forName("com.belbenix.unitvpro.UnitVApp")
                            .getField("Companion")
                            .get(null);
            Object app = comp.getClass().getMethod("getInstance").invoke(comp);
            Object repo = app.getClass().getMethod("getRepository").invoke(app);
            // getDeclaredMethod searches only the repository's own runtime class; setAccessible
            // lets a non-public method be called.
            java.lang.reflect.Method loadCache =
                    repo.getClass()
                            .getDeclaredMethod(
                                    "loadFromCache",
                                    Context.class,
                                    String.class,
                                    String.class,
                                    String.class);
            loadCache.setAccessible(true);
            Object result =
                    loadCache.invoke(
                            repo,
                            ctx.getApplicationContext(),
                            dns,
                            user,
                            pass);
            boolean ok = result instanceof Boolean && (Boolean) result;

            // The live and VOD loaders each run in their own try, so one failing does not skip the
            // other, and either can turn the result true.
            try {
                Object liveOk =
                        Class.forName("com.belbenix.unitvpro.LiveStreamsDiskCache")
                                .getMethod(
                                        "hydrateIfNeeded",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        String.class)
                                .invoke(null, ctx.getApplicationContext(), dns, user, pass);
                if (liveOk instanceof Boolean && (Boolean) liveOk) {
                    ok = true;
                }
            } catch (Throwable ignored) {
            }

            try {
                Object vodOk =
                        Class.forName("com.belbenix.unitvpro.VodSeriesDiskCache")
                                .getMethod(
                                        "hydrateIfNeeded",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        String.class)
                                .invoke(null, ctx.getApplicationContext(), dns, user, pass);
                if (vodOk instanceof Boolean && (Boolean) vodOk) {
                    ok = true;
                }
            } catch (Throwable ignored) {
            }

            // Also true when memory already held data even though every loader returned false.
            return ok || countLiveStreams() > 0 || countMovies() > 0 || countSeries() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Alinha DataHolder.dataLoaded com o cache já em memória. */
    public static void syncDataLoadedFlag() {
        // Only ever sets the flag to true; it never clears it.
        if (isMainOpenReady(getAppContextForBootstrap())
                || SplashVisualReadyHelper.isVisualHomeReady(getAppContextForBootstrap())) {
            DataHolder.INSTANCE.setDataLoaded(true);
        }
    }

    /**
     * Após usePreloadedData: hidrata do cache e, se o catálogo seguir vazio,
     * força a recarga de categorias/canais na Activity.
     */
    public static void afterUsePreloadedData(Activity activity) {
        if (activity == null) {
            return;
        }
        // A catalog already in memory needs no work; hydration is tried before any refresh is
        // forced.
        if (hasUsableCatalog()) {
            return;
        }
        hydrateFromCache(activity);
        if (hasUsableCatalog()) {
            return;
        }
        try {
            // Looked up on the activity's own runtime class; loadCategoriesAndChannels is tried
            // only if this lookup or call throws.
            java.lang.reflect.Method refresh =
                    activity.getClass().getDeclaredMethod("triggerFullCatalogRefresh");
            refresh.setAccessible(true);
            refresh.invoke(activity);
        } catch (Throwable t) {
            try {
                java.lang.reflect.Method load =
                        activity.getClass().getDeclaredMethod("loadCategoriesAndChannels");
                load.setAccessible(true);
                load.invoke(activity);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean hasLiveFileCache(
            Context ctx, String dns, String user, String pass) {
        try {
            Object ok =
                    Class.forName("com.belbenix.unitvpro.LiveStreamsDiskCache")
                            .getMethod(
                                    "hasCache",
                                    Context.class,
                                    String.class,
                                    String.class,
                                    String.class)
                            .invoke(null, ctx, dns, user, pass);
            // A non-Boolean result or any failure counts as no cache.
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String safe(String s) {
        // Null becomes "", and other values are trimmed, so every emptiness check treats blanks as
        // missing.
        return s == null ? "" : s.trim();
    }
}
