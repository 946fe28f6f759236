/*
 * Starts IPTV playback at most once until resetSession is called. It reaches the activity's
 * gameMatch and channels fields and its playChannelAtSpinnerIndex method by reflection.
 * tryKickPlayback sets a static flag and posts the attempt to the main looper. Playback is skipped
 * when the match gate refuses, when channels is empty or not a List, or when any reflective step
 * throws.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/**
 * Disparo do playback — acessa a activity via reflexão e post no looper principal.
 */
public final class GameMatchEarlyPlayHelper {

    /**
     * The flag is shared across all activities. It is set before posting, so a second call before
     * the post runs does nothing.
     */
    private static volatile boolean sKickPosted;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GameMatchEarlyPlayHelper() {
    }

    public static void resetSession() {
        sKickPosted = false;
    }

    public static void tryKickPlayback(final Activity activity) {
        if (activity == null || activity.isFinishing() || sKickPosted) return;
        sKickPosted = true;
        GamesPerfMonitor.markWithContext(activity, "playKickPost", "deferred");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                startPlaybackIfReady(activity, 0);
            }
        });
    }

    static void startPlaybackIfReady(Activity activity, int spinnerIndex) {
        if (activity == null || activity.isFinishing()) return;
        GamesPerfMonitor.markWithContext(activity, "playKickRun", "idx=" + spinnerIndex);
        try {
            // getDeclaredField only sees fields declared on the runtime class itself, not
            // inherited ones. A lookup failure lands in the catch and nothing plays.
            Field gmF = activity.getClass().getDeclaredField("gameMatch");
            gmF.setAccessible(true);
            Object gm = gmF.get(activity);
            if (!(gm instanceof JSONObject)) return;
            if (!GameMatchPlaybackGateHelper.shouldAllowIptvPlayback((JSONObject) gm)) return;

            Field chF = activity.getClass().getDeclaredField("channels");
            chF.setAccessible(true);
            Object channels = chF.get(activity);
            if (!(channels instanceof List) || ((List<?>) channels).isEmpty()) return;

            // getMethod needs a public method. An exception thrown inside it is wrapped by invoke
            // and swallowed by the same catch.
            Method m = activity.getClass().getMethod("playChannelAtSpinnerIndex", int.class);
            m.invoke(activity, spinnerIndex);
        } catch (Throwable ignored) {
        }
    }
}
