/*
 * Prepares the app for opening the profile screen, undoes that preparation when the main screen
 * resumes, and loads the profile's background images at a reduced size. prepareBeforeOpen sets
 * sProfileOpened, cancels pending tab reloads, stops live preview and playback, and pauses Glide.
 * On low-RAM devices it also clears the browse images and Glide memory. onMainResume refills
 * emptied top-bar icons and reattaches tab focus. Only when sProfileOpened is set does it clear
 * the flag, resume Glide and schedule the tab reload. Sibling helpers and Glide are reached by
 * reflection, so if a class or method is absent that step is silently skipped.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Prepara a abertura do ecrã de perfil (pausa preview, Glide e, em low-RAM, limpa imagens)
 * e carrega as imagens de fundo do perfil com downsampling.
 */
public final class AccountProfileDisplayHelper {

    private static final String TAG = "UniTVAccountProfile";

    /** Atraso antes de abrir o perfil em dispositivos legacy/low-RAM. */
    private static final long LEGACY_OPEN_DELAY_MS = 220L;

    /**
     * Set by prepareBeforeOpen and consumed once by onMainResume, so the post-profile refresh runs
     * only on the first resume after a profile launch. Volatile makes writes visible to any thread
     * that reads it.
     */
    private static volatile boolean sProfileOpened;
    /**
     * Records whether clearMainBrowseImages found and cleared content_container. It is reset to
     * false by the no-clear branch and by onMainResume.
     */
    private static volatile boolean sBrowseClearedForProfile;

    private AccountProfileDisplayHelper() {}

    /** Abre o perfil de imediato; em legacy/low-RAM abre após o próximo frame e um atraso. */
    public static void startProfileDelayed(final Activity activity, final Intent intent) {
        if (activity == null || intent == null) return;
        // Runs before the branch, so even an immediate start pauses Glide and releases playback
        // first.
        prepareBeforeOpen(activity);
        if (!needsDeferredProfileStart(activity)) {
            activity.startActivity(intent);
            return;
        }
        // In the deferred path, the cleanup runs a second time after the work already queued on
        // the UI thread. The launch then waits LEGACY_OPEN_DELAY_MS (220 ms).
        final View root = activity.getWindow().getDecorView();
        root.post(() -> {
            prepareBeforeOpen(activity);
            root.postDelayed(() -> {
                try {
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    Log.w(TAG, "start profile failed: " + t.getMessage());
                }
            }, LEGACY_OPEN_DELAY_MS);
        });
    }

    /**
     * Looks views up by id, so call it after the profile layout is set. Otherwise the lookups find
     * nothing and both loaders return early.
     */
    public static void afterContentView(final Activity activity) {
        if (activity == null) return;
        Runnable load = () -> {
            loadMainBackground(activity);
            loadSupportPromo(activity);
        };
        if (!needsDeferredProfileStart(activity)) {
            load.run();
            return;
        }
        // Low-RAM or legacy devices decode the images 60 ms later instead of inline.
        activity.getWindow().getDecorView().postDelayed(load, 60L);
    }

    public static void onMainResume(final Activity activity) {
        if (activity == null) return;
        // Runs on every resume, not only after the profile. restoreIcon skips views that still
        // have a drawable, so normal resumes change nothing.
        restoreTopBarIcons(activity);
        reattachCategoryTabFocus(activity);
        if (!sProfileOpened) return;
        sProfileOpened = false;
        if (sBrowseClearedForProfile) {
            sBrowseClearedForProfile = false;
        }
        // The order is: mark the tab helper, resume Glide so new image requests can load, then
        // schedule the reload.
        markPostProfileRefresh(activity);
        resumeGlideRequests(activity);
        schedulePostProfileReload(activity);
    }

