/*
 * Applies fixed TV display sizing to the Home at three points: before setContentView, after
 * creation and on resume. After creation and on resume it reapplies the fixed display, syncs it to
 * the visible window and applies content scaling. It then resizes the Novidades strip, and after
 * creation also tunes the category strip. Under the legacy preview profile this strip work is
 * posted to the main thread with a delay instead of running at once.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

/**
 * Ajustes de display da Home aplicados na criação e ao retomar;
 * o preview legado é tratado por LivePreviewLegacyHelper.
 */
public final class MainHomeDisplayHelper {

    private MainHomeDisplayHelper() {
    }

    /** Chamar ANTES de setContentView no onCreate da Home. */
    public static void prepareBeforeContentView(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Marca boot ANTES de aplicar o display fixo.
        LivePreviewLegacyHelper.noteMainActivityBoot();
        FixedTvDisplay.apply(activity);
    }

    /** Novidades + coluna de categorias. */
    public static void tuneAfterCreate(final Activity activity) {
        if (activity == null) {
            return;
        }
        FixedTvDisplay.apply(activity);
        FixedTvDisplay.syncFromVisibleWindow(activity);
        FixedTvDisplay.applyFireContentSafeScale(activity);
        // Legacy profile: the strip sizing runs later, and the return keeps the immediate branch
        // below from also running.
        if (LivePreviewLegacyHelper.isLegacyPreviewProfile(activity)) {
            LivePreviewLegacyHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished during the delay, so the deferred work is
                    // skipped then.
                    if (activity.isFinishing()) {
                        return;
                    }
                    // The sizing cache is reset before each apply, so the sizing is computed again
                    // for the current display.
                    NovidadesStripHelper.resetScreenSizingCache();
                    NovidadesStripHelper.applyScreenSizing(activity);
                    MainCategoryStripHelper.tuneAfterCreate(activity);
                }
            }, LivePreviewLegacyHelper.novidadesBindDeferMs(activity) > 0
                    ? LivePreviewLegacyHelper.novidadesBindDeferMs(activity) : 900L);
            return;
        }
        NovidadesStripHelper.resetScreenSizingCache();
        NovidadesStripHelper.applyScreenSizing(activity);
        MainCategoryStripHelper.tuneAfterCreate(activity);
    }

    public static void tuneOnResume(final Activity activity) {
        if (activity == null) {
            return;
        }
        FixedTvDisplay.apply(activity);
        FixedTvDisplay.syncFromVisibleWindow(activity);
        FixedTvDisplay.applyFireContentSafeScale(activity);
        if (LivePreviewLegacyHelper.isLegacyPreviewProfile(activity)) {
            LivePreviewLegacyHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    NovidadesStripHelper.resetScreenSizingCache();
                    NovidadesStripHelper.applyScreenSizing(activity);
                }
            }, 600L);
            return;
        }
        NovidadesStripHelper.resetScreenSizingCache();
        NovidadesStripHelper.applyScreenSizing(activity);
    }

}
