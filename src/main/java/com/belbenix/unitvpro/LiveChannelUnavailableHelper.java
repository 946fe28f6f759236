/*
 * Shows a full-screen "channel unavailable" overlay over a live-TV player after repeated playback
 * failures, and keeps retrying playback until the player reports it is ready. Activities and
 * player listeners report errors, ready states, channel selection, TvPlayer expand and return, and
 * TvPlayer closing. A static failure counter decides whether to retry quietly after a delay or to
 * show the overlay and start a periodic background probe. All state is static and shared across
 * activities, and every timer runs on a main-looper Handler. Host activities are reached by
 * reflection, and lookup failures are swallowed or only logged; prepareForTvExpand must run before
 * opening TvPlayerActivity and onReturnFromTvExpand after coming back.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Aviso centralizado: este canal no momento não está disponível.
 * Com o aviso visível continua tentando em background até o player responder.
 */
public final class LiveChannelUnavailableHelper {

    private static final String TAG = "UniTVStream";
    /**
     * Number of counted errors at which the overlay appears: errors one and two only schedule a
     * quiet replay, and the third shows the overlay and starts the probe.
     */
    private static final int FAILURES_BEFORE_UI = 3;
    /**
     * Delay before a normal replay attempt; onTvExhaustedRetries uses a 500 ms delay instead.
     */
    private static final long RECOVERY_DELAY_MS = 2800L;
    /**
     * Period of the background probe while the overlay is visible; it first fires 7500 ms after it
     * starts, then every 7500 ms.
     */
    private static final long BACKGROUND_PROBE_MS = 7500L;
    /**
     * Tag set on every overlay root, so stale copies left in any host can be found and removed by
     * purgeOrphanUnavailableOverlays.
     */
    private static final String OVERLAY_VIEW_TAG = "live_channel_unavailable_overlay";

    /**
     * Every recovery and probe runnable is posted here, so they run on the main thread alongside
     * the view code they touch.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Counted errors since the last ready or user channel change; onTvExhaustedRetries may set it
     * straight to the threshold.
     */
    private static int failureCount;
    /**
     * Latest activity seen by onPlaybackError, show or startBackgroundProbe; pending runnables
     * read it when they fire, so they act on the newest activity rather than the one that
     * scheduled them.
     */
    private static WeakReference<Activity> activityRef;
    private static WeakReference<ViewGroup> hostRef;
    /**
     * The single live overlay view; null until show builds it, and reset to null by dismissOverlay
     * or when its owning activity finishes.
     */
    private static View overlayRoot;
    private static Animation messagePulse;
    private static Runnable pendingRecovery;
    private static Runnable backgroundProbe;
    /**
     * -1 means no stream is known; onPlaybackError then tries to read one from the activity.
     */
    private static int trackedStreamId = -1;
    /**
     * Tracks whether the overlay is meant to be shown; the probe and recovery runnables check it
     * when they run.
     */
    private static boolean overlayVisible;
    /**
     * Set when TvPlayerActivity ends in a ready state; read and cleared in one step by
     * wasTvPlayerPlaybackHealthy.
     */
    private static boolean sTvPlayerEndedWithReadyPlayback;
    /**
     * Enquanto true, o TvPlayer deve carregar a URL do zero e o handoff do player fica bloqueado.
     */
    private static boolean forceFreshTvPlayerLoad;

    /**
     * Records which ExoPlayer instances already carry an UnavailablePlaybackListener, so repeated
     * attach calls add at most one each; weak keys let released players drop out.
     */
    private static final WeakHashMapEx LISTENER_ON = new WeakHashMapEx();
    /**
     * Marks the current thread while tryReplay drives playback, so channel-selection callbacks
     * raised during that call are ignored.
     */
    private static final ThreadLocal<Boolean> INTERNAL_REPLAY = new ThreadLocal<>();

    private LiveChannelUnavailableHelper() {}

    /**
     * Both the flag and the real view visibility must agree; a flag left true after the view was
     * detached or hidden yields false.
     */
    public static boolean isOverlayVisible() {
        return overlayVisible && overlayRoot != null && overlayRoot.getVisibility() == View.VISIBLE;
    }

