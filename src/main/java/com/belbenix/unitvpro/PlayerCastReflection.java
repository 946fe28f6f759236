/*
 * Reaches into the player screen's private fields and the shared live-TV player by reflection, so
 * casting code can pause, resume and lock phone playback and work out what URL and title to send.
 * startCastLock pauses every phone stream, disables the player view's controls and starts a
 * main-thread loop that re-pauses both players every 400 ms until CastSessionHelper reports that
 * casting has ended; stopCastLock cancels that loop and re-enables the controls. The loop's
 * runnable and a weak reference to the locked activity are static state shared by the lock methods
 * and the loop itself. Every reflective step swallows its errors, so a missing field or method
 * gives null or a no-op, never an exception.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Cast lifecycle helpers for PlayerActivity, done through reflection.
 *
 * While casting, the phone player is kept paused by a guard loop; stopping the cast lock
 * removes the guard and re-enables the controls without resuming playback.
 */
public final class PlayerCastReflection {

    /**
     * Main-looper handler, so the guard loop runs on the UI thread whichever thread called
     * startCastLock.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The single scheduled guard loop, or null when none is pending; startCastLock clears any
     * earlier one before setting a new one.
     */
    private static Runnable pauseGuardRunnable;
    /**
     * Weak so the static guard never keeps a closed activity alive; once it is collected the loop
     * skips pausing but keeps rescheduling while casting lasts.
     */
    private static WeakReference<Activity> guardActivityRef = new WeakReference<>(null);

    private PlayerCastReflection() {}

    /**
     * getDeclaredField only sees fields declared on the exact runtime class, so a subclass without
     * its own player field yields null.
     */
    public static Object getExoPlayer(Activity activity) {
        if (activity == null) return null;
        try {
            Field f = activity.getClass().getDeclaredField("player");
            f.setAccessible(true);
            return f.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void pausePlayer(Activity activity) {
        Object player = getExoPlayer(activity);
        if (player == null) return;
        try {
            // Both calls share one try, so if setPlayWhenReady cannot be found or fails, pause is
            // skipped as well.
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, false);
            player.getClass().getMethod("pause").invoke(player);
        } catch (Throwable ignored) {}
    }

    public static void resumePlayer(Activity activity) {
        Object player = getExoPlayer(activity);
        if (player == null) return;
        try {
            // As in pausePlayer, a failure on setPlayWhenReady also skips play.
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, true);
            player.getClass().getMethod("play").invoke(player);
        } catch (Throwable ignored) {}
    }

