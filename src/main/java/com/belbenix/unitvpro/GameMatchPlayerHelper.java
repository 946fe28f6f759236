/*
 * Static hooks for the game-match player screen. They resolve the channel against the stored
 * live-stream list and forward player states to the performance monitor. They also run a
 * per-activity timer that removes the overlay tagged "yt_loading" if the player never becomes
 * ready. Other calls read the activity's private "player" and "playerView" fields by reflection to
 * reattach the surface, ask whether playback is running, or set the resize mode. Reflective
 * failures are logged or turned into false instead of being thrown.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ganchos de player para telas de jogo — delega a {@link LivePlaybackLowRamHelper} / ExoPlayer.
 */
public final class GameMatchPlayerHelper {

    private static final String TAG = "GameMatchPlayer";
    /**
     * Twelve seconds from scheduling until the loading overlay is forced away.
     */
    private static final int LOADING_TIMEOUT_MS = 12_000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed by System.identityHashCode of the activity, so each activity has at most one pending
     * timeout. The map has no locking, and its runnables run on the main looper.
     */
    private static final Map<Integer, Runnable> LOADING_TIMEOUTS = new HashMap<>();

    private GameMatchPlayerHelper() {}

    /**
     * Falls back to the given channel when an argument is null or the resolver returns null; the
     * list may be null if DataHolder throws.
     */
    public static LiveStream resolveChannel(Context context, LiveStream channel) {
        if (context == null || channel == null) {
            return channel;
        }
        LiveStream resolved =
                LivePlaybackLowRamHelper.resolveWithChannelList(context, channel, getAllLiveStreams());
        return resolved != null ? resolved : channel;
    }

    public static void applyBuilderExtras(Context context, Object builder) {
        ExoPlayerLowRamHelper.applyTrackSelectorExtras(context, builder);
    }

    /**
     * Repassa o estado ao monitor e remove o overlay de carregamento quando o player fica pronto.
     */
    public static void onPlaybackStateChanged(Activity activity, int playbackState) {
        // The monitor gets every state, even for a null activity, before the ready check.
        GamesPerfMonitor.onPlayerState(activity, playbackState);
        // 3 = Player.STATE_READY
        if (activity == null || playbackState != 3) {
            return;
        }
        removeLoadingOverlay(activity);
    }

    /** Marca início do clique no canal (baseline de latência). */
    public static void markPlayChannelStart(Activity activity, int channelIndex) {
        if (activity == null) {
            return;
        }
        GamesPerfMonitor.markWithContext(activity, "playChannel", "idx=" + channelIndex);
    }

    /** Agenda a remoção do overlay de carregamento após {@link #LOADING_TIMEOUT_MS}. */
    public static void scheduleLoadingTimeout(Activity activity) {
        if (activity == null) {
            return;
        }
        GamesPerfMonitor.markWithContext(activity, "playPrepare", "loadingTimeout");
        // Cancelling first replaces any pending timeout instead of stacking them. For example, two
        // calls 5 s apart remove the overlay 12 s after the second call.
        cancelLoadingTimeout(activity);
        Runnable r = new LoadingTimeoutRunnable(activity);
        LOADING_TIMEOUTS.put(System.identityHashCode(activity), r);
        MAIN.postDelayed(r, LOADING_TIMEOUT_MS);
    }

    public static void cancelLoadingTimeout(Activity activity) {
        if (activity == null) {
            return;
        }
        Runnable r = LOADING_TIMEOUTS.remove(System.identityHashCode(activity));
        if (r != null) {
            MAIN.removeCallbacks(r);
        }
    }

