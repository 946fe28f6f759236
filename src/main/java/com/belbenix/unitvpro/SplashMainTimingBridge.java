/*
 * Connects the splash overlay to the main activity: it picks the window background and branding
 * depending on whether the launch intent asks for the overlay, and applies preloaded live and VOD
 * catalogs. Work on the activity goes through reflection by method name with every failure
 * swallowed, so a renamed or missing method silently does nothing. Two static flags record which
 * catalog has been applied and stay set until resetCatalogApplyState, so repeated
 * applyPreloadedWhenReady calls apply each catalog at most once.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Liga o overlay da splash à Main: branding e aplicação do catálogo pré-carregado.
 */
public final class SplashMainTimingBridge {

    /**
     * Static, so they outlive a single activity instance; a new main screen needs
     * resetCatalogApplyState before catalogs can be applied again.
     */
    private static boolean liveAppliedOnMain;
    private static boolean vodAppliedOnMain;

    private SplashMainTimingBridge() {}

    public static void resetCatalogApplyState() {
        liveAppliedOnMain = false;
        vodAppliedOnMain = false;
    }

    public static void applyBeforeSetContent(Activity activity) {
        if (activity == null) return;
        if (SplashOverlayHelper.shouldShow(activity.getIntent())) {
            // In overlay launches the window gets the splash drawable as background before the
            // content view is set; a missing resource leaves the background unchanged.
            int bgRes = activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName());
            if (bgRes != 0) {
                activity.getWindow().setBackgroundDrawableResource(bgRes);
            }
            return;
        }
    }

    public static void onCreateAfterSetContent(Activity activity) {
        // Both calls read the same intent extra: with it the overlay is added and the main
        // background and logo are hidden, without it only the main branding is applied.
        SplashOverlayHelper.showIfNeeded(activity);
        applyBrandingIfNeeded(activity);
    }

    public static void applyBrandingIfNeeded(Activity activity) {
        if (activity == null) return;
        if (SplashOverlayHelper.shouldShow(activity.getIntent())) {
            SplashOverlayHelper.hideMainChromeDuringOverlay(activity);
            return;
        }
        SplashOverlayHelper.applyBrandingOnMain(activity);
    }

    public static void afterShowTvLayout(Activity activity) {
    }

    public static void afterUsePreloadedData(Activity activity) {
        SplashCatalogHelper.afterUsePreloadedData(activity);
    }

    /**
     * Aplicar Live e/ou VOD quando os dados estiverem prontos.
     */
    public static void applyPreloadedWhenReady(Activity activity) {
        if (activity == null) return;
        boolean liveApplied = false;

        if (!liveAppliedOnMain && SplashCatalogHelper.hasUsableCatalog()) {
            // The flag is set before the reflective call, so a failing usePreloadedData is not
            // retried on later calls.
            liveAppliedOnMain = true;
            liveApplied = true;
            try {
                // getDeclaredMethod only finds methods declared on the activity's own runtime
                // class, not inherited ones.
                Method m = activity.getClass().getDeclaredMethod("usePreloadedData");
                m.setAccessible(true);
                m.invoke(activity);
            } catch (Throwable ignored) {}
            ensureLiveCategoriesOnMain(activity);
        }

        // VOD counts as applied once its catalog exists; design content is fetched only when the
        // splash did not already pre-warm the tabs.
        if (!vodAppliedOnMain && SplashCatalogHelper.hasMoviesCatalog()) {
            vodAppliedOnMain = true;
            if (!isLegacyPreloadedVod()) {
                invokeNoArg(activity, "fetchMoviesDesignContent");
                invokeNoArg(activity, "fetchSeriesDesignContent");
            }
        } else if (liveApplied && !vodAppliedOnMain && !SplashCatalogHelper.hasMoviesCatalog()) {
            // Reached when live was applied in this call but no movies catalog exists yet; content
            // is fetched directly without setting vodAppliedOnMain, so a later call with a movies
            // catalog can still apply VOD.
            invokeNoArg(activity, "fetchMoviesDesignContent");
            invokeNoArg(activity, "fetchSeriesDesignContent");
        }
    }

    /** Fallback: carregamento tradicional se o catálogo ainda não estiver pronto. */
    public static void ensureCatalogLoaded(Activity activity) {
        if (activity == null) return;
        // Only overlay launches use this fallback.
        if (!SplashOverlayHelper.shouldShow(activity.getIntent())) return;
        if (SplashCatalogHelper.hasUsableCatalog() && SplashCatalogHelper.hasMoviesCatalog()) {
            applyPreloadedWhenReady(activity);
            return;
        }
        // Unless both catalogs are ready, the activity loads categories and channels itself and
        // the preloaded path is skipped.
        try {
            Method m = activity.getClass().getDeclaredMethod("loadCategoriesAndChannels");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {}
    }

    private static void invokeNoArg(Activity activity, String methodName) {
        try {
            Method m = activity.getClass().getDeclaredMethod(methodName);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {}
    }

    private static void ensureLiveCategoriesOnMain(Activity activity) {
        try {
            Class<?> c = Class.forName("com.belbenix.unitvpro.LiveCategoriesBootstrapHelper");
            c.getMethod("ensureOnMain", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }

    private static boolean isLegacyPreloadedVod() {
        try {
            Class<?> c = Class.forName("com.belbenix.unitvpro.MainTabWarmupHelper");
            Object v = c.getMethod("isSplashPreWarmed").invoke(null);
            // Any reflection failure or non-Boolean result counts as not pre-warmed.
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
