package com.belbenix.unitvpro;

import android.content.Context;

/**
 * Bootstrap da splash pelo DataHolder: catálogo completo quando há canais live e filmes ou
 * séries (da memória ou do cache em disco).
 */
public final class LegacySplashBootstrapHelper {

    private static final long POLL_MS = 200L;

    private LegacySplashBootstrapHelper() {}

    /** Bloqueia (fora da main thread) até o catálogo completo chegar ou capMs passar. */
    public static void ensureBlockingDuringSplash(Context context, long capMs) {
        if (context == null) return;
        long deadline = System.currentTimeMillis() + capMs;
        while (!isFullBootstrapReady(context) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The disk cache is read into DataHolder only while memory lacks the catalog. */
    public static boolean isFullBootstrapReady(Context context) {
        if (!hasFullCatalog()) SplashCatalogHelper.hydrateFromCache(context);
        return hasFullCatalog();
    }

    private static boolean hasFullCatalog() {
        return SplashCatalogHelper.hasUsableCatalog()
                && (SplashCatalogHelper.hasMoviesCatalog() || SplashCatalogHelper.hasSeriesCatalog());
    }

    /** Com o catálogo já no DataHolder, marca o aquecimento das abas da Main como feito na splash. */
    public static void markMainWarmupFromDataHolder(Context context) {
        if (context == null || !SplashCatalogHelper.hasUsableCatalog()) return;
        MainTabWarmupHelper.onSplashBootstrapComplete(context.getApplicationContext());
    }
}
