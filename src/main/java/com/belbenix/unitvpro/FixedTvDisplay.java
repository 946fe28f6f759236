/*
 * Forces every activity's Resources onto one display profile chosen from the real screen: on
 * TV-class devices a fixed 1280x720 dp landscape canvas whose density scales with the panel's
 * landscape width, and on phone-like devices a density clamped to 210–240 dpi over the actual
 * window pixels. install resolves the profile once, applies it and registers an instance for
 * activity lifecycle callbacks, which re-apply it when an activity is created, started and resumed
 * and, on TV, re-measure the decor view after layout. All state lives in static fields shared by
 * every caller, so the latest resolve or sync wins. Splash and login screens on phone-like devices
 * switch into an auth mode that follows the current orientation instead of forcing landscape.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TV devices get a fixed 1280x720 dp (sw600-style) canvas with density scaled from the physical
 * landscape width; phone-like devices get adaptive dp sizing from the real display pixels.
 */
public final class FixedTvDisplay implements Application.ActivityLifecycleCallbacks {

    /** Tag marking a content root that already carries the Fire TV scale. */
    private static final String FIRE_SCALE_APPLIED_TAG = "unitv_fire_scale_applied";
    /**
     * Uniform scale given to the first child of the content root on Fire TV, and also folded into
     * layoutWidthPx and layoutHeightPx; for example 1920 px becomes round(1843.2) = 1843 px.
     */
    public static final float FIRE_TV_CONTENT_SCALE = 0.96f;

    /** Reference device: 1920x1080 at 240 dpi => 1280x720 dp. */
    private static final int W1080 = 1920;
    private static final int H1080 = 1080;
    /**
     * 1920 px at 240 dpi gives density 1.5, and 1920 / 1.5 = 1280 dp, the logical canvas width; TV
     * dpi scales linearly from this pair.
     */
    private static final int TARGET_DPI_TV = 240;

    /** Phones / foldables — not Android TV. */
    private static final int TARGET_DPI_MIN = 210;
    /**
     * Clamp bounds for adaptive density; with the baseline formula round(width / 8), any landscape
     * width under 1676 px falls below 210 and is lifted to it.
     */
    private static final int TARGET_DPI_MAX = 240;
    /**
     * A real landscape width at or above this many pixels rules out the phone-like profile,
     * whatever smallestScreenWidthDp says.
     */
    private static final int TV_LANDSCAPE_MIN_PX = 1024;
    /**
     * At or below this API level wrapDisplayContext writes the profile into the base context's
     * Resources and returns that context unwrapped.
     */
    private static final int LEGACY_WRAP_MAX_SDK = 16;

    /**
     * Both evaluate to 1280 and 720; on TV the 720 dp height also serves as the smallest screen
     * width, which is at least 600.
     */
    private static final int LOGICAL_WIDTH_DP = Math.round(1280f * 1f);
    private static final int LOGICAL_HEIGHT_DP = Math.round(720f * 1f);

    /**
     * Guards install so the profile is resolved and the callback instance registered only once per
     * process, even if several threads call it.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);

    /** True once the measured window size changed the cached metrics. */
    private static volatile boolean windowMetricsSynced = false;

    /** Design canvas. */
    private static int targetWidth = W1080;
    /**
     * On TV the design canvas stays 1920x1080; on adaptive profiles both fields take the usable
     * window, or on auth screens the real display in its current orientation.
     */
    private static int targetHeight = H1080;
    /** Landscape physical panel or app window size once post-render sync runs. */
    private static int physicalWidthPx = W1080;
    private static int physicalHeightPx = H1080;
    /**
     * activeDpi drives every density written by applyWithDpi; layoutScale is always activeDpi /
     * 240, so 210 dpi gives 0.875.
     */
    private static int activeDpi = TARGET_DPI_TV;
    private static float layoutScale = 1f;
    /** Phone DPI compensation — not fixed 1920×1080 TV. */
    private static boolean adaptiveProfile = false;
    /** Set while a splash/login screen is shown on an adaptive profile. */
    private static volatile boolean authScreenMode = false;

