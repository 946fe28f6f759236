/*
 * Keeps the preview's loading indicator up until the player shows video, then makes playerView
 * visible and hides loading. onChannelPlaybackStarting drops the current player's listener and
 * gate. It then either hides loading at once (steady preview, or READY, playing and with a nonzero
 * video width) or shows loading and attaches a gated listener. GATED marks players whose gate is
 * open, and ATTACHED keeps each listener so onPlayerReleased can remove it. A reveal clears only
 * the gate, so the listener stays attached and later callbacks reveal again.
 */
package com.belbenix.unitvpro;

import android.util.Log;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * Reveals the preview only once the player is drawing video.
 */
public final class LivePreviewVideoGateHelper {

    private static final String TAG = "UniTVStream";

    private LivePreviewVideoGateHelper() {}
    /**
     * The check-and-put in attachToPlayer happens under one lock, so concurrent callers attach
     * only one listener while a player is gated.
     */
    private static final WeakHashMap<ExoPlayer, Boolean> GATED = new WeakHashMap<>();
    private static final WeakHashMap<ExoPlayer, Player.Listener> ATTACHED = new WeakHashMap<>();

    /**
     * A failed lookup reports false, so the surface is shown.
     */
    private static boolean isMorphSuppressPlaybackUi() {
        try {
            Class<?> hc = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object v = hc.getMethod("isExpandTransitionActive").invoke(null);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void onPlayerReleased(ExoPlayer player) {
        if (player == null) return;
        synchronized (GATED) {
            GATED.remove(player);
        }
        // Removal goes through reflection, and failures are ignored; the map entry is dropped
        // either way.
        Player.Listener l = ATTACHED.remove(player);
        if (l != null) {
            try {
                player.getClass().getMethod("removeListener", Player.Listener.class).invoke(player, l);
            } catch (Throwable ignored) {}
        }
    }

    /** Drop any gate for the playing player before starting a new stream. */
    public static void onChannelPlaybackStarting(Object a) {
        if (a == null) return;
        if (LiveTvSharedPlayer.isSteadyHomePreviewPlaying(a)) {
            LivePreviewPlayerHelper.showLoading(a, false);
            return;
        }
        ExoPlayer player = resolvePlayer(a);
        // Safe to call with a null player, which returns immediately.
        onPlayerReleased(player);
        if (player != null
                && player.getPlaybackState() == Player.STATE_READY
                && player.isPlaying()
                && player.getVideoSize().width > 0) {
            LivePreviewPlayerHelper.showLoading(a, false);
            return;
        }
        LivePreviewPlayerHelper.showLoading(a, true);
        attachToPlayer(a, player);
    }

    public static void attachToPlayer(Object a, ExoPlayer player) {
        if (a == null || player == null) return;
        synchronized (GATED) {
            if (Boolean.TRUE.equals(GATED.get(player))) return; // already attached for this player
            GATED.put(player, Boolean.TRUE);
        }
        // The weak reference keeps the player's listener from holding the host; callbacks after
        // the host is collected do nothing.
        final WeakReference<Object> aRef = new WeakReference<>(a);
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                Object host = aRef.get();
                if (host != null) revealPreview(host, player, "firstFrame");
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state != Player.STATE_READY || !player.isPlaying()) return;
                Object host = aRef.get();
                if (host == null) return;
                // Fallback when the first-frame callback is missed.
                if (player.getVideoSize().width > 0) {
                    revealPreview(host, player, "ready");
                }
            }
        };
        ATTACHED.put(player, listener);
        player.addListener(listener);
        // Checked after adding the listener so a player already drawing video is revealed at once
        // instead of waiting for callbacks that may not fire.
        if (player.getPlaybackState() == Player.STATE_READY
                && player.isPlaying()
                && player.getVideoSize().width > 0) {
            revealPreview(a, player, "attachAlreadyReady");
        }
    }

    private static void clearGate(ExoPlayer player) {
        if (player == null) return;
        synchronized (GATED) {
            GATED.remove(player);
        }
    }

    private static void revealPreview(Object a, ExoPlayer player, String reason) {
        // The gate is cleared first so a later attachToPlayer can gate the same player again.
        clearGate(player);
        showPreviewSurface(a);
        LivePreviewPlayerHelper.showLoading(a, false);
        Log.i(TAG, "revealPreview: reason=" + reason);
    }

    private static ExoPlayer resolvePlayer(Object a) {
        try {
            Field f = a.getClass().getDeclaredField("player");
            f.setAccessible(true);
            return (ExoPlayer) f.get(a);
        } catch (Throwable ignored) {}
        return null;
    }

    private static void showPreviewSurface(Object a) {
        // Leave the surface alone while the expand transition is active.
        if (isMorphSuppressPlaybackUi()) return;
        try {
            Field f = a.getClass().getDeclaredField("playerView");
            f.setAccessible(true);
            View v = (View) f.get(a);
            if (v != null) {
                // Alpha is reset along with visibility so a view left transparent becomes visible.
                v.setAlpha(1f);
                v.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {}
    }
}
