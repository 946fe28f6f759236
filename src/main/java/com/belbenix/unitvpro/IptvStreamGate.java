/*
 * Tracks whether a fullscreen live-TV player is active and uses that to control the main screen's
 * live preview and other streaming work. The main activity is registered through a weak reference
 * and used by each release or recovery call, so once it is collected those calls do nothing. The
 * fullscreen flag is volatile, so its value is visible across threads. App helpers are reached
 * through reflection, and their failures are ignored or only logged.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class IptvStreamGate {
    private static final String TAG = "UniTVStream";

    /**
     * Weak, so the gate does not keep the activity alive; each registration replaces it.
     */
    private static WeakReference<Object> mainActivityRef = null;
    private static volatile boolean fullscreenTvActive = false;

    private IptvStreamGate() {
    }

    /**
     * A null argument is ignored, so an earlier registration stays in place.
     */
    public static void registerMainActivity(Object mainActivity) {
        if (mainActivity == null) return;
        mainActivityRef = new WeakReference<>(mainActivity);
    }

    public static Object getRegisteredMainActivity() {
        WeakReference<Object> ref = mainActivityRef;
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    public static boolean isFullscreenTvActive() {
        return fullscreenTvActive;
    }

    public static boolean shouldAllowMainPreview() {
        return !fullscreenTvActive;
    }

    /**
     * Opening also stops the main preview and streaming transfers through beforeExternalPlayback,
     * while a handoff only sets the flag and leaves the current stream running.
     */
    public static void markFullscreenTvOpen() {
        fullscreenTvActive = true;
        Log.i(TAG, "markFullscreenTvOpen: bloqueia preview MainActivity");
        beforeExternalPlayback();
    }

    public static void markFullscreenTvHandoff() {
        fullscreenTvActive = true;
        Log.i(TAG, "markFullscreenTvHandoff: preview bloqueado, stream mantido");
    }

    /**
     * Stale-handoff recovery is skipped while a return collapse is scheduled or active, or while a
     * handoff return is in progress, so it does not run in the middle of a return handoff.
     */
    public static void markFullscreenTvClosed() {
        fullscreenTvActive = false;
        Log.i(TAG, "markFullscreenTvClosed: preview MainActivity liberado");
        if (LiveTvPreviewExpandHelper.isReturnCollapseScheduled()
                || LiveTvPreviewExpandHelper.isReturnCollapseActive()
                || LiveTvSharedPlayer.isHandoffReturnInProgress()) {
            Log.i(TAG, "markFullscreenTvClosed: skip recover, return handoff pending");
            return;
        }
        Object mainActivity = getRegisteredMainActivity();
        if (mainActivity != null) {
            LiveTvSharedPlayer.recoverStaleHandoffIfNeeded(mainActivity);
        }
    }

    /**
     * Each guard leaves the preview player alone during a return collapse or an expand transition,
     * while the shared player is held, or while a no-reload handoff is pending. Only after all
     * four checks pass, and only with a live registered activity, is release attempted.
     */
    public static void releaseMainPreview() {
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            Log.i(TAG, "releaseMainPreview: skip, return collapse active");
            return;
        }
        if (LiveTvPreviewExpandHelper.isExpandTransitionActive()) {
            Log.i(TAG, "releaseMainPreview: skip, expand/collapse morph active");
            return;
        }
        if (LiveTvSharedPlayer.isHoldingPlayer()) {
            Log.i(TAG, "releaseMainPreview: skip, player em handoff");
            return;
        }
        if (LiveTvSharedPlayer.isHandoffNoReloadPending()) {
            Log.i(TAG, "releaseMainPreview: skip, handoff no-reload");
            return;
        }
        WeakReference<Object> ref = mainActivityRef;
        if (ref == null) return;
        Object mainActivity = ref.get();
        if (mainActivity == null) return;
        LiveTvSharedPlayer.releasePreviewPlayerIfAllowed(mainActivity, "releaseMainPreview");
    }

    public static void pauseMainPreviewForTabSwitch() {
        Log.i(TAG, "pauseMainPreviewForTabSwitch: release live preview");
        WeakReference<Object> ref = mainActivityRef;
        if (ref == null) return;
        Object mainActivity = ref.get();
        if (mainActivity == null) return;
        // The class is looked up by name and hideLiveTvUi is called statically with the activity;
        // any failure, including a missing class, is logged and ignored.
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.MainGridLayoutHelper");
            Method method = cls.getMethod("hideLiveTvUi", Activity.class);
            method.invoke(null, mainActivity);
        } catch (Throwable e) {
            Log.w(TAG, "pauseMainPreviewForTabSwitch failed", e);
        }
    }

    /**
     * With a registered activity, the shared player is force-released and memory preparation is
     * attempted; without one, it falls back to the guarded releaseMainPreview. Streaming transfers
     * are shut down in both cases.
     */
    public static void beforeExternalPlayback() {
        Log.i(TAG, "beforeExternalPlayback: stop main preview + HTTP");
        Object mainActivity = getRegisteredMainActivity();
        if (mainActivity != null) {
            LiveTvSharedPlayer.forceReleaseForExternalPlayback(mainActivity);
            try {
                Class<?> helperClass = Class.forName("com.belbenix.unitvpro.VodPlaybackLowRamHelper");
                Method prepareMethod = helperClass.getMethod("prepareMemory", Context.class);
                prepareMethod.invoke(null, (Context) mainActivity);
            } catch (Throwable ignored) {
            }
        } else {
            releaseMainPreview();
        }
        shutdownStreamingTransfers();
    }

    private static void shutdownStreamingTransfers() {
        // Walks from the app's Companion singleton to its network manager through reflection; a
        // missing member or any exception skips the shutdown.
        try {
            Class<?> companionClass = Class.forName("com.belbenix.unitvpro.UnitVApp$Companion");
            Field instanceField = Class.forName("com.belbenix.unitvpro.UnitVApp").getField("Companion");
            Object instance = instanceField.get(null);
            Method getInstanceMethod = companionClass.getMethod("getInstance");
            Object appInstance = getInstanceMethod.invoke(instance);
            Method getNetworkManagerMethod = appInstance.getClass().getMethod("getNetworkManager");
            Object networkManager = getNetworkManagerMethod.invoke(appInstance);
            Method shutdownMethod = networkManager.getClass().getMethod("shutdownStreamingTransfers");
            shutdownMethod.invoke(networkManager);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Typed overload that forwards to the Object version.
     */
    public static void registerMainActivity(MainActivity mainActivity) {
        registerMainActivity((Object) mainActivity);
    }
}