    public static void removeLoadingOverlay(Activity activity) {
        if (activity == null) {
            return;
        }
        // A ready state stops the pending timer. When the timer itself fires, this call removes
        // its own map entry.
        cancelLoadingTimeout(activity);
        try {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            View decor = window.getDecorView();
            if (decor == null) {
                return;
            }
            // Searches the whole window first and removes only the first view with the tag.
            View loading = decor.findViewWithTag("yt_loading");
            if (loading != null && loading.getParent() instanceof ViewGroup) {
                ((ViewGroup) loading.getParent()).removeView(loading);
                return;
            }
            // Fallback lookup: the player ID is resolved by resource name at run time, and the
            // overlay is searched under the player's parent.
            View player = activity.findViewById(
                    activity.getResources()
                            .getIdentifier("md_player", "id", activity.getPackageName()));
            if (player != null && player.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) player.getParent();
                View overlay = parent.findViewWithTag("yt_loading");
                if (overlay != null) {
                    parent.removeView(overlay);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeLoadingOverlay failed", t);
        }
    }

    /**
     * Reanexa o PlayerView ao mesmo player.
     */
    public static void reattachPlayerSurface(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // getDeclaredField looks only at the activity's runtime class, not its superclasses; a
            // missing field throws and is logged.
            Field playerField = activity.getClass().getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(activity);
            Field viewField = activity.getClass().getDeclaredField("playerView");
            viewField.setAccessible(true);
            Object playerView = viewField.get(activity);
            if (player == null || playerView == null) {
                return;
            }
            // Setting the player to null and then back to the same instance makes the PlayerView
            // detach and reattach its surface. The Player interface is loaded by name.
            playerView.getClass()
                    .getMethod("setPlayer", Class.forName("androidx.media3.common.Player"))
                    .invoke(playerView, (Object) null);
            playerView.getClass()
                    .getMethod("setPlayer", Class.forName("androidx.media3.common.Player"))
                    .invoke(playerView, player);
        } catch (Throwable t) {
            Log.w(TAG, "reattachPlayerSurface failed", t);
        }
    }

    /**
     * True se o player está tocando e o status não indica jogo encerrado.
     */
    public static boolean shouldBlockPlaybackStop(Activity activity, JSONObject matchData) {
        if (activity == null || matchData == null) {
            return false;
        }
        // A missing status defaults to "", which does not count as finished.
        if (isClearlyFinishedStatus(matchData.optString("status", ""))) {
            return false;
        }
        try {
            Field playerField = activity.getClass().getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(activity);
            if (player == null) {
                return false;
            }
            // Any result that is not a Boolean true, or any reflective failure, gives false.
            Object playing = player.getClass().getMethod("isPlaying").invoke(player);
            return playing instanceof Boolean && (Boolean) playing;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Define o modo de redimensionamento do player (4 = zoom). */
    public static void configurePlayerView(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            View playerView = activity.findViewById(
                    activity.getResources()
                            .getIdentifier("md_player", "id", activity.getPackageName()));
            if (playerView == null) {
                return;
            }
            playerView.getClass().getMethod("setResizeMode", int.class).invoke(playerView, 4);
        } catch (Throwable t) {
            Log.w(TAG, "configurePlayerView failed", t);
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT. Words match as substrings, while the short tokens
     * "ft" and "fim" must match exactly. For example, " FT " gives true, but "left" gives false
     * even though it contains "ft".
     */
    private static boolean isClearlyFinishedStatus(String status) {
        if (status == null) {
            return false;
        }
        String s = status.trim().toLowerCase(Locale.ROOT);
        return s.contains("encerrado")
                || s.contains("finalizado")
                || s.contains("finished")
                || s.equals("ft")
                || s.contains("ended")
                || s.equals("fim");
    }

    /** True em aparelhos low-RAM enquanto o player está tocando. */
    public static boolean shouldDeferApiUiRefresh(Activity activity) {
        // On devices that are not low-RAM it returns false without any reflection.
        if (activity == null || !LowRamDeviceHelper.isLowRam(activity)) {
            return false;
        }
        try {
            Field playerField = activity.getClass().getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(activity);
            if (player == null) {
                return false;
            }
            Object playing = player.getClass().getMethod("isPlaying").invoke(player);
            return playing instanceof Boolean && (Boolean) playing;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when DataHolder throws; that null is passed on to the resolver.
     */
    private static List<LiveStream> getAllLiveStreams() {
        try {
            return DataHolder.INSTANCE.getLiveStreams();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Holds the activity weakly so the pending callback does not keep it reachable. It does
     * nothing once the activity is collected or finishing.
     */
    private static final class LoadingTimeoutRunnable implements Runnable {

        private final WeakReference<Activity> activityRef;

        LoadingTimeoutRunnable(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            removeLoadingOverlay(activity);
        }
    }
}