    private FixedTvDisplay() {}

    /**
     * Resolution must run before apply, since apply reads activeDpi and the profile flag; the null
     * check and compare-and-set turn repeated or null calls into no-ops.
     */
    public static void install(Application app) {
        if (app == null || !INSTALLED.compareAndSet(false, true)) {
            return;
        }
        resolveTargetFromPhysicalDisplay(app);
        if (!adaptiveProfile) {
            // Logged only for the TV profile; adaptive installs stay silent.
            Log.i(TAG, "tv canvas " + physicalWidthPx + "x" + physicalHeightPx
                    + "px @" + activeDpi + "dpi => " + LOGICAL_WIDTH_DP + "x" + LOGICAL_HEIGHT_DP
                    + "dp sw600");
        }
        apply(app);
        // The registered instance holds no state of its own; every callback works on the static
        // fields.
        app.registerActivityLifecycleCallbacks(new FixedTvDisplay());
    }

    public static int getTargetWidthPx() {
        return targetWidth;
    }

    public static int getTargetHeightPx() {
        return targetHeight;
    }

    public static int getPhysicalWidthPx() {
        return physicalWidthPx;
    }

    public static int getPhysicalHeightPx() {
        return physicalHeightPx;
    }

    /** Same as {@link #isAdaptiveProfile()}. */
    public static boolean is720Profile() {
        // Returns the adaptive flag itself, so it is true on phone-like devices and false on the
        // TV canvas.
        return adaptiveProfile;
    }

    /** True on phones / foldables where adaptive dp was chosen over fixed TV 1920×1080. */
    public static boolean isAdaptiveProfile() {
        return adaptiveProfile;
    }

    /**
     * True while SplashActivity or LoginActivity is shown on an adaptive profile.
     */
    public static boolean isAuthScreenMode() {
        return authScreenMode;
    }

    /** Call when leaving splash/login so layout helpers stop using auth-screen tuning. */
    public static void setAuthScreenMode(boolean authScreen) {
        // Only this setter and reapplyLandscapeProfile clear the flag; applyForActivity sets it
        // when a splash or login activity runs on an adaptive profile.
        authScreenMode = authScreen;
    }

    /** Density in use: scaled from the physical width (clamped on adaptive profiles). */
    public static int getActiveDpi() {
        return activeDpi;
    }

    public static float getLayoutScale() {
        return layoutScale;
    }

    /** TV layout canvas width in dp. */
    public static int layoutWidthDp() {
        return LOGICAL_WIDTH_DP;
    }

    /** TV layout canvas height in dp. */
    public static int layoutHeightDp() {
        return LOGICAL_HEIGHT_DP;
    }

    /**
     * Visible window width in pixels for Main/Games home scaling.
     * Fire TV applies a global ~96% {@link View#setScaleX} on the root — fold that into px here
     * so {@code dp * density} does not exceed the physical panel and clip widget edges.
     */
    public static int layoutWidthPx(Context context) {
        // Fallback order: the width from readVisibleWidthPx, then the TV physical width, then the
        // design target or 1920; whichever is chosen is shrunk by the Fire TV scale when that
        // applies.
        int w = readVisibleWidthPx(context);
        if (w > 0) {
            return fireSafePx(context, w);
        }
        if (!adaptiveProfile && physicalWidthPx > 0) {
            return fireSafePx(context, physicalWidthPx);
        }
        int fallback = targetWidth > 0 ? targetWidth : W1080;
        return fireSafePx(context, fallback);
    }

    /** Visible window height in pixels (see {@link #layoutWidthPx}). */
    public static int layoutHeightPx(Context context) {
        // Same fallback order as layoutWidthPx, using heights and 1080 as the last resort.
        int h = readVisibleHeightPx(context);
        if (h > 0) {
            return fireSafePx(context, h);
        }
        if (!adaptiveProfile && physicalHeightPx > 0) {
            return fireSafePx(context, physicalHeightPx);
        }
        int fallback = targetHeight > 0 ? targetHeight : H1080;
        return fireSafePx(context, fallback);
    }

