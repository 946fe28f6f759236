/*
 * Applies the deferred Main panel UI (hero banners, slider banners, VOD side posters and the
 * highlights strip) once heavy work has stopped. onPanelBootstrapComplete polls every 900 ms while
 * LivePlaybackLowRamHelper asks for a deferral. It then either hands applyBootstrapUi to
 * LivePreviewLegacyHelper when a bootstrap delay is configured, or runs it at once.
 * applyBootstrapUi repeats the deferral check, because time passes before it runs, and then calls
 * the panel helpers by reflection in a fixed order.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

/**
 * Bootstrap adiado da UI da Main enquanto houver trabalho pesado em andamento.
 */
public final class MainActivityBootstrapHelper {

    private static final String TAG = "PanelBootstrap";

    private MainActivityBootstrapHelper() {}

    /**
     * Polling has no retry cap and stops only when the deferral ends or the activity is null;
     * isFinishing is checked only in applyBootstrapUi.
     */
    public static void onPanelBootstrapComplete(final Activity activity) {
        if (activity == null) {
            return;
        }
        if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(activity)) {
            LivePreviewLegacyHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    onPanelBootstrapComplete(activity);
                }
            }, 900L);
            return;
        }
        // Only whether the delay is positive matters here; postBootstrapUi decides when the
        // runnable actually runs.
        if (LivePreviewLegacyHelper.bootstrapUiDeferMs(activity) > 0L) {
            LivePreviewLegacyHelper.postBootstrapUi(new Runnable() {
                @Override
                public void run() {
                    applyBootstrapUi(activity);
                }
            });
            return;
        }
        applyBootstrapUi(activity);
    }

    private static void applyBootstrapUi(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(activity)) {
            LivePreviewLegacyHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    applyBootstrapUi(activity);
                }
            }, 900L);
            return;
        }
        try {
            // Classes are looked up by name, so a missing class or method throws into the catch; a
            // non-MainActivity caller returns without doing anything.
            Class<?> mainClass = Class.forName("com.belbenix.unitvpro.MainActivity");
            if (!mainClass.isInstance(activity)) {
                return;
            }
            Class<?> pmb = Class.forName("com.belbenix.unitvpro.PanelMainBannerHelper");
            // The slider retry state is reset before the three banners are ensured, so the ensure
            // calls start from a cleared retry state.
            pmb.getMethod("resetSliderRetryState").invoke(null);
            pmb.getMethod("ensureMoviesMainBanner", mainClass).invoke(null, activity);
            pmb.getMethod("ensureSeriesMainBanner", mainClass).invoke(null, activity);
            pmb.getMethod("ensureKidsMainBanner", mainClass).invoke(null, activity);
            Class<?> rot = Class.forName("com.belbenix.unitvpro.MainBannerRotationHelper");
            // invoke returns Object, and Boolean.TRUE.equals treats null or a non-Boolean as
            // false. Movie rotation is also true on the kids container tab, so on that tab both
            // the movie and the kids refresh run.
            if (Boolean.TRUE.equals(rot.getMethod("shouldScheduleMovieRotation", mainClass).invoke(null, activity))) {
                pmb.getMethod("refreshMoviesBannerOnTabShow", mainClass).invoke(null, activity);
            }
            if (Boolean.TRUE.equals(rot.getMethod("shouldScheduleSeriesRotation", mainClass).invoke(null, activity))) {
                pmb.getMethod("refreshSeriesBannerOnTabShow", mainClass).invoke(null, activity);
            }
            if (Boolean.TRUE.equals(rot.getMethod("shouldScheduleKidsRotation", mainClass).invoke(null, activity))) {
                pmb.getMethod("refreshKidsBannerOnTabShow", mainClass).invoke(null, activity);
            }
            // getDeclaredMethod plus setAccessible reaches the method even if it is not public,
            // but only if MainActivity declares it itself rather than inheriting it.
            java.lang.reflect.Method sliders = mainClass.getDeclaredMethod("refreshPanelSliderBanners");
            sliders.setAccessible(true);
            sliders.invoke(activity);
            Class<?> vod = Class.forName("com.belbenix.unitvpro.VodTabBannerHelper");
            vod.getMethod("applyMoviesSidePosters", mainClass).invoke(null, activity);
            vod.getMethod("applySeriesSidePosters", mainClass).invoke(null, activity);
            Class.forName("com.belbenix.unitvpro.PanelHighlightsHelper")
                    .getMethod("applyCachedStrip", Activity.class)
                    .invoke(null, activity);
        } catch (Throwable t) {
            // Nao derruba o painel se algum banner adiado falhar.
        }
    }
}
