/*
 * Applies tuning for low-memory devices to Media3 ExoPlayer. Both load-control methods put the
 * same four buffer durations on a DefaultLoadControl builder, making a new builder when given
 * null. The track-selector method uses reflection to build a DefaultTrackSelector, reapply its own
 * parameters and install it on the player, and it logs any failure. The view method finds the
 * activity's player_view by resource name and sets its surface type and resize mode, ignoring any
 * failure.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.media3.exoplayer.DefaultLoadControl;

/**
 * ExoPlayer tuning for low-memory devices.
 */
public final class ExoPlayerLowRamHelper {

    // ── Shared DefaultLoadControl buffers ─────────────────────────────────────
    // Tight live buffer.
    private static final int[] LIVE_BUFFER_MS = {5_000, 20_000, 2_500, 5_000};

    private static final int SURFACE_VIEW = 1;
    private static final int RESIZE_ZOOM = 4;

    private ExoPlayerLowRamHelper() {}

    /** [minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs] */
    public static int[] bufferDurationsMs(Context context) {
        // The shared array itself is returned, so a caller that writes into it changes the values
        // both load-control methods apply.
        return LIVE_BUFFER_MS;
    }

    public static DefaultLoadControl.Builder applyLoadControlExtras(Context context, DefaultLoadControl.Builder builder) {
        // Callers may pass null and still get a configured builder back.
        if (builder == null) {
            builder = new DefaultLoadControl.Builder();
        }
        // With the shared array this means a minimum of 5 s and a maximum of 20 s buffered, with
        // playback starting after 2.5 s, or after 5 s following a rebuffer.
        builder.setBufferDurationsMs(
                LIVE_BUFFER_MS[0], LIVE_BUFFER_MS[1],
                LIVE_BUFFER_MS[2], LIVE_BUFFER_MS[3]);
        return builder;
    }

    /**
     * VOD buffers: same tight buffers as {@link #applyLoadControlExtras}.
     */
    public static DefaultLoadControl.Builder applyVodLoadControlExtras(Context context, DefaultLoadControl.Builder builder) {
        if (builder == null) {
            builder = new DefaultLoadControl.Builder();
        }
        builder.setBufferDurationsMs(
                LIVE_BUFFER_MS[0], LIVE_BUFFER_MS[1],
                LIVE_BUFFER_MS[2], LIVE_BUFFER_MS[3]);
        return builder;
    }

    /**
     * Creates a DefaultTrackSelector via reflection, re-applies its parameters and sets it on the player.
     */
    public static void applyTrackSelectorExtras(Context context, Object player) {
        // A missing context or player makes this a silent no-op.
        if (context == null || player == null) {
            return;
        }
        try {
            Class<?> dts = Class.forName("androidx.media3.exoplayer.trackselection.DefaultTrackSelector");
            Object selector = dts.getConstructor(Context.class).newInstance(context);
            // The builder holds the selector's current parameters, and nothing changes them before
            // they are set back.
            Object builder = dts.getMethod("buildUponParameters").invoke(selector);

            Class<?> paramsBuilderClass = Class.forName(
                    "androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters$Builder");
            dts.getMethod("setParameters", paramsBuilderClass).invoke(selector, builder);

            Class<?> trackSelectorClass = Class.forName(
                    "androidx.media3.exoplayer.trackselection.TrackSelector");
            // The player's class must expose a public setTrackSelector taking exactly
            // TrackSelector; if it does not, the exception is logged below.
            player.getClass()
                .getMethod("setTrackSelector", trackSelectorClass)
                .invoke(player, selector);
        } catch (Throwable t) {
            Log.w("ExoPlayerLowRam", "applyTrackSelectorExtras failed", t);
        }
    }

    /**
     * Applies the track selector extras to the given player.
     */
    public static void applyNovidadesPlayerExtras(Context context, Object player) {
        // Only the player is checked here, because applyTrackSelectorExtras handles a null context
        // itself.
        if (player == null) {
            return;
        }
        applyTrackSelectorExtras(context, player);
    }

    /**
     * Sets the surface type and zoom resize mode of the activity's player view via reflection.
     */
    public static void configureLivePlayerView(Context context) {
        if (context == null) {
            return;
        }
        try {
            // A context that is not an Activity throws ClassCastException here, which the outer
            // catch swallows.
            Activity activity = (Activity) context;
            int id = context.getResources().getIdentifier("player_view", "id",
                    context.getPackageName());
            View view = activity.findViewById(id);
            if (view == null) {
                return;
            }
            // The inner try lets the resize mode still be applied when setting the surface type
            // fails.
            try {
                view.getClass().getMethod("setSurfaceType", int.class)
                        .invoke(view, SURFACE_VIEW);
            } catch (Throwable ignored) {
            }
            view.getClass().getMethod("setResizeMode", int.class)
                    .invoke(view, RESIZE_ZOOM);
        } catch (Throwable ignored) {
        }
    }
}
