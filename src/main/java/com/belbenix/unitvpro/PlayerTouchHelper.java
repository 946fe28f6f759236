/*
 * Turns a quick tap on the TV player or game player surface into an on-screen display toggle
 * carried out by other helpers, which are found and called by reflection. Each attach method
 * checks shouldEnableTouch, locates the surface by id or resource name, and installs a touch
 * listener that runs its action when the finger lifts within 400 ms of touching down. For the game
 * player, toggleGameTouch works through a fixed chain and stops at the first step that applies.
 * Reflective calls return false or do nothing on any failure, so a missing helper class simply
 * ends or skips that step.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tap controls for the players.
 * Always enabled on phone / tablet; on Android TV only while the window is in touch mode.
 */
public final class PlayerTouchHelper {

    /**
     * Longest press, in milliseconds from down to up, still treated as a tap; longer holds are
     * consumed but run nothing.
     */
    private static final long TAP_MAX_MS = 400L;

    private PlayerTouchHelper() {
    }

    public static void attachTvPlayer(final Activity activity) {
        if (activity == null || !shouldEnableTouch(activity)) return;
        View surface = findTvPlayerSurface(activity);
        if (surface == null) return;
        wireTap(surface, new Runnable() {
            @Override
            public void run() {
                invokeStaticBool("com.belbenix.unitvpro.TvPlayerKeyHelper", "toggleTouchOsd", activity);
            }
        });
    }

    public static void attachGamePlayer(final Activity activity) {
        if (activity == null || !shouldEnableTouch(activity)) return;
        View surface = findGamePlayerSurface(activity);
        if (surface == null) return;
        wireTap(surface, new Runnable() {
            @Override
            public void run() {
                toggleGameTouch(activity);
            }
        });
    }

    private static void toggleGameTouch(Activity activity) {
        if (activity == null) return;
        // Taps do nothing unless the game player is fullscreen; a failed reflective call counts as
        // not fullscreen.
        if (!invokeStaticBool("com.belbenix.unitvpro.GameMatchPlayerFullscreenHelper", "isFullscreen", activity)) {
            return;
        }
        // Order: hide a visible GameMatchXRayHelper overlay, else hide a visible OSD, else let the
        // OSD handle DOWN as if it were pressed, and only if that is not handled toggle the
        // GameMatchXRayHelper overlay.
        if (invokeStaticBool("com.belbenix.unitvpro.GameMatchXRayHelper", "isVisible")) {
            invokeStaticVoid("com.belbenix.unitvpro.GameMatchXRayHelper", "hideIfVisible", activity);
            return;
        }
        if (invokeInstanceBool(activity, "com.belbenix.unitvpro.GameMatchOsdHelper", "isVisible", activity)) {
            invokeStaticBool("com.belbenix.unitvpro.GameMatchOsdHelper", "hideIfVisible", activity);
            return;
        }
        // The key code is boxed to Integer and matched to an int parameter by argTypes.
        if (invokeStaticBool("com.belbenix.unitvpro.GameMatchOsdHelper", "handleKey", activity,
                android.view.KeyEvent.KEYCODE_DPAD_DOWN)) {
            return;
        }
        invokeStaticBool("com.belbenix.unitvpro.GameMatchXRayHelper", "toggleTouch", activity);
    }

    private static void wireTap(View view, final Runnable onTap) {
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            private long downAtMs;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null || onTap == null) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // DOWN is consumed so the matching UP reaches this listener; returning
                        // false here would stop the rest of the gesture arriving.
                        downAtMs = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Example: down at 1000 ms and up at 1350 ms gives 350, a tap; up at 1500
                        // gives 500 and nothing runs.
                        long dt = System.currentTimeMillis() - downAtMs;
                        if (dt <= TAP_MAX_MS) {
                            onTap.run();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are consumed so the surface keeps the gesture; a drag released
                        // within 400 ms still counts as a tap.
                        return true;
                    default:
                        // Other actions, such as cancel, are left unconsumed.
                        return false;
                }
            }
        });
    }

    /**
     * Checked only when attaching, so a surface wired while in touch mode keeps its listener after
     * a D-pad press leaves touch mode.
     */
    static boolean shouldEnableTouch(Activity activity) {
        if (activity == null) return false;
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        boolean inTouchMode = decor != null && decor.isInTouchMode();
        if (isAndroidTvDevice(activity)) {
            // TV: touch only while the window is in touch mode.
            return inTouchMode;
        }
        // Phone / tablet — always allow touch.
        return true;
    }

    /**
     * Either sign counts: the leanback feature, or a television UI mode; if one check throws, the
     * next is still tried.
     */
    private static boolean isAndroidTvDevice(Context context) {
        if (context == null) return false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            UiModeManager uiMode = (UiModeManager)
                    context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiMode != null
                    && uiMode.getCurrentModeType()
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static View findTvPlayerSurface(Activity activity) {
        View v = findByName(activity, "player_view");
        if (v != null) return v;
        return findByName(activity, "exo_player_view");
    }

    private static View findGamePlayerSurface(Activity activity) {
        // The compiled id is tried first, then the md_player_overlay name lookup.
        View v = activity.findViewById(R.id.fullscreen_player_view);
        if (v != null) return v;
        return findByName(activity, "md_player_overlay");
    }

    private static View findByName(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    /**
     * Only a Boolean true result yields true; void methods, other result types, null and any
     * failure give false.
     */
    private static boolean invokeStaticBool(String className, String method, Object... args) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(method, argTypes(args));
            Object r = m.invoke(null, args);
            return r instanceof Boolean && ((Boolean) r).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean invokeInstanceBool(Object instance, String className, String method, Object... args) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(method, argTypes(args));
            Object r = m.invoke(null, args);
            return r instanceof Boolean && ((Boolean) r).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokeStaticVoid(String className, String method, Object... args) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(method, argTypes(args));
            m.invoke(null, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Integer args map to primitive int and activities to Activity, the type the helpers declare.
     * Other args use their exact runtime class, and null maps to Object.
     */
    private static Class<?>[] argTypes(Object... args) {
        // An empty array matches a no-argument method.
        if (args == null || args.length == 0) return new Class<?>[0];
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // For (activity, KEYCODE_DPAD_DOWN) the types become {Activity.class, int.class}.
            if (args[i] instanceof Integer) types[i] = Integer.TYPE;
            else if (args[i] instanceof Activity) types[i] = Activity.class;
            else types[i] = args[i] == null ? Object.class : args[i].getClass();
        }
        return types;
    }
}