    /** Reativa o foco das tabs de categoria ao voltar do perfil. */
    private static void reattachCategoryTabFocus(final Activity activity) {
        try {
            // Invoked by name. If the class or method is missing, or the call throws, the error is
            // swallowed and nothing happens.
            Class c = Class.forName("com.belbenix.unitvpro.MainCategoryTabFocusHelper");
            c.getMethod("reattachAfterProfile", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }

    private static void markPostProfileRefresh(final Activity activity) {
        try {
            Class c = Class.forName("com.belbenix.unitvpro.MainCategoryTabSwitchHelper");
            c.getMethod("markPostProfileRefresh").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    private static void schedulePostProfileReload(final Activity activity) {
        try {
            Class c = Class.forName("com.belbenix.unitvpro.MainCategoryTabSwitchHelper");
            c.getMethod("schedulePostProfileReload", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * May run twice per launch (see startProfileDelayed). Each step is a pause, clear or cancel,
     * so a repeat only repeats the cleanup.
     */
    public static void prepareBeforeOpen(final Context context) {
        if (context == null) return;
        sProfileOpened = true;

        cancelPendingTabReload();
        releaseLivePreview(context);
        stopLivePlaybackHelper(context);
        pauseGlideRequests(context);

        // A hard clear needs both the tab helper's consent and a low-RAM device. A legacy device
        // that is not low-RAM never hard-clears.
        final boolean clearBrowse = shouldHardClearForProfile(context)
                && LowRamDeviceHelper.isLowRam(context);
        if (clearBrowse) {
            // Stays false when the context is not an Activity or content_container is absent, even
            // though Glide memory is still cleared below.
            sBrowseClearedForProfile = clearMainBrowseImages(context);
            clearGlideMemory(context, true);
            requestTrimMemory(context);
            try {
                Runtime.getRuntime().gc();
            } catch (Throwable ignored) {
            }
        } else {
            sBrowseClearedForProfile = false;
        }
    }

    private static void cancelPendingTabReload() {
        try {
            Class c = Class.forName("com.belbenix.unitvpro.MainCategoryTabSwitchHelper");
            c.getMethod("cancelPendingReload").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    private static boolean shouldHardClearForProfile(final Context context) {
        try {
            Class c = Class.forName("com.belbenix.unitvpro.MainCategoryTabSwitchHelper");
            Object v = c.getMethod("shouldHardClearForProfile", Context.class).invoke(null, context);
            // Only an explicit Boolean false disables the clear. A true, a null or a non-Boolean
            // result all yield true.
            return !(v instanceof Boolean && !(Boolean) v);
        } catch (Throwable ignored) {
            // If the helper is missing or throws, the low-RAM/legacy check decides instead.
            return needsDeferredProfileStart(context);
        }
    }

    private static boolean needsDeferredProfileStart(final Context context) {
        return LowRamDeviceHelper.isLowRam(context) || TvCompatProfile.isLegacy();
    }

    private static void stopLivePlaybackHelper(final Context context) {
        try {
            Class c = Class.forName("com.belbenix.unitvpro.LivePlaybackLowRamHelper");
            c.getMethod("onPlaybackStopping", Context.class).invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

    private static void releaseLivePreview(final Context context) {
        try {
            // getMethod finds only public methods, inherited ones included. A context without a
            // public releaseLivePreviewPlayer is skipped.
            Class c = context.getClass();
            c.getMethod("releaseLivePreviewPlayer").invoke(context);
        } catch (Throwable ignored) {
        }
    }

    /** Limpa as ImageViews dentro de content_container para libertar memória. */
    private static boolean clearMainBrowseImages(final Context appCtx) {
        // findViewById needs an Activity, so an application context returns false without clearing
        // anything.
        if (!(appCtx instanceof Activity)) return false;
        Activity act = (Activity) appCtx;
        try {
            // The id is resolved by name at runtime. 0 means the resource does not exist.
            int rootId = act.getResources().getIdentifier(
                    "content_container", "id", act.getPackageName());
            View root = rootId != 0 ? act.findViewById(rootId) : null;
            if (root == null) return false;
            // Every ImageView under the container loses its drawable. This is why onMainResume
            // refills the top-bar icons.
            clearImageViewsRecursive(root);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "clear browse images: " + t.getMessage());
            return false;
        }
    }

    /**
     * Refills nine top-bar icons by resource name. The messages icon uses a platform drawable, so
     * it is set by id instead.
     */
    private static void restoreTopBarIcons(final Activity act) {
        restoreIcon(act, "iv_logo_top", "ic_launcher_foreground");
        restoreIcon(act, "iv_settings", "ic_settings");
        restoreIcon(act, "iv_reload", "ic_refresh");
        restoreIcon(act, "iv_search", "ic_search_black_24");
        restoreIcon(act, "iv_history", "ic_clock_black_24dp");
        restoreIcon(act, "iv_profile", "ic_user_profile");
        restoreIcon(act, "iv_sports", "ic_sports");
        restoreIcon(act, "tab_kids_icon", "kids");
        restoreSystemIcon(act, "iv_messages", android.R.drawable.ic_popup_reminder);
    }

    private static void restoreIcon(final Activity act, final String idName, final String drawableName) {
        int id = act.getResources().getIdentifier(idName, "id", act.getPackageName());
        if (id == 0) return;
        ImageView iv = act.findViewById(id);
        if (iv == null) return;
        // An icon that still shows something is kept. Only views emptied by the clear are
        // refilled.
        if (iv.getDrawable() != null) return;
        int res = act.getResources().getIdentifier(drawableName, "drawable", act.getPackageName());
        if (res != 0) iv.setImageResource(res);
    }

    private static void restoreSystemIcon(final Activity act, final String idName, final int tvRes) {
        int id = act.getResources().getIdentifier(idName, "id", act.getPackageName());
        if (id == 0) return;
        ImageView iv = act.findViewById(id);
        if (iv == null) return;
        if (iv.getDrawable() != null) return;
        iv.setImageResource(tvRes);
    }

    private static void pauseGlideRequests(final Context ctx) {
        if (ctx == null) return;
        try {
            Class g = Class.forName("com.bumptech.glide.Glide");
            Object rm = g.getMethod("with", Context.class).invoke(null, ctx);
            rm.getClass().getMethod("pauseRequests").invoke(rm);
        } catch (Throwable ignored) {
        }
    }

    private static void resumeGlideRequests(final Context ctx) {
        try {
            Class g = Class.forName("com.bumptech.glide.Glide");
            Object rm = g.getMethod("with", Context.class).invoke(null, ctx);
            rm.getClass().getMethod("resumeRequests").invoke(rm);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Depth-first walk. An ImageView is a leaf whose drawable is nulled. Children of a ViewGroup
     * are visited in index order. Any other view is ignored.
     */
    private static void clearImageViewsRecursive(final View v) {
        if (v == null) return;
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                clearImageViewsRecursive(vg.getChildAt(i));
            }
        }
    }

    private static void clearGlideMemory(final Context ctx, final boolean aggressive) {
        // Returns at once unless aggressive is true.
        if (ctx == null || !aggressive) return;
        try {
            Class g = Class.forName("com.bumptech.glide.Glide");
            Object rm = g.getMethod("with", Context.class).invoke(null, ctx);
            rm.getClass().getMethod("clear").invoke(rm);
        } catch (Throwable ignored) {
        }
        // A separate try, so a failure clearing the request manager does not skip clearing the
        // app-wide memory cache.
        try {
            Class g = Class.forName("com.bumptech.glide.Glide");
            Object gm = g.getMethod("get", Context.class).invoke(null, ctx.getApplicationContext());
            gm.getClass().getMethod("clearMemory").invoke(gm);
        } catch (Throwable ignored) {
        }
    }

    private static void requestTrimMemory(final Context ctx) {
        if (!(ctx instanceof Activity)) return;
        try {
            ((Activity) ctx).onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        } catch (Throwable ignored) {
        }
    }

    private static void loadMainBackground(final Activity activity) {
        int idBg = activity.getResources().getIdentifier("account_bg_main", "id", activity.getPackageName());
        if (idBg == 0) return;
        ImageView iv = activity.findViewById(idBg);
        if (iv == null) return;

        // The factor is 1 for a full-screen target and 2 on low-RAM/legacy devices. For example,
        // 1920x1080 becomes 960x540.
        int ratio = 1;
        int resMain = activity.getResources().getIdentifier("bg_main", "drawable", activity.getPackageName());
        if (resMain == 0) return;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int targetW = dm.widthPixels;
        int targetH = dm.heightPixels;
        if (needsDeferredProfileStart(activity)) {
            ratio = 2;
            targetW = Math.max(1, targetW / ratio);
            targetH = Math.max(1, targetH / ratio);
        }
        decodeDrawableInto(activity, iv, resMain, targetW, targetH);
    }

    private static void loadSupportPromo(final Activity activity) {
        int idPromo = activity.getResources().getIdentifier("account_support_promo_img", "id", activity.getPackageName());
        if (idPromo == 0) return;
        ImageView iv = activity.findViewById(idPromo);
        if (iv == null) return;
        int resPromo = activity.getResources().getIdentifier("bg_account_support_promo", "drawable", activity.getPackageName());
        if (resPromo == 0) return;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The promo target is half the screen width and 22% of its height. For example, 1920x1080
        // gives 960x237 (237.6 truncated).
        int targetW = Math.max(1, dm.widthPixels / 2);
        int targetH = Math.max(1, (int) (dm.heightPixels * 0.22f));
        decodeDrawableInto(activity, iv, resPromo, targetW, targetH);
    }

    private static void decodeDrawableInto(
            final Activity activity,
            final ImageView iv,
            final int res,
            final int targetW,
            final int targetH) {
        // Two passes: a bounds-only decode reads the size without allocating pixels, then a
        // sampled decode runs. RGB_565 uses 2 bytes per pixel instead of 4.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), res, opts);
            int sample = calcSampleSize(opts.outWidth, opts.outHeight, targetW, targetH);

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = Math.max(1, sample);
            decode.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), res, decode);
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            }
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "drawable OOM id=" + res + ", skip");
        } catch (Throwable t) {
            Log.w(TAG, "drawable load failed: " + t.getMessage());
        }
    }

    /**
     * Doubles the sample size until the image's longest side, divided by it, fits the target's
     * longest side. For a 3840-px side and a 960-px target, 3840/1 and 3840/2 are too big, but
     * 3840/4 = 960 is not, so it returns 4.
     */
    private static int calcSampleSize(
            final int outW, final int outH, final int maxW, final int maxH) {
        // A failed bounds decode leaves the size non-positive, so the image is decoded at full
        // size.
        if (outW < 1 || outH < 1) return 1;
        int largest = Math.max(outW, outH);
        int target = Math.max(maxW, maxH);
        int sample = 1;
        while (largest / sample > target) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }
}