    /**
     * Lock phone UI + start guard loop that keeps pausing any stray player.
     */
    public static void startCastLock(final Activity activity) {
        if (activity == null) return;
        // Set before the loop is created so the loop's first pass finds the activity being locked.
        guardActivityRef = new WeakReference<>(activity);

        pauseAllPhoneStreams(activity);
        setPlayerControlsEnabled(activity, false);
        // Cancelling any earlier loop first keeps at most one guard running; without it, repeated
        // locks would stack runnables that each repost themselves every 400 ms.
        stopPauseGuard();

        // Guard loop — checks every 400 ms that no stream is running on the phone.
        // Stops itself when Cast session ends.
        pauseGuardRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked before pausing so the loop ends on its own once the cast session closes,
                // even if stopCastLock is never called.
                if (!CastSessionHelper.isCastingActive()) {
                    stopPauseGuard();
                    return;
                }
                Activity a = guardActivityRef.get();
                if (a != null) pauseAllPhoneStreams(a);
                // Reposts itself each pass; removeCallbacks in stopPauseGuard cancels the pending
                // repost and so ends the loop.
                MAIN.postDelayed(this, 400L);
            }
        };
        // The first pass runs on a later main-loop turn, so streams are paused once right away
        // above and again by the loop.
        MAIN.post(pauseGuardRunnable);
    }

    /**
     * Unlock phone UI and remove guard.
     * Does NOT auto-resume — let the user press play themselves.
     */
    public static void stopCastLock(Activity activity) {
        stopPauseGuard();
        // Dropping the activity means nothing is left for a guard pass to pause.
        guardActivityRef = new WeakReference<>(null);
        if (activity != null) {
            // Controls come back but playback stays paused; with a null activity the guard still
            // stops and the controls are left as they were.
            setPlayerControlsEnabled(activity, true);
        }
    }

    private static void stopPauseGuard() {
        if (pauseGuardRunnable != null) {
            MAIN.removeCallbacks(pauseGuardRunnable);
            pauseGuardRunnable = null;
        }
    }

    /** Pause PlayerActivity ExoPlayer + shared Live TV ExoPlayer. */
    public static void pauseAllPhoneStreams(Activity activity) {
        pausePlayer(activity);
        pauseSharedLivePlayer(activity);
    }

    private static void pauseSharedLivePlayer(Activity activity) {
        try {
            // Looked up by name at run time, so if the live-TV class is absent both steps here
            // become no-ops.
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer");
            cls.getMethod("pauseAllLivePlayback", Object.class).invoke(null, activity);
        } catch (Throwable ignored) {}

        // Also pause the shared player field directly.
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer");
            Field f = cls.getDeclaredField("sharedPlayer");
            f.setAccessible(true);
            Object player = f.get(null);
            // A null shared player means there is no live stream to pause.
            if (player == null) return;
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, false);
            player.getClass().getMethod("pause").invoke(player);
        } catch (Throwable ignored) {}
    }

    private static void setPlayerControlsEnabled(Activity activity, boolean enabled) {
        try {
            // Found by resource name rather than a compiled id; setUseController hides or restores
            // the player's on-screen controller together with enabling the view.
            View pv = activity.findViewById(
                    activity.getResources().getIdentifier(
                            "player_view", "id", activity.getPackageName()));
            if (pv != null) {
                pv.setEnabled(enabled);
                pv.getClass().getMethod("setUseController", boolean.class).invoke(pv, enabled);
            }
        } catch (Throwable ignored) {}
    }

    // ── URL / title helpers ──────

    public static String resolveMediaUrl(Activity activity) {
        // Tries three sources in order: a non-blank VIDEO_URL extra (trimmed), the URI of the
        // player's current media item, then a live URL rebuilt from saved login details; null when
        // all three fail.
        if (activity == null) return null;
        Intent intent = activity.getIntent();
        if (intent != null) {
            String extra = intent.getStringExtra("VIDEO_URL");
            if (extra != null && !extra.trim().isEmpty()) return extra.trim();
        }
        String fromPlayer = urlFromExoPlayer(activity);
        if (fromPlayer != null && !fromPlayer.isEmpty()) return fromPlayer;
        return buildLiveStreamUrl(activity);
    }

    public static String resolveMediaTitle(Activity activity) {
        // Falls back from a non-blank EXTRA_TITLE extra to the current live stream's getName, then
        // to a fixed default title; a null activity gets "TV".
        if (activity == null) return "TV";
        Intent intent = activity.getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("EXTRA_TITLE");
            if (title != null && !title.trim().isEmpty()) return title.trim();
        }
        try {
            Field f = activity.getClass().getDeclaredField("currentLiveStream");
            f.setAccessible(true);
            Object currentLiveStream = f.get(activity);
            if (currentLiveStream != null) {
                Object name = currentLiveStream.getClass().getMethod("getName").invoke(currentLiveStream);
                if (name != null) return name.toString();
            }
        } catch (Throwable ignored) {}
        return "Canal ao vivo";
    }

    private static String urlFromExoPlayer(Activity activity) {
        Object player = getExoPlayer(activity);
        if (player == null) return null;
        try {
            // Walks the media item's public localConfiguration.uri fields; a null item, a null
            // configuration or a null URI each return null.
            Object mediaItem = player.getClass().getMethod("getCurrentMediaItem").invoke(player);
            if (mediaItem == null) return null;
            Field cfgField = mediaItem.getClass().getField("localConfiguration");
            Object cfg = cfgField.get(mediaItem);
            if (cfg == null) return null;
            Field uriField = cfg.getClass().getField("uri");
            Object uri = uriField.get(cfg);
            return uri != null ? uri.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String buildLiveStreamUrl(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            // A missing extra defaults to -1, so any negative id falls through to the current live
            // stream's id.
            int streamId = intent != null ? intent.getIntExtra("STREAM_ID", -1) : -1;
            if (streamId < 0) {
                Field f = activity.getClass().getDeclaredField("currentLiveStream");
                f.setAccessible(true);
                Object stream = f.get(activity);
                if (stream != null) {
                    Object idObj = stream.getClass().getMethod("getStreamId").invoke(stream);
                    // A null id makes this unboxing throw, which the catch turns into a null
                    // result.
                    streamId = (Integer) idObj;
                }
            }
            if (streamId < 0) return null;

            SharedPreferences prefs =
                    activity.getSharedPreferences("XTREAM_PREFS", Activity.MODE_PRIVATE);
            String dns  = prefs.getString("DNS",  "");
            String user = prefs.getString("USER", "");
            String pass = prefs.getString("PASS", "");
            // An empty host or user means no saved login, so no URL is built; an empty password is
            // not checked.
            if (dns.isEmpty() || user.isEmpty()) return null;

            Class<?> fmt = Class.forName("com.belbenix.unitvpro.LiveStreamFormat");
            String ext = (String) fmt.getMethod("getLiveExtension", Context.class)
                    .invoke(null, activity);
            // The URL is host, user, password and id joined by slashes plus the format's
            // extension; user u, password p and stream 42 give dns + "/u/p/42" + ext.
            return dns + "/" + user + "/" + pass + "/" + streamId + ext;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
