/*
 * Builds the spinner's channel list for a game by matching its "canal" value against the in-memory
 * live streams. When memory is empty it first tries to fill it from the disk cache using saved
 * credentials. If no streams are loaded at all, it posts a delayed retry on the main thread. The
 * retry reads the Activity's game by reflection, rebuilds the list, stores it, refreshes the
 * spinner and may start playback.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public final class GameMatchChannelsHelper {

    private static final String TAG = "GameMatchChannels";
    private static final int RETRY_MS = 1800;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set while a retry is pending and cleared when it runs, so repeated empty builds queue only
     * one retry.
     */
    private static volatile boolean sRetryPosted;

    private GameMatchChannelsHelper() {
    }

    /**
     * Canales con stream para el Spinner. Si vuelve vacío porque aún no hay streams en memoria,
     * programa un reintento.
     */
    public static List<LiveStream> buildForGame(Context context, JSONObject game) {
        ensureLiveStreams(context);
        List<LiveStream> all = safeAllStreams();
        String canal = game != null ? game.optString("canal", "") : "";
        List<LiveStream> matched = GameChannelMatchHelper.filterForGameSpinner(all, canal);
        // A retry is scheduled only when no streams are loaded, not when streams exist but none
        // match; for example, 500 streams with no match only logs.
        if (matched.isEmpty() && (all == null || all.isEmpty()) && context instanceof Activity) {
            scheduleRetryIfEmpty((Activity) context);
        } else if (matched.isEmpty() && canal.length() > 0) {
            Log.d(TAG, "no IPTV match canal=" + canal + " streams=" + (all != null ? all.size() : 0));
        }
        return matched;
    }

    /** Memoria vacía → rehidratar desde la caché en disco con las credenciales de XTREAM_PREFS. */
    public static void ensureLiveStreams(Context context) {
        if (context == null) {
            return;
        }
        List<LiveStream> all = safeAllStreams();
        // A non-empty memory list skips the disk read entirely.
        if (all != null && !all.isEmpty()) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            // Missing preference keys are passed as empty strings.
            LiveStreamsDiskCache.hydrateIfNeeded(context,
                    prefs.getString("DNS", ""),
                    prefs.getString("USER", ""),
                    prefs.getString("PASS", ""));
        } catch (Throwable t) {
            Log.w(TAG, "ensureLiveStreams hydrate failed", t);
        }
    }

    public static void scheduleRetryIfEmpty(Activity activity) {
        if (activity == null || activity.isFinishing() || sRetryPosted) {
            return;
        }
        sRetryPosted = true;
        MAIN.postDelayed(() -> {
            // The flag is cleared before rebuilding, so buildForGame can queue another retry if
            // streams are still empty, repeating every 1800 ms until the Activity finishes.
            sRetryPosted = false;
            retryRebuild(activity);
        }, RETRY_MS);
    }

    private static void retryRebuild(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            ensureLiveStreams(activity);
            // Campos y método de la Activity accedidos por reflexión
            Field gameField = activity.getClass().getDeclaredField("gameMatch");
            gameField.setAccessible(true);
            Object g = gameField.get(activity);
            if (!(g instanceof JSONObject)) {
                return;
            }
            JSONObject game = (JSONObject) g;
            List<LiveStream> rebuilt = buildForGame(activity, game);
            // An empty result leaves the Activity's current channels and spinner unchanged.
            if (rebuilt.isEmpty()) {
                return;
            }
            Field channelsField = activity.getClass().getDeclaredField("channels");
            channelsField.setAccessible(true);
            channelsField.set(activity, rebuilt);
            Method setupSpinner = activity.getClass().getDeclaredMethod("setupSpinnerAdapter");
            setupSpinner.setAccessible(true);
            setupSpinner.invoke(activity);
            if (!GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(game)) {
                return;
            }
            GameMatchEarlyPlayHelper.tryKickPlayback(activity);
        } catch (Throwable t) {
            Log.w(TAG, "retryRebuild failed", t);
        }
    }

    /**
     * Any failure becomes null, which callers treat the same as an empty list.
     */
    private static List<LiveStream> safeAllStreams() {
        try {
            return DataHolder.INSTANCE.getLiveStreams();
        } catch (Throwable t) {
            return null;
        }
    }
}
