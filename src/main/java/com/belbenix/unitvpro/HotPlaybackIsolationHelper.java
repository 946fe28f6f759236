/*
 * Keeps a process-wide flag for whether the Hot screen is showing and shuts down players when that
 * screen or a fullscreen player opens or closes. IptvStreamGate and LiveTvSharedPlayer are reached
 * only by reflection, and each step sits in its own try so one missing method does not skip the
 * rest. Players are found through a declared field named "player" on the given object, then
 * paused, stopped, detached from their surface and released, and the field is set to null.
 * isHotPlayback recognizes intents that carry EXTRA_HOT_PLAYBACK set to true.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

public final class HotPlaybackIsolationHelper {

    public static final String EXTRA_HOT_PLAYBACK = "unitv_hot_playback";

    /**
     * Set by enterHotScreen and cleared by exitHotScreen; volatile so isHotScreenActive sees the
     * latest write from any thread.
     */
    private static volatile boolean sHotScreenActive;

    private HotPlaybackIsolationHelper() {
    }

    /**
     * A null intent or a missing extra gives false.
     */
    public static boolean isHotPlayback(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_HOT_PLAYBACK, false);
    }

    public static boolean isHotScreenActive() {
        return sHotScreenActive;
    }

    public static void enterHotScreen(Activity activity) {
        sHotScreenActive = true;
        stopMainLivePreview(activity);
    }

    public static void exitHotScreen(Activity activity) {
        sHotScreenActive = false;
        releaseHotPlayback(activity);
    }

    /**
     * First calls the gate's beforeExternalPlayback, then releases the activity's own player field
     * if it has one.
     */
    public static void stopMainLivePreview(Activity activity) {
        try {
            Class<?> gate = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
            gate.getMethod("beforeExternalPlayback").invoke(null);
        } catch (Throwable ignored) {
        }

        if (activity != null) {
            releaseMainPlayerField(activity);
        }
    }

    /**
     * Marks the fullscreen player closed, clears the shared player's handoff and preview state,
     * force-releases it for the registered main activity when there is one, and releases the given
     * object's player and its media items.
     */
    public static void finishTvPlayerIsolated(Object tvPlayerActivity) {
        try {
            Class<?> gate = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
            gate.getMethod("markFullscreenTvClosed").invoke(null);
        } catch (Throwable ignored) {
        }

        try {
            Class<?> shared = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer");
            shared.getMethod("clearHandoffState").invoke(null);
            shared.getMethod("clearPreviewStreamPlaying").invoke(null);
            Object main = null;
            try {
                Class<?> gate = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
                main = gate.getMethod("getRegisteredMainActivity").invoke(null);
            } catch (Throwable ignored) {
            }
            if (main != null) {
                shared.getMethod("forceReleaseForExternalPlayback", Object.class).invoke(null, main);
            }
        } catch (Throwable ignored) {
        }

        releaseTvPlayerField(tvPlayerActivity);
    }

    private static void releaseHotPlayback(Activity activity) {
        try {
            Class<?> shared = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer");
            shared.getMethod("clearHandoffState").invoke(null);
            shared.getMethod("clearPreviewStreamPlaying").invoke(null);
            // Unlike finishTvPlayerIsolated, only a registered Activity is accepted, and the
            // passed activity is used when none is found.
            Object main = null;
            try {
                Class<?> gate = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
                Object registered = gate.getMethod("getRegisteredMainActivity").invoke(null);
                if (registered instanceof Activity) {
                    main = registered;
                }
            } catch (Throwable ignored) {
            }
            if (main == null) {
                main = activity;
            }
            if (main != null) {
                shared.getMethod("forceReleaseForExternalPlayback", Object.class).invoke(null, main);
            }
        } catch (Throwable ignored) {
        }

        if (activity != null) {
            releaseMainPlayerField(activity);
        }
    }

    private static void releaseMainPlayerField(Activity activity) {
        try {
            // getDeclaredField searches only the runtime class, so a player field declared in a
            // superclass is not found and nothing happens.
            Field field = activity.getClass().getDeclaredField("player");
            field.setAccessible(true);
            Object player = field.get(activity);
            if (player == null) {
                return;
            }
            pauseAndReleasePlayer(player);
            // The field is cleared only after the release attempts, so the activity does not keep
            // a released player.
            field.set(activity, null);
        } catch (Throwable ignored) {
        }
    }

    private static void releaseTvPlayerField(Object tvPlayerActivity) {
        if (tvPlayerActivity == null) {
            return;
        }
        try {
            Field field = tvPlayerActivity.getClass().getDeclaredField("player");
            field.setAccessible(true);
            Object player = field.get(tvPlayerActivity);
            if (player == null) {
                return;
            }
            pauseAndReleasePlayer(player);
            try {
                player.getClass().getMethod("clearMediaItems").invoke(player);
            } catch (Throwable ignored) {
            }
            field.set(tvPlayerActivity, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call is guarded on its own, so a missing method does not stop the later steps.
     */
    private static void pauseAndReleasePlayer(Object player) {
        try {
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, false);
        } catch (Throwable ignored) {
        }
        try {
            player.getClass().getMethod("stop").invoke(player);
        } catch (Throwable ignored) {
        }
        try {
            player.getClass().getMethod("clearVideoSurface").invoke(player);
        } catch (Throwable ignored) {
        }
        try {
            player.getClass().getMethod("release").invoke(player);
        } catch (Throwable ignored) {
        }
    }
}