    public static boolean usesFireContentScale(Context context) {
        if (context == null || adaptiveProfile) {
            return false;
        }
        // Fire TV scaling is never used on adaptive profiles; on the TV profile the decision rests
        // on FireTvDeviceHelper.
        return com.belbenix.unitvpro.FireTvDeviceHelper.isFireTv(context);
    }

    /** Shrink the content root on Fire TV by {@link #FIRE_TV_CONTENT_SCALE}. */
    public static void applyFireContentSafeScale(final Activity activity) {
        if (!usesFireContentScale(activity)) {
            return;
        }
        final View decor = activity.getWindow() != null
                ? activity.getWindow().getDecorView() : null;
        if (decor == null) {
            return;
        }
        // Posted so layout can run first; the runnable re-posts itself every 80 ms until the
        // content root has a child at least 64 px on each side.
        decor.post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                View contentView = activity.findViewById(android.R.id.content);
                if (!(contentView instanceof ViewGroup)) {
                    return;
                }
                ViewGroup content = (ViewGroup) contentView;
                if (content.getChildCount() == 0) {
                    decor.postDelayed(this, 80L);
                    return;
                }
                View child = content.getChildAt(0);
                // The tag marks a child that is already scaled, so repeated calls from
                // onActivityCreated and syncFromVisibleWindow do not compound 0.96 into about
                // 0.92.
                if (FIRE_SCALE_APPLIED_TAG.equals(child.getTag())) {
                    return;
                }
                int cw = child.getWidth();
                int ch = child.getHeight();
                if (cw < 64 || ch < 64) {
                    decor.postDelayed(this, 80L);
                    return;
                }
                // Centre pivots shrink the child evenly toward the middle; a 1920-wide child loses
                // about 77 px, roughly 38 on each side.
                child.setPivotX(cw / 2f);
                child.setPivotY(ch / 2f);
                child.setScaleX(FIRE_TV_CONTENT_SCALE);
                child.setScaleY(FIRE_TV_CONTENT_SCALE);
                // Clears any vertical offset so the scaled child stays centred.
                child.setTranslationY(0f);
                child.setTag(FIRE_SCALE_APPLIED_TAG);
                Log.i(TAG, "fire content scale " + FIRE_TV_CONTENT_SCALE + " on "
                        + cw + "x" + ch);
            }
        });
    }

    private static int fireSafePx(Context context, int px) {
        // Non-positive sizes and non-Fire devices pass through unchanged; otherwise 1080 becomes
        // round(1036.8) = 1037.
        if (px <= 0 || !usesFireContentScale(context)) {
            return px;
        }
        return Math.round(px * FIRE_TV_CONTENT_SCALE);
    }

    /** Landscape canvas w — e.g. 1920×1080 reference device. */
    private static final int BASELINE_WIDTH = 1920;
    private static final String TAG = "UniTVDisplay";

    /**
     * TV profiles re-read the display on every change, adaptive auth screens refresh from the new
     * orientation, and other adaptive screens keep their cached targets; all three cases then
     * re-apply.
     */
    public static void onConfigurationChanged(Context context) {
        if (context == null) {
            return;
        }
        if (authScreenMode && adaptiveProfile) {
            refreshTargetFromCurrentOrientation(context);
        } else if (!adaptiveProfile) {
            resolveTargetFromPhysicalDisplay(context);
        }
        apply(context);
    }

    /**
     * Call from splash/login; refreshes the target from the current orientation on adaptive
     * profiles, then re-applies the display profile.
     */
    public static void applyForAuthScreen(Context context) {
        if (context == null) {
            return;
        }
        // Does not set the auth flag itself; without an earlier setAuthScreenMode(true) or an auth
        // activity callback it only re-applies the cached profile.
        if (authScreenMode && adaptiveProfile) {
            refreshTargetFromCurrentOrientation(context);
        }
        apply(context);
    }

    /**
     * Leave auth-screen mode and re-resolve the display profile unless the window was already synced.
     */
    public static void reapplyLandscapeProfile(Context context) {
        // Once the window has been synced the stored sizes and dpi are kept; otherwise profile,
        // targets and dpi are recomputed from the display. The configuration is not re-applied
        // here.
        authScreenMode = false;
        if (!windowMetricsSynced) {
            resolveTargetFromPhysicalDisplay(context);
        }
    }

    /**
     * Wrap Activity base context so resources share the same landscape
     * dp/density as {@link #apply(Context)}.
     */
    public static Context wrapDisplayContext(Context base) {
        if (base == null) {
            return null;
        }
        // The profile is refreshed first so the configuration built below uses current sizes and
        // dpi.
        reapplyLandscapeProfile(base);
        // On API 16 and below the profile goes straight into the base context's Resources and the
        // same context is returned.
        if (Build.VERSION.SDK_INT < 17 || Build.VERSION.SDK_INT <= LEGACY_WRAP_MAX_SDK) {
            apply(base);
            return base;
        }
        Resources res = base.getResources();
        // A copy of the current configuration is edited, leaving the base Resources alone;
        // createConfigurationContext then yields a context whose resources carry the TV or
        // adaptive values.
        Configuration cfg = new Configuration(res.getConfiguration());
        fillTvConfiguration(cfg, getActiveDpi(), reportedWidthPx(), reportedHeightPx());
        return base.createConfigurationContext(cfg);
    }

    private static int reportedWidthPx() {
        // Adaptive sizes come from the targets, which may be portrait on auth screens; TV sizes
        // come from the landscape physical panel, falling back to 1920x1080.
        if (adaptiveProfile) {
            return targetWidth;
        }
        return physicalWidthPx > 0 ? physicalWidthPx : W1080;
    }

    private static int reportedHeightPx() {
        if (adaptiveProfile) {
            return targetHeight;
        }
        return physicalHeightPx > 0 ? physicalHeightPx : H1080;
    }

    private static void fillTvConfiguration(Configuration cfg, int dpi, int widthPx, int heightPx) {
        float density = dpi / 160f;
        cfg.densityDpi = dpi;
        // On TV the dp sizes are fixed whatever the pixels, with smallest width 720 dp so sw600
        // resources match; adaptive sizes are pixels over density, e.g. 800 px at 210 dpi (density
        // 1.3125) gives round(609.5) = 610 dp.
        if (!adaptiveProfile) {
            cfg.screenWidthDp = LOGICAL_WIDTH_DP;
            cfg.screenHeightDp = LOGICAL_HEIGHT_DP;
            cfg.smallestScreenWidthDp = LOGICAL_HEIGHT_DP;
        } else {
            // Math.max keeps each dp size at least 1 even for zero targets.
            cfg.screenWidthDp = Math.max(1, Math.round(widthPx / density));
            cfg.screenHeightDp = Math.max(1, Math.round(heightPx / density));
            cfg.smallestScreenWidthDp = Math.min(cfg.screenWidthDp, cfg.screenHeightDp);
        }
        /*
         * Adaptive auth screens follow the window's orientation; everything else stays landscape.
         */
        if (authScreenMode && adaptiveProfile) {
            // Equal sides count as landscape, so a square window reports landscape.
            cfg.orientation = widthPx >= heightPx
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
        } else {
            cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /** Live window size while Activity is alive. */
    private static int readVisibleWidthPx(Context context) {
        // Fallback order: the measured decor width of a live activity; on adaptive auth screens
        // the display width in its current orientation; the cached physical width; the long side
        // of the display metrics; and 0 when none is available.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View decor = activity.getWindow() != null
                    ? activity.getWindow().getDecorView() : null;
            if (decor != null && decor.getWidth() > 0) {
                return decor.getWidth();
            }
        }
        // Auth screens take the raw width so a portrait window is not forced onto its long side.
        if (authScreenMode && adaptiveProfile && context != null && context.getResources() != null) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }
        if (physicalWidthPx > 0) {
            return physicalWidthPx;
        }
        if (context != null && context.getResources() != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return landscapeWidth(dm.widthPixels, dm.heightPixels);
        }
        return 0;
    }

    /**
     * Mirrors readVisibleWidthPx with decor height, raw display height on auth screens, cached
     * physical height, then the short side of the metrics.
     */
    private static int readVisibleHeightPx(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View decor = activity.getWindow() != null
                    ? activity.getWindow().getDecorView() : null;
            if (decor != null && decor.getHeight() > 0) {
                return decor.getHeight();
            }
        }
        if (authScreenMode && adaptiveProfile && context != null && context.getResources() != null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
        if (physicalHeightPx > 0) {
            return physicalHeightPx;
        }
        if (context != null && context.getResources() != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return landscapeHeight(dm.widthPixels, dm.heightPixels);
        }
        return 0;
    }

    /**
     * Orientation-free: the long side counts as width and the short side as height, so 1080x1920
     * portrait metrics give 1920x1080.
     */
    private static int landscapeWidth(int metricWidth, int metricHeight) {
        return Math.max(metricWidth, metricHeight);
    }

    private static int landscapeHeight(int metricWidth, int metricHeight) {
        return Math.min(metricWidth, metricHeight);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Full panel size on API 17 and up, plain metrics below; a missing window manager or display
     * leaves the fields at zero, while an exception reports 1920x1080.
     */
    private static DisplayMetrics readRealMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return dm;
            }
            Display d = wm.getDefaultDisplay();
            if (d == null) {
                return dm;
            }
            if (Build.VERSION.SDK_INT >= 17) {
                d.getRealMetrics(dm);
            } else {
                d.getMetrics(dm);
            }
        } catch (Throwable ignored) {
            dm.widthPixels = W1080;
            dm.heightPixels = H1080;
        }
        return dm;
    }

    /** Usable window below system bars / insets (not always full hardware panel). */
    private static DisplayMetrics readAppMetrics(Context context) {
        // Application-area metrics, which can be smaller than the real panel; any exception yields
        // zero sizes, which makes resolvePhysicalLandscapePx fall back to the real panel.
        DisplayMetrics dm = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return dm;
            }
            Display d = wm.getDefaultDisplay();
            if (d == null) {
                return dm;
            }
            /*
             * Use software metrics (not getRealMetrics).
             */
            d.getMetrics(dm);
        } catch (Throwable ignored) {
            dm.widthPixels = 0;
            dm.heightPixels = 0;
        }
        return dm;
    }

    /**
     * Prefer usable window inset when real panel differs.
     */
    private static int[] resolvePhysicalLandscapePx(Context context) {
        /*
         * Once the window has been measured, keep those values.
         */
        if (windowMetricsSynced && physicalWidthPx > 0 && physicalHeightPx > 0) {
            // After a sync the decor-measured sizes win over anything the display reports.
            return new int[]{physicalWidthPx, physicalHeightPx};
        }
        DisplayMetrics real = readRealMetrics(context);
        DisplayMetrics usable = readAppMetrics(context);
        int realLong = landscapeWidth(real.widthPixels, real.heightPixels);
        int realShort = landscapeHeight(real.widthPixels, real.heightPixels);
        int appLong = landscapeWidth(usable.widthPixels, usable.heightPixels);
        int appShort = landscapeHeight(usable.widthPixels, usable.heightPixels);

        // The usable window replaces the real panel only on the TV profile and only when it is at
        // least 64 px shorter on the long side; real 1920x1080 with usable 1794x1080 returns
        // 1794x1080, which later gives round(224.25) = 224 dpi.
        boolean applyUsableInset = !adaptiveProfile && appLong > 0 && realLong > 0
                && (realLong - appLong) >= 64;
        if (applyUsableInset) {
            Log.i(TAG, "usable " + appLong + "x" + appShort
                    + " (real " + realLong + "x" + realShort + ")");
            // A zero short side from the app metrics falls back to the real short side.
            return new int[]{appLong, appShort > 0 ? appShort : realShort};
        }
        return new int[]{realLong, realShort};
    }

    /** Auth screens: take the target size from the real display in its current orientation. */
    private static void refreshTargetFromCurrentOrientation(Context context) {
        // Width and height keep the display's current orientation, unlike the landscape TV path;
        // dpi uses the long side, so 720x1600 gives round(200) = 200, lifted to 210.
        DisplayMetrics usable = readRealMetrics(context);
        targetWidth = Math.max(1, usable.widthPixels);
        targetHeight = Math.max(1, usable.heightPixels);
        activeDpi = clamp(Math.round(landscapeWidth(usable.widthPixels, usable.heightPixels)
                / (float) BASELINE_WIDTH * TARGET_DPI_TV), TARGET_DPI_MIN, TARGET_DPI_MAX);
        layoutScale = activeDpi / (float) TARGET_DPI_TV;
    }

    private static void resolveTargetFromPhysicalDisplay(Context context) {
        // Runs before adaptiveProfile is recomputed below, so the inset check sees the previous
        // profile, which is false on first install.
        int[] physical = resolvePhysicalLandscapePx(context);
        physicalWidthPx = physical[0];
        physicalHeightPx = physical[1];
        // Non-positive sizes fall back to 1920x1080 so dpi and dp sizes derived from them stay
        // positive.
        if (physicalWidthPx <= 0) {
            physicalWidthPx = W1080;
        }
        if (physicalHeightPx <= 0) {
            physicalHeightPx = H1080;
        }

        DisplayMetrics real = readRealMetrics(context);
        // Profile detection reads the real panel, not the usable window.
        adaptiveProfile = isPhoneLikeDevice(context, real);

        if (adaptiveProfile) {
            // Use usable app window (not bigger real panel) so screenWidthDp matches what you see.
            targetWidth = physicalWidthPx;
            targetHeight = physicalHeightPx;
            // A usable width of 960 px gives round(120) = 120, lifted to the 210 minimum.
            activeDpi = clamp(Math.round(physicalWidthPx / (float) BASELINE_WIDTH * TARGET_DPI_TV),
                    TARGET_DPI_MIN, TARGET_DPI_MAX);
            layoutScale = activeDpi / (float) TARGET_DPI_TV;
        } else {
            // TV keeps the 1920x1080 design canvas and lets dpi absorb the panel size.
            targetWidth = W1080;
            targetHeight = H1080;
            activeDpi = computeTvDpi(context, physicalWidthPx);
            layoutScale = activeDpi / (float) TARGET_DPI_TV;
        }
    }

    private static int computeTvDpi(Context context, int physicalLandscapeWidthPx) {
        if (physicalLandscapeWidthPx <= 0) {
            return TARGET_DPI_TV;
        }
        // Linear in width so the canvas stays 1280 dp wide: 1280 px gives 160 dpi, 1920 px gives
        // 240, 3840 px gives 480; height plays no part.
        return Math.round(physicalLandscapeWidthPx * TARGET_DPI_TV / (float) W1080);
    }

    /**
     * Phones and foldables — not Android TV.
     */
    private static boolean isPhoneLikeDevice(Context context, DisplayMetrics real) {
        // Order matters: the leanback feature or television UI mode wins outright, then a real
        // long side of 1024 px or more; only smaller screens are judged by smallestScreenWidthDp
        // below 600, or by a short side under 600 px when that value is not positive.
        if (isAndroidTvDevice(context)) {
            return false;
        }
        if (landscapeWidth(real.widthPixels, real.heightPixels) >= TV_LANDSCAPE_MIN_PX) {
            return false;
        }
        if (context != null && context.getResources() != null) {
            int smallest = context.getResources().getConfiguration().smallestScreenWidthDp;
            if (smallest > 0) {
                return smallest < 600;
            }
        }
        int shortPx = Math.min(real.widthPixels, real.heightPixels);
        return shortPx > 0 && shortPx < 600;
    }

    private static boolean isAndroidTvDevice(Context context) {
        if (context == null) {
            return false;
        }
        // Each probe has its own try block so an exception from the package manager still lets the
        // UI-mode check run.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null
                    && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isAuthActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Matched by class-name suffix, so a SplashActivity or LoginActivity in any package
        // counts.
        String cls = activity.getClass().getName();
        return cls.endsWith(".SplashActivity") || cls.endsWith(".LoginActivity");
    }

    public static void apply(Context context) {
        // Every public apply variant funnels here with the current activeDpi.
        applyWithDpi(context, getActiveDpi());
    }

    /** Same TV display profile. */
    public static void applyTvUiBoost(Context context) {
        apply(context);
    }

    /** Games tab: shared normalized DPI plus GamesTabDisplayHelper screen sizing. */
    public static void applyGamesHomeBoost(Context context) {
        // The games helper is found by name via reflection; if it is absent or throws, only the
        // shared profile stays applied.
        apply(context);
        if (context instanceof Activity) {
            try {
                Class.forName("com.belbenix.unitvpro.GamesTabDisplayHelper")
                        .getMethod("applyScreenSizing", Activity.class)
                        .invoke(null, (Activity) context);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void applyTvPlayerBoost(Context context) {
        apply(context);
    }

    public static void applyRenewalBoost(Context context) {
        apply(context);
    }

    private static void applyForActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Auth mode is switched on here but never off; leaving splash or login depends on
        // setAuthScreenMode or reapplyLandscapeProfile.
        if (isAuthActivity(activity) && adaptiveProfile) {
            authScreenMode = true;
        }
        if (authScreenMode && adaptiveProfile) {
            refreshTargetFromCurrentOrientation(activity);
        }
        apply(activity);
    }

    private static void applyWithDpi(Context context, int dpi) {
        if (context == null) {
            return;
        }
        Resources res = context.getResources();
        if (res == null) {
            return;
        }
        float density = dpi / 160f;

        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration cfg = new Configuration(res.getConfiguration());

        // Adaptive profiles use the targets as they are; TV uses the visible window, falling back
        // to the physical panel and then the target when a side reads 0.
        int useW;
        int useH;
        if (adaptiveProfile) {
            useW = targetWidth;
            useH = targetHeight;
        } else {
            useW = readVisibleWidthPx(context);
            useH = readVisibleHeightPx(context);
            if (useW <= 0) {
                useW = physicalWidthPx > 0 ? physicalWidthPx : targetWidth;
            }
            if (useH <= 0) {
                useH = physicalHeightPx > 0 ? physicalHeightPx : targetHeight;
            }
        }

        // The metrics are overwritten in full, with both physical dpi values set to the chosen
        // dpi, before configuration and metrics go to updateConfiguration together.
        dm.widthPixels = useW;
        dm.heightPixels = useH;
        dm.densityDpi = dpi;
        dm.density = density;
        dm.scaledDensity = density;
        dm.xdpi = dpi;
        dm.ydpi = dpi;

        fillTvConfiguration(cfg, dpi, useW, useH);
        res.updateConfiguration(cfg, dm);
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        // Called on API 29 and up before onCreate, so the first inflation already sees the
        // profile.
        applyForActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        applyForActivity(activity);
        if (activity != null) {
            // The application context's Resources get the same profile, so code using it sees the
            // same dpi.
            apply(activity.getApplicationContext());
            scheduleEarlyApply(activity);
            applyFireContentSafeScale(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applyForActivity(activity);
        if (!adaptiveProfile) {
            // Only the TV profile re-measures the window on each resume.
            syncFromVisibleWindow(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        applyForActivity(activity);

        // On API 28 and below, until a sync has happened, each start re-reads the display and
        // applies again with the fresh values.
        if (Build.VERSION.SDK_INT <= 28 && !windowMetricsSynced) {
            resolveTargetFromPhysicalDisplay(activity);
            applyForActivity(activity);
        }
    }

    /**
     * Re-apply the profile once the decor view is posted; on API 28 and below also
     * re-apply after 50 ms and sync from the measured window after 200 ms.
     */
    private static void scheduleEarlyApply(final Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        // The first re-apply runs once the decor's queue is processed; on older APIs another apply
        // follows at 50 ms and a window sync at 200 ms.
        decor.post(new Runnable() {
            @Override public void run() {
                applyForActivity(activity);
            }
        });
        if (Build.VERSION.SDK_INT <= 28) {
            decor.postDelayed(new Runnable() {
                @Override public void run() {
                    applyForActivity(activity);
                }
            }, 50L);
            decor.postDelayed(new Runnable() {
                @Override public void run() {
                    syncFromVisibleWindow(activity);
                }
            }, 200L);
        }
    }

    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * Fixed TV profile only — read final window size after relayout and re-apply dp.
     * Adaptive (phone) profiles skip this entirely.
     */
    public static void syncFromVisibleWindow(final Activity activity) {
        // Adaptive profiles return at once; TV windows are read once the decor has a size,
        // re-posting every 80 ms while either side is under 64 px.
        if (activity == null || adaptiveProfile) {
            return;
        }
        final View decor = activity.getWindow() != null
                ? activity.getWindow().getDecorView() : null;
        if (decor == null) {
            return;
        }
        decor.post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                int winW = decor.getWidth();
                int winH = decor.getHeight();
                if (winW < 64 || winH < 64) {
                    decor.postDelayed(this, 80L);
                    return;
                }
                int longSide = landscapeWidth(winW, winH);
                int shortSide = landscapeHeight(winW, winH);

                boolean metricsChanged = false;
                // Differences of 32 px or less count as the same size, so a cached 1920 against a
                // measured 1900 leaves the width alone.
                if (Math.abs(longSide - physicalWidthPx) > 32) {
                    physicalWidthPx = longSide;
                    metricsChanged = true;
                }
                if (Math.abs(shortSide - physicalHeightPx) > 32) {
                    physicalHeightPx = shortSide;
                    metricsChanged = true;
                }
                /*
                 * targetWidth/targetHeight are left unchanged here.
                 */
                int newDpi = computeTvDpi(activity, physicalWidthPx);
                if (newDpi != activeDpi) {
                    activeDpi = newDpi;
                    layoutScale = activeDpi / (float) TARGET_DPI_TV;
                    metricsChanged = true;
                }
                // Nothing changed, so re-applying is skipped but the main screen helpers still
                // refresh.
                if (!metricsChanged) {
                    refreshLayoutsAfterSync(activity);
                    return;
                }
                // Marks the sizes as final so later resolves reuse them instead of the display
                // metrics.
                windowMetricsSynced = true;
                Log.i(TAG, "sync " + longSide + "x" + shortSide
                        + " dpi=" + activeDpi + " canvas=" + LOGICAL_WIDTH_DP + "x"
                        + LOGICAL_HEIGHT_DP + "dp sw=" + LOGICAL_HEIGHT_DP);

                // Both the activity's and the application's Resources get the new dpi, then the
                // content root lays out again and Fire TV scaling is retried for a root not yet
                // tagged.
                apply(activity);
                apply(activity.getApplicationContext());
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    content.requestLayout();
                }
                applyFireContentSafeScale(activity);
                refreshLayoutsAfterSync(activity);
            }
        });
    }

    private static void refreshLayoutsAfterSync(Activity activity) {
        if (activity == null) {
            return;
        }
        // Only activities whose class name ends in .MainActivity get the helper calls; each helper
        // is found by name and its failures are ignored, so one failing does not stop the other.
        if (!activity.getClass().getName().endsWith(".MainActivity")) {
            return;
        }
        try {
            Class.forName("com.belbenix.unitvpro.MainGridLayoutHelper")
                    .getMethod("applyLiveTvDisplayMetrics", Activity.class)
                    .invoke(null, activity);
        } catch (Throwable ignored) {
        }
        try {
            Class.forName("com.belbenix.unitvpro.MainHomeDisplayHelper")
                    .getMethod("tuneOnResume", Activity.class)
                    .invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }
}