    /** Remove aviso preso sobre vídeo quando o player já está pronto. */
    public static void syncOverlayWithPlayerIfReady(Activity activity) {
        // Only acts when the overlay is flagged visible and the activity is a TvPlayerActivity;
        // the player is read from that class's own declared field named player.
        if (activity == null || activity.isFinishing() || !overlayVisible) return;
        if (!activity.getClass().getName().contains("TvPlayerActivity")) return;
        try {
            Field pf = activity.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            Object player = pf.get(activity);
            if (player == null) return;
            // Methods are called by reflection on the player's runtime class, so any failure,
            // including a missing field, lands in the empty catch and leaves the overlay as is.
            int state = (Integer) player.getClass().getMethod("getPlaybackState").invoke(player);
            boolean playing = Boolean.TRUE.equals(player.getClass().getMethod("isPlaying").invoke(player));
            // Counts as ready either at STATE_READY or while playing in any state other than idle;
            // for example, buffering while playing still clears the overlay.
            if (state == Player.STATE_READY || (playing && state != Player.STATE_IDLE)) {
                failureCount = 0;
                forceFreshTvPlayerLoad = false;
                dismissOverlay(activity);
                Log.i(TAG, "syncOverlayWithPlayerIfReady: cleared stale unavailable overlay state=" + state
                        + " playing=" + playing);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Não substituir o stream de preview enquanto o aviso está ativo ou há carga nova pendente. */
    public static boolean shouldBlockPlayerHandoff() {
        // With three or more errors the preview stream must not be handed over, even if the
        // overlay is not shown yet.
        return forceFreshTvPlayerLoad || failureCount >= FAILURES_BEFORE_UI;
    }

    /**
     * Chamar ANTES de abrir o TvPlayerActivity (toque em expandir).
     * Com aviso ativo ou falhas acumuladas, força carga nova e limpa o estado de handoff.
     */
    public static void prepareForTvExpand(Activity activity, int streamId) {
        // Nothing to prepare when no fresh load is pending, no overlay is shown and fewer than
        // three errors were counted.
        if (!forceFreshTvPlayerLoad && !overlayVisible && failureCount < FAILURES_BEFORE_UI) return;
        forceFreshTvPlayerLoad = true;
        Log.i(TAG, "prepareForTvExpand: force fresh TvPlayer load streamId=" + streamId);
        // Pending replays and the probe are stopped so they cannot act on the preview while the TV
        // player loads the stream from scratch.
        cancelRecovery();
        stopBackgroundProbe();
        LiveTvSharedPlayer.clearHandoffState();
    }

    /**
     * Object overloads accept any caller type and ignore anything that is not an Activity.
     */
    public static void prepareForTvExpand(Object activityOrPlayer, int streamId) {
        if (activityOrPlayer instanceof Activity) {
            prepareForTvExpand((Activity) activityOrPlayer, streamId);
        }
    }

    /**
     * Chamar SEMPRE ao voltar do TvPlayerActivity (expandir ou back).
     * Limpa o estado "fresh load" e mostra ou remove o aviso conforme o estado.
     */
    public static void onReturnFromTvExpand(Activity activity) {
        if (activity == null) return;
        // The fresh-load flag is always cleared first, so a returning user can hand off again even
        // if the overlay comes back below.
        forceFreshTvPlayerLoad = false;
        // Removes tagged overlay copies in any candidate host except the current overlayRoot
        // before deciding what to show.
        purgeOrphanUnavailableOverlays(activity);
        // Reading this flag also clears it, so one TV session that ended ready clears the failure
        // state exactly once.
        if (wasTvPlayerPlaybackHealthy()) {
            failureCount = 0;
            cancelRecovery();
            dismissOverlay(activity);
            return;
        }
        // Below the threshold nothing is shown; any overlay still present is removed.
        if (failureCount < FAILURES_BEFORE_UI) {
            dismissOverlay(activity);
            return;
        }
        /* Já mostrado no host atual — não mostrar de novo. */
        ViewGroup host = resolveHost(activity);
        // If the current overlay is already attached to this activity's host and flagged visible,
        // only the probe is restarted, so the view is not re-added or animated again.
        if (overlayRoot != null && host != null && overlayRoot.getParent() == host && overlayVisible) {
            startBackgroundProbe(activity);
            return;
        }
        show(activity);
        startBackgroundProbe(activity);
    }

    public static void onReturnFromTvExpand(Object activityOrPlayer) {
        if (activityOrPlayer instanceof Activity) {
            onReturnFromTvExpand((Activity) activityOrPlayer);
        }
    }

    public static void onChannelSelected(Activity activity, int streamId) {
        if (activity == null) return;
        // During tryReplay, selection calls on the same thread leave trackedStreamId and the
        // failure count unchanged; only user selections reset them.
        if (Boolean.TRUE.equals(INTERNAL_REPLAY.get())) {
            Log.d(TAG, "onChannelSelected: skip (internal replay) id=" + streamId);
            return;
        }
        Log.i(TAG, "onChannelSelected: user stream id=" + streamId);
        // A real user selection starts fresh: new stream id, zero failures, no pending fresh load,
        // and the overlay and timers removed.
        trackedStreamId = streamId;
        failureCount = 0;
        forceFreshTvPlayerLoad = false;
        dismissOverlay(activity);
    }

    public static void onChannelSelected(Object activity, int streamId) {
        if (activity instanceof Activity) {
            onChannelSelected((Activity) activity, streamId);
        }
    }

    /**
     * Any ready state resets the counters and removes the overlay; for TvPlayerActivity it also
     * records that the TV session was healthy for onReturnFromTvExpand.
     */
    public static void onPlaybackReady(Activity activity) {
        if (activity == null) return;
        failureCount = 0;
        forceFreshTvPlayerLoad = false;
        if (activity.getClass().getName().contains("TvPlayerActivity")) {
            sTvPlayerEndedWithReadyPlayback = true;
        }
        dismissOverlay(activity);
        LivePreviewPlayerHelper.showLoading(activity, false);
    }

    /** Lê e limpa o indicador de que o TvPlayer terminou com reprodução pronta. */
    private static boolean wasTvPlayerPlaybackHealthy() {
        boolean ok = sTvPlayerEndedWithReadyPlayback;
        sTvPlayerEndedWithReadyPlayback = false;
        return ok;
    }

    /**
     * Records whether the TV player is at STATE_READY at closing time; a null player or any
     * reflection failure records false instead.
     */
    public static void onTvPlayerClosing(Activity activity) {
        if (activity == null) return;
        try {
            Field pf = activity.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            Object player = pf.get(activity);
            if (player != null) {
                int state = (Integer) player.getClass().getMethod("getPlaybackState").invoke(player);
                sTvPlayerEndedWithReadyPlayback = (state == Player.STATE_READY);
                return;
            }
        } catch (Throwable ignored) {
        }
        sTvPlayerEndedWithReadyPlayback = false;
    }

    public static void onPlaybackReady(Object activity) {
        if (activity instanceof Activity) {
            onPlaybackReady((Activity) activity);
        }
    }

    public static void onPlaybackError(Activity activity, String reason) {
        if (activity == null || activity.isFinishing()) return;
        // Errors are dropped entirely while LiveTvSharedPlayer reports its post-return guard as
        // active, so they neither count nor schedule a replay.
        if (LiveTvSharedPlayer.isPostReturnGuardActive()) return;
        activityRef = new WeakReference<>(activity);
        // The stream id is read from the activity only when none is tracked; a later error keeps
        // the first id found.
        if (trackedStreamId < 0) {
            trackedStreamId = readStreamId(getLastChannel(activity));
        }
        failureCount++;
        LivePreviewPlayerHelper.showLoading(activity, false);
        Log.w(TAG, "onPlaybackError #" + failureCount + " reason=" + reason);

        // Scheduling cancels any earlier pending recovery, so at most one replay is queued however
        // fast errors arrive.
        scheduleRecovery(activity, reason, false);

        // On the third error the overlay appears after the replay was queued; when that replay
        // fires 2800 ms later the overlay is visible, so it runs as a probe replay.
        if (failureCount >= FAILURES_BEFORE_UI) {
            Log.i(TAG, "showUnavailable: failures=" + failureCount + " streamId=" + trackedStreamId);
            show(activity);
            startBackgroundProbe(activity);
        }
    }

    public static void onPlaybackError(Object activity, String reason) {
        if (activity instanceof Activity) {
            onPlaybackError((Activity) activity, reason);
        }
    }

    /**
     * Used when the TV player has given up: the stream id is taken from getCurrentLiveStream if
     * that method exists.
     */
    public static void onTvExhaustedRetries(Activity activity) {
        if (activity == null) return;
        try {
            Object ch = activity.getClass().getMethod("getCurrentLiveStream").invoke(activity);
            trackedStreamId = readStreamId(ch);
        } catch (Throwable ignored) {
        }
        // Jumps the count to the threshold so the overlay shows at once and
        // shouldBlockPlayerHandoff returns true, without waiting for three errors.
        failureCount = FAILURES_BEFORE_UI;
        LivePreviewPlayerHelper.showLoading(activity, false);
        try {
            Method spin = activity.getClass().getMethod("showLoadingSpinner", boolean.class);
            spin.invoke(activity, false);
        } catch (Throwable ignored) {
        }
        show(activity);
        startBackgroundProbe(activity);
        // immediate=true queues the first retry after 500 ms and lets it run even if the overlay
        // failed to show.
        scheduleRecovery(activity, "exhaustedRetries", true);
    }

    /**
     * Reads the declared field player and casts it to ExoPlayer; a different type throws, and the
     * exception is caught and logged.
     */
    public static void attachMainPlaybackListener(Object activity) {
        if (activity == null) return;
        try {
            Field f = activity.getClass().getDeclaredField("player");
            f.setAccessible(true);
            ExoPlayer exo = (ExoPlayer) f.get(activity);
            if (exo == null) return;
            // The check and the insert share one lock so two callers cannot both add a listener to
            // the same player.
            synchronized (LISTENER_ON) {
                if (LISTENER_ON.contains(exo)) return;
                exo.addListener(new UnavailablePlaybackListener(activity, false));
                LISTENER_ON.put(exo, Boolean.TRUE);
            }
            Log.i(TAG, "attachMainPlaybackListener: ok");
        } catch (Throwable t) {
            Log.w(TAG, "attachMainPlaybackListener failed", t);
        }
    }

    /**
     * Same as the main attach, but the listener is built with tvPlayer=true, so player errors from
     * this player are not counted here.
     */
    public static void attachTvPlaybackListener(Activity activity) {
        if (activity == null) return;
        try {
            Field f = activity.getClass().getDeclaredField("player");
            f.setAccessible(true);
            ExoPlayer exo = (ExoPlayer) f.get(activity);
            if (exo == null) return;
            synchronized (LISTENER_ON) {
                if (LISTENER_ON.contains(exo)) return;
                exo.addListener(new UnavailablePlaybackListener(activity, true));
                LISTENER_ON.put(exo, Boolean.TRUE);
            }
            Log.i(TAG, "attachTvPlaybackListener: ok");
        } catch (Throwable t) {
            Log.w(TAG, "attachTvPlaybackListener failed", t);
        }
    }

    /**
     * Thin wrapper so the listener registry exposes only contains and put on a WeakHashMap keyed
     * by player.
     */
    private static final class WeakHashMapEx {
        private final WeakHashMap<ExoPlayer, Boolean> map = new WeakHashMap<>();
        boolean contains(ExoPlayer p) { return map.containsKey(p); }
        void put(ExoPlayer p, Boolean v) { map.put(p, v); }
    }

    /**
     * Forwards player events to the static helper; it holds the activity weakly so the listener
     * does not keep a finished activity alive.
     */
    private static final class UnavailablePlaybackListener implements Player.Listener {
        private final WeakReference<Object> activityRef;
        private final boolean tvPlayer;

        UnavailablePlaybackListener(Object activity, boolean tvPlayer) {
            this.activityRef = new WeakReference<>(activity);
            this.tvPlayer = tvPlayer;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            Object activity = activityRef.get();
            if (activity == null) return;
            // Buffering is reported to LivePlaybackLowRamHelper.logBufferingState by reflection
            // together with the current isPlaying value; any failure is ignored.
            if (state == Player.STATE_BUFFERING) {
                try {
                    Field pf = activity.getClass().getDeclaredField("player");
                    pf.setAccessible(true);
                    Object player = pf.get(activity);
                    boolean playing = false;
                    if (player != null) {
                        Object o = player.getClass().getMethod("isPlaying").invoke(player);
                        if (o instanceof Boolean) playing = (Boolean) o;
                    }
                    Class.forName("com.belbenix.unitvpro.LivePlaybackLowRamHelper")
                            .getMethod("logBufferingState", int.class, boolean.class)
                            .invoke(null, state, playing);
                } catch (Throwable ignored) {
                }
            }
            if (state == Player.STATE_READY && activity instanceof Activity) {
                LiveChannelUnavailableHelper.onPlaybackReady((Activity) activity);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // TV player errors are skipped here; only the main player's errors are counted through
            // onPlaybackError.
            if (tvPlayer) return;
            if (LiveTvSharedPlayer.isPostReturnGuardActive()) return;
            Object activity = activityRef.get();
            if (activity == null) return;
            String msg = error != null && error.getMessage() != null
                    ? error.getMessage() : "error";
            // Messages naming EXTM3U or ParserException switch the live format before the error is
            // counted, so the replay scheduled by onPlaybackError runs after the switch.
            if (msg.contains("EXTM3U") || msg.contains("ParserException")) {
                tryToggleFormat(activity);
            }
            if (activity instanceof Activity) {
                LiveChannelUnavailableHelper.onPlaybackError((Activity) activity,
                        "listener:" + msg);
            }
        }
    }

    /**
     * Calls the static LiveStreamFormat.toggleLiveFormat by reflection with the activity as its
     * Context; failures are only logged.
     */
    private static void tryToggleFormat(Object activity) {
        try {
            Activity act = activity instanceof Activity ? (Activity) activity : null;
            if (act == null) return;
            Class<?> fmt = Class.forName("com.belbenix.unitvpro.LiveStreamFormat");
            Method toggle = fmt.getMethod("toggleLiveFormat", Context.class);
            toggle.invoke(null, act);
            Log.i(TAG, "tryToggleLiveFormat");
        } catch (Throwable t) {
            Log.w(TAG, "tryToggleLiveFormat failed", t);
        }
    }

    private static void scheduleRecovery(final Activity activity, final String reason, final boolean immediate) {
        // While the post-return guard is active, any queued replay is cancelled and none is
        // scheduled.
        if (LiveTvSharedPlayer.isPostReturnGuardActive()) {
            cancelRecovery();
            return;
        }
        cancelRecovery();
        pendingRecovery = () -> {
            // Prefers the latest activity in activityRef and falls back to the captured one only
            // when no reference was ever set.
            Activity a = activityRef != null ? activityRef.get() : activity;
            if (a == null || a.isFinishing()) return;
            // Below the threshold a normal replay runs; with the overlay visible or in immediate
            // mode a probe replay runs; otherwise, such as three errors with no host for the
            // overlay, nothing runs.
            if (!immediate && !overlayVisible && failureCount < FAILURES_BEFORE_UI) {
                tryReplay(a, reason);
            } else if (overlayVisible || immediate) {
                tryReplay(a, "probe:" + reason);
            }
        };
        MAIN.postDelayed(pendingRecovery, immediate ? 500L : RECOVERY_DELAY_MS);
    }

    private static void tryReplay(Activity activity, String reason) {
        if (LiveTvSharedPlayer.isPostReturnGuardActive()) return;
        Log.i(TAG, "tryReplay streamId=" + trackedStreamId + " " + reason);
        // The marker is set before any reflective call and removed in finally, so it covers
        // exactly this call even when the call throws.
        INTERNAL_REPLAY.set(Boolean.TRUE);
        try {
            // A TvPlayerActivity retries through its own tryNextVariantOrRetry; other activities
            // replay their last channel through playChannel, and nothing happens when no channel
            // is found.
            if (activity.getClass().getName().contains("TvPlayerActivity")) {
                Method m = activity.getClass().getMethod("tryNextVariantOrRetry");
                m.invoke(activity);
                return;
            }
            Object ch = getLastChannel(activity);
            if (ch != null) {
                invokePlayChannel(activity, ch);
            }
        } catch (Throwable t) {
            Log.w(TAG, "tryReplay failed", t);
        } finally {
            INTERNAL_REPLAY.remove();
        }
    }

    /**
     * Replaces any running probe and records the activity; the runnable reposts itself every 7500
     * ms and stops once the overlay is no longer visible or the activity is finishing.
     */
    private static void startBackgroundProbe(final Activity activity) {
        stopBackgroundProbe();
        activityRef = new WeakReference<>(activity);
        backgroundProbe = new Runnable() {
            @Override public void run() {
                Activity a = activityRef != null ? activityRef.get() : null;
                if (a == null || a.isFinishing() || !overlayVisible) return;
                tryReplay(a, "backgroundProbe");
                MAIN.postDelayed(this, BACKGROUND_PROBE_MS);
            }
        };
        MAIN.postDelayed(backgroundProbe, BACKGROUND_PROBE_MS);
    }

    private static void stopBackgroundProbe() {
        if (backgroundProbe != null) {
            MAIN.removeCallbacks(backgroundProbe);
            backgroundProbe = null;
        }
    }

    private static void cancelRecovery() {
        if (pendingRecovery != null) {
            MAIN.removeCallbacks(pendingRecovery);
            pendingRecovery = null;
        }
    }

    /**
     * Needs a host view; with none found it only logs, leaving overlayVisible and the timers as
     * they were.
     */
    private static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        ViewGroup host = resolveHost(activity);
        if (host == null) {
            Log.w(TAG, "showUnavailable: host null for " + activity.getClass().getSimpleName());
            return;
        }
        activityRef = new WeakReference<>(activity);
        hostRef = new WeakReference<>(host);

        // Orphan copies are purged before the current overlay is built or moved, so at most one
        // tagged overlay remains in the checked hosts.
        purgeOrphanUnavailableOverlays(activity);
        if (overlayRoot == null) {
            overlayRoot = buildOverlay(activity);
        }
        // The overlay may still sit in another activity's host; it is detached there first so it
        // can be added to this host.
        ViewGroup prev = overlayRoot.getParent() instanceof ViewGroup
                ? (ViewGroup) overlayRoot.getParent() : null;
        if (prev != null && prev != host) prev.removeView(overlayRoot);
        // Leaving a finishing activity's host drops the view (see buildOverlay), so build anew.
        if (overlayRoot == null) overlayRoot = buildOverlay(activity);
        if (overlayRoot.getParent() != host) {
            // Full-size, centered params so the translucent background covers the whole host.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            host.addView(overlayRoot, fl);
        }
        // Elevation, translationZ and bringChildToFront together keep the overlay drawn above
        // sibling views such as the video surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overlayRoot.setElevation(24f);
        }
        host.bringChildToFront(overlayRoot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overlayRoot.setTranslationZ(32f);
        }
        overlayRoot.setVisibility(View.VISIBLE);
        overlayVisible = true;
        // On TvPlayerActivity this hides its overlay_layout view and, by reflection, its OSD
        // controller, so neither shows on top of the notice.
        applyTvPlayerUnavailableChrome(activity, true);
        try {
            if (activity.getClass().getName().contains("TvPlayerActivity")) {
                Class<?> osd = Class.forName("com.belbenix.unitvpro.TvPlayerOsdController");
                osd.getMethod("hide", activity.getClass()).invoke(null, activity);
            }
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "showUnavailable: visible on " + host.getClass().getSimpleName());

        // The pulse object belongs to the last built overlay; it is restarted on each show.
        TextView msg = overlayRoot.findViewWithTag("unavailable_msg");
        if (msg != null && messagePulse != null) {
            msg.startAnimation(messagePulse);
        }
        LivePreviewPlayerHelper.showLoading(activity, false);
    }

    private static void hide(Activity activity) {
        overlayVisible = false;
        if (overlayRoot != null) {
            overlayRoot.setVisibility(View.GONE);
            TextView msg = overlayRoot.findViewWithTag("unavailable_msg");
            if (msg != null) msg.clearAnimation();
        }
    }

    /**
     * Full teardown: flag, timers, animation and view are all removed, and overlayRoot is set to
     * null, so the next show builds a new view.
     */
    private static void dismissOverlay(Activity activity) {
        overlayVisible = false;
        applyTvPlayerUnavailableChrome(activity, false);
        cancelRecovery();
        stopBackgroundProbe();
        if (overlayRoot != null) {
            TextView msg = overlayRoot.findViewWithTag("unavailable_msg");
            if (msg != null) msg.clearAnimation();
            ViewGroup prev = overlayRoot.getParent() instanceof ViewGroup
                    ? (ViewGroup) overlayRoot.getParent() : null;
            if (prev != null) {
                prev.removeView(overlayRoot);
            }
            overlayRoot = null;
        }
        hostRef = null;
        // Runs after overlayRoot is nulled, so every tagged overlay in the candidate hosts is
        // removed, including any copy of the old one.
        purgeOrphanUnavailableOverlays(activity);
    }

    /** Remove camadas de aviso órfãs que não são o overlay atual. */
    private static void purgeOrphanUnavailableOverlays(Activity activity) {
        if (activity == null) return;
        for (ViewGroup host : collectOverlayHosts(activity)) {
            if (host == null) continue;
            // Walks children from the end so removing one does not shift the indices still to be
            // visited.
            for (int i = host.getChildCount() - 1; i >= 0; i--) {
                View child = host.getChildAt(i);
                if (child == null) continue;
                if (OVERLAY_VIEW_TAG.equals(child.getTag()) && child != overlayRoot) {
                    host.removeView(child);
                    Log.d(TAG, "purgeOrphanUnavailableOverlays: removed stale overlay");
                }
            }
        }
    }

    /**
     * Gathers every place an overlay may have been attached: player_container and its first child,
     * the resolved host, and the first child of the content view, each listed once.
     */
    private static ViewGroup[] collectOverlayHosts(Activity activity) {
        ArrayList<ViewGroup> list = new ArrayList<>();
        View pc = findByName(activity, "player_container");
        if (pc instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) pc;
            list.add(g);
            if (g.getChildCount() > 0) {
                View c = g.getChildAt(0);
                if (c instanceof ViewGroup) list.add((ViewGroup) c);
            }
        }
        ViewGroup resolved = resolveHost(activity);
        if (resolved != null && !list.contains(resolved)) list.add(resolved);
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) content;
            if (g.getChildCount() > 0) {
                View c = g.getChildAt(0);
                if (c instanceof ViewGroup && !list.contains(c)) list.add((ViewGroup) c);
            }
        }
        return list.toArray(new ViewGroup[0]);
    }

    /**
     * Builds the view hidden (GONE); show makes it visible. Sizes use dp(), so at density 2.0 the
     * 24 dp padding becomes 48 px.
     */
    private static View buildOverlay(Activity activity) {
        int pad = dp(activity, 24);
        FrameLayout root = new FrameLayout(activity);
        root.setTag(OVERLAY_VIEW_TAG);
        root.setBackgroundResource(resId(activity, "bg_channel_unavailable"));
        // Not clickable or focusable, so touches and key focus still reach the views beneath the
        // notice.
        root.setClickable(false);
        root.setFocusable(false);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // The activity whose host holds the overlay now, which may not be the builder.
                Context owner = v.getParent() instanceof View ? ((View) v.getParent()).getContext() : activity;
                // The reset applies only to the current overlay and only when the activity owning
                // its parent is finishing, which makes show rebuild it.
                if (v == overlayRoot && owner instanceof Activity && ((Activity) owner).isFinishing()) {
                    overlayRoot = null;
                    overlayVisible = false;
                }
            }
        });

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        colLp.leftMargin = pad;
        colLp.rightMargin = pad;

        ImageView logo = new ImageView(activity);
        int logoSize = dp(activity, 96);
        // The first logo name is preferred, with the second as fallback; when neither resolves the
        // image stays empty.
        int logoRes = resId(activity, "splash_supremo_logo");
        if (logoRes == 0) logoRes = resId(activity, "uni_logo");
        if (logoRes != 0) logo.setImageResource(logoRes);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(logoSize, logoSize);
        column.addView(logo, logoLp);

        TextView msg = new TextView(activity);
        msg.setTag("unavailable_msg");
        msg.setText("Este canal no momento não está disponível");
        msg.setTextColor(0xFFFFFFFF);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dp(activity, 20);
        column.addView(msg, msgLp);

        TextView hint = new TextView(activity);
        hint.setText("Continuamos verificando…");
        hint.setTextColor(0xCCB8C5E8);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(activity, 12);
        column.addView(hint, hintLp);

        ProgressBar pb = new ProgressBar(activity);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36));
        pbLp.topMargin = dp(activity, 16);
        pbLp.gravity = Gravity.CENTER_HORIZONTAL;
        pb.getIndeterminateDrawable().setTint(0xFFD32F2F);
        column.addView(pb, pbLp);

        root.addView(column, colLp);

        // Opacity goes between 0.55 and 1 over 1200 ms each way and reverses forever, so one full
        // pulse lasts 2400 ms.
        messagePulse = new AlphaAnimation(0.55f, 1f);
        messagePulse.setDuration(1200);
        messagePulse.setRepeatMode(Animation.REVERSE);
        messagePulse.setRepeatCount(Animation.INFINITE);
        messagePulse.setInterpolator(new LinearInterpolator());

        root.setVisibility(View.GONE);
        return root;
    }

    /**
     * Only the unavailable=true case changes anything: it hides TvPlayerActivity's overlay_layout
     * view; false returns without touching it.
     */
    private static void applyTvPlayerUnavailableChrome(Activity activity, boolean unavailable) {
        if (activity == null || !activity.getClass().getName().contains("TvPlayerActivity")) return;
        int id = resId(activity, "overlay_layout");
        if (id == 0) return;
        View overlay = activity.findViewById(id);
        if (overlay != null && unavailable) {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Host order: for TvPlayerActivity, the content view's first child, or the content view
     * itself; otherwise player_container, preferring it or its first child when it is a
     * FrameLayout; then player_view's parent; and last the content view's first child or the
     * content view itself.
     */
    private static ViewGroup resolveHost(Activity activity) {
        if (activity != null && activity.getClass().getName().contains("TvPlayerActivity")) {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) content;
                if (g.getChildCount() > 0) {
                    View root = g.getChildAt(0);
                    if (root instanceof ViewGroup) return (ViewGroup) root;
                }
                return g;
            }
        }
        View pc = findByName(activity, "player_container");
        if (pc instanceof ViewGroup) {
            if (pc instanceof FrameLayout) return (ViewGroup) pc;
            ViewGroup g = (ViewGroup) pc;
            if (g.getChildCount() > 0 && g.getChildAt(0) instanceof FrameLayout) {
                return (ViewGroup) g.getChildAt(0);
            }
            return g;
        }
        View pv = findByName(activity, "player_view");
        if (pv != null && pv.getParent() instanceof ViewGroup) {
            return (ViewGroup) pv.getParent();
        }
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) content;
            if (g.getChildCount() > 0 && g.getChildAt(0) instanceof ViewGroup) {
                return (ViewGroup) g.getChildAt(0);
            }
            return g;
        }
        return null;
    }

    /**
     * A declared field lastPlayedChannel is tried first; if it exists but holds null, null is
     * returned without trying getCurrentLiveStream.
     */
    private static Object getLastChannel(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("lastPlayedChannel");
            f.setAccessible(true);
            return f.get(activity);
        } catch (Throwable ignored) {
        }
        try {
            Method m = activity.getClass().getMethod("getCurrentLiveStream");
            return m.invoke(activity);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void invokePlayChannel(Activity activity, Object channel) {
        try {
            // The method is looked up by the channel's exact runtime class, so a playChannel
            // declared with a supertype parameter is not found and the failure is only logged.
            Method m = activity.getClass().getDeclaredMethod("playChannel", channel.getClass());
            m.setAccessible(true);
            m.invoke(activity, channel);
        } catch (Throwable t) {
            Log.w(TAG, "invokePlayChannel failed", t);
        }
    }

    /**
     * Returns -1 for a null channel, a missing getStreamId method or a result that is not an
     * Integer.
     */
    private static int readStreamId(Object channel) {
        if (channel == null) return -1;
        try {
            Method g = channel.getClass().getMethod("getStreamId");
            Object o = g.invoke(channel);
            if (o instanceof Integer) return (Integer) o;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static View findByName(Activity activity, String name) {
        int id = resId(activity, name);
        return id != 0 ? activity.findViewById(id) : null;
    }

    /** Procura o nome primeiro como drawable e depois como id. */
    private static int resId(Activity activity, String name) {
        String pkg = activity.getPackageName();
        int id = activity.getResources().getIdentifier(name, "drawable", pkg);
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", pkg);
        return id;
    }

    /**
     * Converts dp to pixels rounded to the nearest int; for example, 36 dp at density 1.5 gives 54
     * px.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
