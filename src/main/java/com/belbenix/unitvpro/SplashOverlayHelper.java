/*
 * Lays the splash layout over the main activity when the launch intent carries the overlay extra,
 * and later fades it away. showIfNeeded hides the main background and top logo, inflates the
 * splash layout into the content area and starts the splash dots with a status message;
 * hideWithFade restores branding, stops the dots, fades the overlay out and removes it before
 * running the caller's callback. The overlay is found again through its view tag, so repeated show
 * calls reuse it and a hide with no overlay just runs the callback.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/** Mantém o layout da splash sobre a Main. */
public final class SplashOverlayHelper {

    public static final String EXTRA_OVERLAY = "unitv_splash_overlay";
    /**
     * findViewWithTag compares tags with equals, so the extra's key string also serves as the
     * overlay's tag.
     */
    private static final String TAG_OVERLAY = EXTRA_OVERLAY;
    private static final long FADE_MS = 320L;

    private SplashOverlayHelper() {}

    public static boolean shouldShow(Intent intent) {
        // A null intent, an absent extra and a false extra all mean no overlay.
        return intent != null && intent.getBooleanExtra(EXTRA_OVERLAY, false);
    }

    public static void showIfNeeded(final Activity activity) {
        if (activity == null || !shouldShow(activity.getIntent())) return;
        hideMainChromeDuringOverlay(activity);
        // An existing overlay is kept and only its status text is refreshed, so a second overlay
        // is never stacked.
        if (activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY) != null) {
            SplashLoadingDotsHelper.showStatus(activity, "Preparando tela inicial...");
            return;
        }

        int layoutRes = activity.getResources().getIdentifier("activity_splash", "layout", activity.getPackageName());
        if (layoutRes == 0) return;

        // Inflated with no parent, so the XML root's layout params are dropped and the
        // MATCH_PARENT params below decide its size.
        View overlay = activity.getLayoutInflater().inflate(layoutRes, null);
        overlay.setTag(TAG_OVERLAY);
        overlay.setAlpha(1f);
        // Clickable so taps land on the overlay instead of the main views under it.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        activity.addContentView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        applyPanelLogoToOverlay(activity, overlay);
        SplashLoadingDotsHelper.showStatus(activity, "Preparando tela inicial...");
    }

    /** Aplica o branding da Main e remove o overlay com fade. */
    public static void hideWithFade(final Activity activity, final Runnable onEnd) {
        if (activity == null) {
            // With no activity or no overlay, onEnd runs at once on the caller's thread.
            if (onEnd != null) onEnd.run();
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        final View overlay = decorView.findViewWithTag(TAG_OVERLAY);
        if (overlay == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        // Branding is applied first so the main background and logo are in place under the overlay
        // as it fades.
        applyBrandingOnMain(activity);
        // Posted to the decor view so the fade starts on the UI thread, after work already queued
        // there.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                runFade(activity, overlay, onEnd);
            }
        });
    }

    private static void runFade(final Activity activity, final View overlay, final Runnable onEnd) {
        // Dots stop before the fade begins.
        SplashLoadingDotsHelper.hide(activity);
        overlay.animate()
                .alpha(0f)
                .setDuration(FADE_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is removed only when the 320 ms fade ends, and onEnd runs
                        // after that; an overlay already detached skips removal.
                        ViewGroup parent = (ViewGroup) overlay.getParent();
                        if (parent != null) {
                            parent.removeView(overlay);
                        }
                        if (onEnd != null) onEnd.run();
                    }
                })
                .start();
    }

    public static void hide(final Activity activity) {
        hideWithFade(activity, null);
    }

    static void hideMainChromeDuringOverlay(Activity activity) {
        setViewVisibility(activity, "main_bg", View.GONE);
        setViewVisibility(activity, "iv_logo_top", View.GONE);
    }

    static void applyBrandingOnMain(Activity activity) {
        if (activity == null) return;
        try {
            Method m = activity.getClass().getDeclaredMethod("applyBranding");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
            // When the activity has no applyBranding method or it throws, the hidden background
            // and logo are simply shown again.
            setViewVisibility(activity, "main_bg", View.VISIBLE);
            setViewVisibility(activity, "iv_logo_top", View.VISIBLE);
        }
    }

    private static void applyPanelLogoToOverlay(Activity activity, View overlay) {
        try {
            Class<?> c = Class.forName("com.belbenix.unitvpro.SplashBrandingHelper");
            // Any failure leaves the overlay's logo as inflated.
            c.getMethod("apply", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }

    private static void setViewVisibility(Activity activity, String idName, int visibility) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // Missing ids or views are skipped silently.
        if (id == 0) return;
        View v = activity.findViewById(id);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }
}
