/*
 * Keeps one ExoPlayer alive while it moves between the main activity's live preview PlayerView and
 * a fullscreen TV activity, so the stream is not reloaded on either side. The instance travels by
 * reference through reflected host fields named "player" and "playerView" and through the static
 * sharedPlayer slot. Going out, markDeferredTvHandoff or stashPlayerFromMain parks it and
 * adoptForTvPlayer installs it on the TV side. Coming back, stashForMainReturn parks it again and
 * transferToMainPreview reclaims it and binds it once the main view has a nonzero size. Static
 * flags, uptime deadlines and stream ids then gate the pause, release, resume and reload paths.
 * All of this state is static with no locking, so every caller shares one global handoff state.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 라이브 미리보기 플레이어 공유/인수인계 관리
 */
public final class LiveTvSharedPlayer {

    /**
     * Boolean intent extra key; a TV activity whose intent carries it as true gets the handoff
     * window and content treatment through isHandoffIntent.
     */
    public static final String EXTRA_PLAYER_HANDOFF = "PLAYER_HANDOFF";

    private static final String TAG = "UniTVStream";
    /**
     * Separate tag so surface attach and detach traces from logSurface can be filtered apart from
     * the general stream log.
     */
    private static final String TAG_SURFACE = "UniTVSurface";

    /**
     * Writes one trace line naming the activity class, the view identity, the player identity and
     * the uptime; the activity stays "-" when the view's context is not itself an Activity, and
     * null arguments print "-".
     */
    private static void logSurface(String label, PlayerView pv, ExoPlayer player) {
        String act = "-";
        if (pv != null) {
            android.content.Context ctx = pv.getContext();
            if (ctx instanceof android.app.Activity) {
                act = ctx.getClass().getSimpleName();
            }
        }
        String pvId = pv != null ? pv.getClass().getSimpleName() + "@" + pv.hashCode() : "-";
        String pl = player != null ? "Exo@" + System.identityHashCode(player) : "-";
        Log.i(TAG_SURFACE, label + " act=" + act + " view=" + pvId + " player=" + pl
                + " t=" + android.os.SystemClock.uptimeMillis());
    }

    /**
     * Last surface restore per host, keyed weakly so an entry does not keep a finished activity
     * reachable; ensurePreviewSurfaceOnMain ignores a non-busy call that arrives within 2500 ms of
     * the stamp stored here.
     */
    private static final WeakHashMap<Object, Long> LAST_SURFACE_RESTORE_MS = new WeakHashMap<>();
    private static final WeakHashMap<Object, Long> SURFACE_SCHEDULE_TOKEN = new WeakHashMap<>();
    /**
     * Last soft reset time per PlayerView, read by reattachPreviewSurfaceSoftReset to suppress a
     * second detach and attach within 2500 ms on the same view.
     */
    private static final WeakHashMap<Object, Long> LAST_SOFT_RESET_MS = new WeakHashMap<>();
    private static final long SURFACE_RESTORE_DEBOUNCE_MS = 2500L;
    private static final long SOFT_RESET_DEBOUNCE_MS = 2500L;

    /**
     * Player in transit between hosts, held in neither host's field; each path that installs it
     * into a host field clears this slot, so the reference is moved rather than shared by two
     * owners.
     */
    private static ExoPlayer sharedPlayer;
    /** Tv가 공유 player를 adopt했는지 */
    private static boolean tvHandoffAdopted;
    /**
     * Stream of the player being handed off or previewed, -1 when none; it also feeds log lines
     * and the no-reload decisions.
     */
    private static int sharedStreamId = -1;
    /**
     * One-shot reload skip: shouldSkipStreamReload returns true once for this id and then resets
     * it to -1.
     */
    private static int skipReloadStreamId = -1;
    /**
     * Stream the main preview is known to be playing; clearHandoffNoReload leaves it alone, and
     * forceReleaseMainPlayerQuiet clears it.
     */
    private static int previewPlayingStreamId = -1;
    /**
     * Persistent no-reload marker: stays set until clearHandoffNoReload, and while it is at least
     * 0 isHandoffNoReloadPending reports a handoff in flight.
     */
    private static int handoffNoReloadStreamId = -1;

    /**
     * Latest transfer token per main host; a pending layout bind runs only while its own token is
     * still stored here, so a newer transferToMainPreview call makes an older pending bind a
     * no-op.
     */
    private static final WeakHashMap<Object, Long> MAIN_TRANSFER_TOKEN = new WeakHashMap<>();
    /** Main 미리보기 바인딩 완료 여부 */
    private static boolean sReturnTransferComplete;
    /**
     * Grace after a completed return, counted from markHandoffReturnCompleted: for 800 ms, pauses,
     * unbinds and resume reapplication are held back.
     */
    private static final long HANDOFF_RETURN_GRACE_MS = 800L;
    /**
     * Minimum gap between two effective stopPreviewForBrowseTab calls, measured on
     * elapsedRealtime.
     */
    private static final long STOP_PREVIEW_DEBOUNCE_MS = 450L;
    /**
     * Post-return guard counted from the moment the main bind completes: for 5000 ms, resume
     * rebinding and preview release are skipped.
     */
    private static final long POST_RETURN_GUARD_MS = 5000L;

    private static long sLastStopPreviewMs;

    /** Tv 닫힘 → Main 복귀 중 (resume 간섭 차단) */
    private static boolean sHandoffReturnInProgress;
    /** Tv adopt 시점까지 Main 플레이어 stash 보류 */
    private static boolean sDeferredHandoffPending;
    /** 복귀 완료 후 grace 종료 시각 */
    private static long sMorphReturnGraceUntilMs;
    /** Main 바인딩 완료 시각 */
    private static long sReturnBindCompletedAtMs;

    private LiveTvSharedPlayer() {
    }

    public static boolean isHandoffReturnInProgress() {
        return sHandoffReturnInProgress;
    }

    public static boolean isReturnTransferComplete() {
        return sReturnTransferComplete;
    }

    /** 복귀 직후 — resume 재바인딩 스킵 구간 */
    public static boolean isPostReturnGuardActive() {
        if (!sReturnTransferComplete || sReturnBindCompletedAtMs <= 0L) {
            return false;
        }
        return SystemClock.uptimeMillis() - sReturnBindCompletedAtMs < POST_RETURN_GUARD_MS;
    }

    /**
     * Any one of five conditions skips the resume-time reapplication; the 800 ms grace only counts
     * here once the transfer has completed, unlike in isPreviewPlaybackBusy.
     */
    public static boolean shouldSkipApplyReturnOnResume() {
        if (isHandoffReturnInProgress()) {
            return true;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseScheduled()) {
            return true;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            return true;
        }
        if (isPostReturnGuardActive()) {
            return true;
        }
        if (sReturnTransferComplete && SystemClock.uptimeMillis() < sMorphReturnGraceUntilMs) {
            return true;
        }
        return false;
    }

    /**
     * Opens a return: clears completion and the bind timestamp, so the post-return guard is off
     * until bindMainPreviewAtLayout runs and sets them again.
     */
    public static void markHandoffReturnStarted() {
        sHandoffReturnInProgress = true;
        sReturnTransferComplete = false;
        sReturnBindCompletedAtMs = 0L;
        Log.i(TAG, "markHandoffReturnStarted");
    }

    /**
     * Ends the in-progress flag and opens the 800 ms grace window; it does not set
     * sReturnTransferComplete, which only the layout bind does, so after a reclaim-only recovery
     * the grace affects just the checks that ignore completion.
     */
    private static void markHandoffReturnCompleted() {
        sHandoffReturnInProgress = false;
        sMorphReturnGraceUntilMs = SystemClock.uptimeMillis() + HANDOFF_RETURN_GRACE_MS;
        Log.i(TAG, "markHandoffReturnCompleted");
    }

    /** 미리보기 재생/서피스 재조립이 바쁜 구간인지 */
    public static boolean isPreviewPlaybackBusy() {
        if (isMorphHandoffActive()) {
            return true;
        }
        if (isPostReturnGuardActive()) {
            return true;
        }
        if (SystemClock.uptimeMillis() < sMorphReturnGraceUntilMs) {
            return true;
        }
        return false;
    }

    /**
     * While fullscreen TV is active this counts as a handoff only if a player still waits in
     * sharedPlayer or a no-reload stream is pending; once the TV side has adopted the player and
     * the marker is cleared, it returns false.
     */
    public static boolean isMorphHandoffActive() {
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            return true;
        }
        if (sHandoffReturnInProgress) {
            return true;
        }
        if (IptvStreamGate.isFullscreenTvActive()) {
            return sharedPlayer != null || isHandoffNoReloadPending();
        }
        return false;
    }

    /**
     * Fullscreen TV blocks creation on its own, even when isMorphHandoffActive is false because
     * nothing waits in the shared slot.
     */
    public static boolean shouldBlockPlayerCreation() {
        return isMorphHandoffActive() || IptvStreamGate.isFullscreenTvActive();
    }

    public static boolean isHoldingPlayer() {
        return sharedPlayer != null;
    }

    /**
     * Release is refused during a morph or handoff, during the 800 ms grace and during the 5000 ms
     * post-return guard.
     */
    public static boolean shouldBlockPreviewRelease() {
        return isPreviewPlaybackBusy() || isPostReturnGuardActive();
    }

    public static boolean shouldSkipPrepareLiveTvTab() {
        if (isPostReturnGuardActive()) {
            return true;
        }
        if (isPreviewPlaybackBusy()) {
            return true;
        }
        if (isHandoffReturnInProgress()) {
            return true;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            return true;
        }
        return false;
    }

    /**
     * Gate shared by pauseAllLivePlayback and stopAllLivePlaybackForBackground: while the TV is
     * up, a return is in progress, a no-reload stream is pending or a guard or grace window is
     * running, the player keeps running even when the app goes to the background.
     */
    private static boolean shouldSkipLivePlaybackPause() {
        if (IptvStreamGate.isFullscreenTvActive()) {
            return true;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            return true;
        }
        if (sHandoffReturnInProgress) {
            return true;
        }
        if (isHandoffNoReloadPending()) {
            return true;
        }
        if (isPostReturnGuardActive()) {
            return true;
        }
        return SystemClock.uptimeMillis() < sMorphReturnGraceUntilMs;
    }

    /**
     * 복귀 스킵 구간에서는 서피스를 건드리지 않음.
     * transfer 완료 후에만 서피스 재부착.
     */
    public static void restorePreviewSurfaceOnApplyReturnIfNeeded(Object host) {
        if (host == null) {
            return;
        }
        if (shouldSkipApplyReturnOnResume()) {
            return;
        }
        if (!isReturnTransferComplete()) {
            return;
        }
        ensurePreviewSurfaceOnMain(host);
    }

    /**
     * Starts a transfer only while the return is still incomplete; after completion the call does
     * nothing.
     */
    public static void resumePreviewSurfaceOnSkippedReload(Object host) {
        if (host == null) {
            return;
        }
        if (!isReturnTransferComplete()) {
            transferToMainPreview(host);
        }
    }

    /**
     * Calls the host's public no-argument releaseLivePreviewPlayer found with getMethod; if that
     * method is missing or throws, the failure is logged and the low-RAM notification is not sent.
     */
    public static void releasePreviewPlayerIfAllowed(Object host, String reason) {
        if (host == null) {
            return;
        }
        if (shouldBlockPreviewRelease()) {
            Log.i(TAG, "releasePreviewPlayer blocked: reason=" + reason);
            return;
        }
        try {
            Method release = host.getClass().getMethod("releaseLivePreviewPlayer");
            release.invoke(host);
            notifyPlaybackStopping(host);
            Log.i(TAG, "releasePreviewPlayerIfAllowed: reason=" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "releasePreviewPlayerIfAllowed failed: reason=" + reason, t);
        }
    }

    /**
     * Reflective call; a view class without this setter is silently left unchanged.
     */
    private static void setKeepContentOnPlayerReset(PlayerView pv, boolean keep) {
        if (pv == null) {
            return;
        }
        try {
            pv.getClass().getMethod("setKeepContentOnPlayerReset", boolean.class).invoke(pv, keep);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls setPlayer only when the view holds a different player, which avoids a detach and
     * reattach, and it sets playWhenReady, so every attach path in this class also resumes
     * playback.
     */
    private static void attachIfNeeded(PlayerView pv, ExoPlayer player) {
        if (pv == null || player == null) {
            return;
        }
        if (pv.getPlayer() != player) {
            logSurface("attach setPlayer", pv, player);
            pv.setPlayer(player);
        }
        if (!player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * 카드 복귀 후: 기존 바인딩 유지, 재생만 보장
     */
    private static void attachPreviewAfterCardReturn(PlayerView pv, ExoPlayer player) {
        if (pv == null || player == null) {
            return;
        }
        setKeepContentOnPlayerReset(pv, true);
        setPlayerViewShutterTransparent(pv);
        pv.setVisibility(View.VISIBLE);
        pv.setAlpha(1f);
        attachIfNeeded(pv, player);
        try {
            if (player.getPlaybackState() >= Player.STATE_BUFFERING) {
                player.setPlayWhenReady(true);
                if (!player.isPlaying()) {
                    invokePlayerNoArg(player, "play");
                }
            }
        } catch (Throwable ignored) {
        }
        pv.invalidate();
    }

    /**
     * Depth-first search in child order that returns the first TextureView, or null when the tree
     * has none.
     */
    private static TextureView findPreviewTextureView(View root) {
        if (root == null) {
            return null;
        }
        if (root instanceof TextureView) {
            return (TextureView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextureView found = findPreviewTextureView(vg.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 라이브 탭에서 미리보기가 안정적으로 재생 중인지.
     */
    public static boolean isSteadyHomePreviewPlaying(Object host) {
        if (host == null) {
            return false;
        }
        if (IptvStreamGate.isFullscreenTvActive()) {
            return false;
        }
        if (isHandoffReturnInProgress()) {
            return false;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            return false;
        }
        if (LiveTvPreviewExpandHelper.isExpandTransitionActive()) {
            return false;
        }
        if (!isLiveTabActive(host)) {
            return false;
        }
        return isPreviewVideoSurfaceReady(host);
    }

    /** 미리보기 비디오 서피스가 실제로 사용 가능한지 */
    public static boolean isPreviewVideoSurfaceReady(Object host) {
        if (host == null) {
            return false;
        }
        try {
            Field pvField = host.getClass().getDeclaredField("playerView");
            pvField.setAccessible(true);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv == null || pv.getWidth() <= 0 || pv.getHeight() <= 0) {
                return false;
            }
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null || pv.getPlayer() != player) {
                return false;
            }
            int state = player.getPlaybackState();
            // Requires BUFFERING or later and playWhenReady; an idle player, or one paused through
            // playWhenReady, is not ready even if its surface exists.
            if (state < Player.STATE_BUFFERING || !player.getPlayWhenReady()) {
                return false;
            }
            // A TextureView anywhere in the tree decides the result first; only without one is the
            // first SurfaceView's holder checked.
            TextureView tv = findPreviewTextureView(pv);
            if (tv != null) {
                return tv.isAvailable();
            }
            View surface = findVideoSurfaceInView(pv);
            if (surface instanceof SurfaceView) {
                android.view.SurfaceHolder holder = ((SurfaceView) surface).getHolder();
                return holder != null && holder.getSurface() != null && holder.getSurface().isValid();
            }
            // With neither surface type present, readiness falls back to the player being READY or
            // ENDED.
            return state >= Player.STATE_READY;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** detach 없이 미리보기 서피스에 플레이어 부착 */
    private static void gentleAttachPreviewSurfaceOnce(Object host, String tag) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (player == null || pv == null) {
                return;
            }
            setKeepContentOnPlayerReset(pv, true);
            setPlayerViewShutterTransparent(pv);
            pv.setVisibility(View.VISIBLE);
            pv.setAlpha(1f);
            attachIfNeeded(pv, player);
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "gentleAttachPreviewSurfaceOnce failed reason=" + tag, t);
        }
    }

    /**
     * Delegates to transferToMainPreview; the tag argument is not used.
     */
    public static void schedulePreviewVideoSurfaceReady(Object host, String tag) {
        transferToMainPreview(host);
    }

    /** 레이아웃 준비 후 Main 미리보기에 플레이어 바인딩 */
    public static void transferToMainPreview(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        Activity act = (Activity) host;
        // The token is the current uptime in milliseconds and is compared exactly by the bind and
        // its pre-draw listener.
        long token = SystemClock.uptimeMillis();
        MAIN_TRANSFER_TOKEN.put(host, token);
        sReturnTransferComplete = false;

        forceReclaimPreviewPlayer(host);

        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (player == null || pv == null) {
                Log.w(TAG, "transferToMainPreview: player or view null");
                return;
            }

            // Containers are shown before binding so the view can be laid out and reach a nonzero
            // size, which the bind waits for.
            setNamedViewVisible(act, "tv_layout", View.VISIBLE);
            setNamedViewVisible(act, "player_container", View.VISIBLE);
            setNamedViewVisible(act, "player_view", View.VISIBLE);

            bindMainPreviewAtLayout(act, pv, player, token);
        } catch (Throwable t) {
            Log.w(TAG, "transferToMainPreview failed", t);
        }
    }

    /**
     * Binds once the view has a nonzero size, either at once or from a pre-draw listener; this is
     * the only place that sets sReturnTransferComplete to true and stamps the bind time that
     * starts the 5000 ms post-return guard.
     */
    private static void bindMainPreviewAtLayout(final Activity act, final PlayerView pv,
                                                final ExoPlayer player, final long token) {
        Runnable bind = new Runnable() {
            // Guards against a second run if both the direct call and the listener reach the
            // runnable.
            private boolean done;

            @Override
            public void run() {
                Long tok = MAIN_TRANSFER_TOKEN.get(act);
                // The Long token is unboxed for the comparison; a missing entry, a newer token or
                // a finishing activity make the run a no-op without setting done.
                if (done || act.isFinishing() || tok == null || tok != token) {
                    return;
                }
                if (pv.getWidth() <= 0 || pv.getHeight() <= 0) {
                    return;
                }
                done = true;
                setKeepContentOnPlayerReset(pv, true);
                setPlayerViewShutterTransparent(pv);
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
                logSurface("bindAtLayout", pv, player);
                attachIfNeeded(pv, player);
                int state = player.getPlaybackState();
                if (!player.getPlayWhenReady()) {
                    player.setPlayWhenReady(true);
                }
                // STATE_IDLE is the only state below BUFFERING, so play is invoked for an idle
                // player and for any player not currently playing.
                if (state < Player.STATE_BUFFERING || !player.isPlaying()) {
                    invokePlayerNoArg(player, "play");
                }
                sReturnTransferComplete = true;
                sReturnBindCompletedAtMs = SystemClock.uptimeMillis();
                // Completion is recorded after attach and play, so the 800 ms grace and the 5000
                // ms guard both start from the actual bind.
                markHandoffReturnCompleted();
                Log.i(TAG, "transferToMainPreview: bindAtLayout "
                        + pv.getWidth() + "x" + pv.getHeight());
            }
        };

        // Fast path: an already laid-out view binds synchronously inside transferToMainPreview.
        if (pv.getWidth() > 0 && pv.getHeight() > 0) {
            bind.run();
            return;
        }

        ViewTreeObserver.OnPreDrawListener pre = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // A superseded token or a finishing activity removes the listener without binding;
                // returning true lets the frame draw in every case.
                Long tok = MAIN_TRANSFER_TOKEN.get(act);
                if (tok == null || tok != token || act.isFinishing()) {
                    pv.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                if (pv.getWidth() > 0 && pv.getHeight() > 0) {
                    pv.getViewTreeObserver().removeOnPreDrawListener(this);
                    bind.run();
                }
                return true;
            }
        };
        pv.getViewTreeObserver().addOnPreDrawListener(pre);
        // Asks for a layout pass so that a pre-draw callback is sure to follow and the size check
        // gets a chance to succeed.
        pv.requestLayout();
    }

    /**
     * Detaches the main PlayerView first when it still renders this player, so the surface moves
     * to the TV view instead of two views holding one player; it also marks the main return
     * transfer as not complete.
     */
    public static boolean transferToTvPlayer(Object host, PlayerView pv, ExoPlayer player) {
        if (host == null || pv == null || player == null) {
            return false;
        }
        sReturnTransferComplete = false;
        try {
            Object main = IptvStreamGate.getRegisteredMainActivity();
            if (main != null) {
                Field mainPvField = main.getClass().getDeclaredField("playerView");
                mainPvField.setAccessible(true);
                PlayerView mainPv = (PlayerView) mainPvField.get(main);
                if (mainPv != null && mainPv.getPlayer() == player) {
                    logSurface("transferToTv detach Main", mainPv, player);
                    mainPv.setPlayer(null);
                }
            }
            setKeepContentOnPlayerReset(pv, true);
            // A black shutter on the TV view, with keep-content set, hides the switch until the
            // first frame arrives.
            setPlayerViewShutterBlack(pv);
            pv.setVisibility(View.VISIBLE);
            logSurface("transferToTv attach", pv, player);
            attachIfNeeded(pv, player);
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "transferToTvPlayer failed", t);
            return false;
        }
    }

    public static void prepareExpandOpenToTv(Object host) {
        prepareDirectOpenToTv(host);
    }

    /**
     * Tv 직접 열기 전 — 미리보기 뷰 표시 및 player 부착 유지
     */
    public static void prepareDirectOpenToTv(Object host) {
        if (!(host instanceof Activity)) {
            return;
        }
        Activity act = (Activity) host;
        try {
            Field pvField = host.getClass().getDeclaredField("playerView");
            pvField.setAccessible(true);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv != null) {
                setKeepContentOnPlayerReset(pv, true);
                setPlayerViewShutterTransparent(pv);
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
            }
            ensureMorphPlaybackAttached(host);
            setNamedViewVisible(act, "tv_layout", View.VISIBLE);
            setNamedViewVisible(act, "player_container", View.VISIBLE);
            setNamedViewVisible(act, "player_view", View.VISIBLE);
            Log.i(TAG, "prepareDirectOpenToTv");
        } catch (Throwable t) {
            Log.w(TAG, "prepareDirectOpenToTv failed", t);
        }
    }

    /** Main PlayerView에 플레이어 부착 (없으면 공유 player 회수) */
    public static boolean ensureAttachedOnMain(Object host) {
        if (host == null) {
            return false;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv == null) {
                return false;
            }
            if (player != null) {
                attachIfNeeded(pv, player);
                return true;
            }
            // Unlike forceReclaimPreviewPlayer, this reclaim does not re-mark the stream as
            // no-reload.
            if (sharedPlayer != null) {
                ExoPlayer orphan = sharedPlayer;
                sharedPlayer = null;
                pf.set(host, orphan);
                attachIfNeeded(pv, orphan);
                Log.i(TAG, "ensureAttachedOnMain: reclaimed orphan player");
                return true;
            }
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "ensureAttachedOnMain failed", t);
            return false;
        }
    }

    public static void transferHandoffToMainPreview(Object host) {
        transferToMainPreview(host);
    }

    /**
     * Reclaims and attaches first; only when that leaves no player and view pair, or the check
     * throws, does it start playback of the given channel.
     */
    public static void ensureMainPlayerForExpandMorph(Object host, Object ch) {
        if (host == null) {
            return;
        }
        forceReclaimPreviewPlayer(host);
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (player != null && pv != null) {
                attachIfNeeded(pv, player);
                if (!player.getPlayWhenReady()) {
                    player.setPlayWhenReady(true);
                }
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "ensureMainPlayerForExpandMorph: check failed", t);
        }
        if (ch == null) {
            return;
        }
        try {
            // getDeclaredMethod needs the parameter type to equal the channel's runtime class
            // exactly, so a subclass instance would not find playChannel and only the failure is
            // logged.
            Method playChannel = host.getClass().getDeclaredMethod("playChannel", ch.getClass());
            playChannel.setAccessible(true);
            playChannel.invoke(host, ch);
        } catch (Throwable t) {
            Log.w(TAG, "ensureMainPlayerForExpandMorph: playChannel failed", t);
        }
    }

    /**
     * 확장 morph 시작 — 서피스 부착 후 tv_layout·player_container 표시.
     */
    public static void beginExpandMorphPlayback(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        Activity act = (Activity) host;
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv != null) {
                setKeepContentOnPlayerReset(pv, true);
            }
            if (player != null && pv != null) {
                pv.setVisibility(View.VISIBLE);
                attachIfNeeded(pv, player);
                LivePreviewPlayerHelper.showLoading(host, false);
                Log.i(TAG, "beginExpandMorphPlayback: streamId=" + sharedStreamId);
            }
            setNamedViewVisible(act, "tv_layout", View.VISIBLE);
            setNamedViewVisible(act, "player_container", View.VISIBLE);
            setNamedViewVisible(act, "player_view", View.VISIBLE);
        } catch (Throwable t) {
            Log.w(TAG, "beginExpandMorphPlayback failed", t);
        }
    }

    /**
     * 복귀 morph 시작 — 공유 player를 Main에 회수하고 재생 유지.
     * player/view가 없으면 미리보기 복원으로 대체.
     */
    public static void beginReturnMorphPlayback(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        Activity act = (Activity) host;
        try {
            forceReclaimPreviewPlayer(host);
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);

            if (player != null && pv != null) {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
                attachIfNeeded(pv, player);
                if (!player.getPlayWhenReady()) {
                    player.setPlayWhenReady(true);
                }
                LivePreviewPlayerHelper.showLoading(host, false);
                // Runs only on the attached path, after playback is ensured.
                LiveTvPreviewExpandHelper.ensureMorphContainerFullscreenOnMain(act);
                Log.i(TAG, "beginReturnMorphPlayback: streamId=" + sharedStreamId);
            } else {
                Log.w(TAG, "beginReturnMorphPlayback: player or view null");
                restorePreviewAfterTvReturn(host);
            }

            setNamedViewVisible(act, "tv_layout", View.VISIBLE);
            setNamedViewVisible(act, "player_container", View.VISIBLE);
            setNamedViewVisible(act, "player_view", View.VISIBLE);
        } catch (Throwable t) {
            Log.w(TAG, "beginReturnMorphPlayback failed", t);
        }
    }

    /** morph 재배치 후 플레이어 재부착 */
    public static void reattachAfterMorphReparent(Object host) {
        reattachAfterMorphReparentInternal(host, false);
    }

    /** 확장 morph 완료 시 — 서피스 감시 등록 후 재부착 */
    public static void reattachAfterMorphReparentForExpand(Object host) {
        reattachAfterMorphReparentInternal(host, true);
    }

    /**
     * For the expand case the surface watchers do the attaching; otherwise a single attachIfNeeded
     * is enough.
     */
    private static void reattachAfterMorphReparentInternal(Object host, boolean expandLive) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv != null) {
                setKeepContentOnPlayerReset(pv, true);
            }
            if (player != null && pv != null) {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
                if (expandLive) {
                    registerMorphPlaybackSurfaceWatch(pv, player, true);
                } else {
                    attachIfNeeded(pv, player);
                }
                LivePreviewPlayerHelper.showLoading(host, false);
                Log.i(TAG, "reattachAfterMorphReparent: streamId=" + sharedStreamId
                        + " expandLive=" + expandLive);
            }
        } catch (Throwable t) {
            Log.w(TAG, "reattachAfterMorphReparent failed", t);
        }
    }

    /** morph 진입 시 PlayerView를 플레이어와 재연결 */
    public static void ensureMorphPlaybackAttached(Object host) {
        if (host == null) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            attachIfNeeded(pv, player);
        } catch (Throwable t) {
            Log.w(TAG, "ensureMorphPlaybackAttached failed", t);
        }
    }

    /**
     * morph 확장 완료 시점 Main 서피스 재바인딩 (1회만).
     */
    public static void rebindExpandMainSurfaceOnce(Object host) {
        ensureMorphExpandEndSurfaceOnce(host);
    }

    /** 1회 재바인딩으로 위임 */
    public static void rebindExpandMainSurface(Object host) {
        ensureMorphExpandEndSurfaceOnce(host);
    }

    /**
     * Per expand cycle flag, set before the surface is forced and cleared only by
     * resetExpandEndSurfaceCycle.
     */
    private static boolean sExpandEndSurfaceDone;
    /** soft reset 실행 횟수 */
    private static int sExpandEndSoftResetCount;

    public static void resetExpandEndSurfaceCycle() {
        sExpandEndSurfaceDone = false;
        sExpandEndSoftResetCount = 0;
    }

    public static boolean isExpandEndSurfaceDone() {
        return sExpandEndSurfaceDone;
    }

    public static int getExpandEndSoftResetCount() {
        return sExpandEndSoftResetCount;
    }

    /** 확장 주기당 1회만 forceMorphExpandEndSurface 실행 */
    public static void ensureMorphExpandEndSurfaceOnce(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        if (sExpandEndSurfaceDone) {
            return;
        }
        sExpandEndSurfaceDone = true;
        forceMorphExpandEndSurface(host);
    }

    /**
     * morph 확장 완료 시 Main PlayerView를 detach 없이 재부착하고 shutter 숨김.
     */
    public static void forceMorphExpandEndSurface(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            final ExoPlayer player = (ExoPlayer) pf.get(host);
            final PlayerView pv = (PlayerView) pvField.get(host);
            if (player == null || pv == null) {
                return;
            }
            setKeepContentOnPlayerReset(pv, true);
            setPlayerViewShutterTransparent(pv);
            hidePlayerViewShutter(pv);
            pv.setVisibility(View.VISIBLE);
            pv.setAlpha(1f);
            attachIfNeeded(pv, player);
            clearExpandMorphSurfaceCallback();
            Log.i(TAG, "forceMorphExpandEndSurface preserve w=" + pv.getWidth() + " h=" + pv.getHeight());
            // Repeats the shutter hide and attach on the next main-loop turn after the work
            // already queued, covering a shutter shown again by a layout pass in between.
            pv.post(new Runnable() {
                @Override
                public void run() {
                    hidePlayerViewShutter(pv);
                    attachIfNeeded(pv, player);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "forceMorphExpandEndSurface failed", t);
        }
    }

    /**
     * Single-slot registries for the expand watchers; each new registration clears the previous
     * one, and the slots keep the watched views reachable until cleared.
     */
    private static SurfaceHolder sExpandMorphSurfaceHolder;
    private static SurfaceHolder.Callback sExpandMorphSurfaceCallback;
    private static View.OnLayoutChangeListener sExpandMorphLayoutListener;
    private static PlayerView sExpandMorphLayoutPlayerView;
    /**
     * The pre-draw slot is shared by the expand and collapse watchers, so clearing either
     * direction also removes this listener.
     */
    private static ViewTreeObserver.OnPreDrawListener sMorphPreDrawListener;
    private static PlayerView sMorphPreDrawPlayerView;

    /**
     * Removing a callback from a holder that is already gone is tolerated; the fields are nulled
     * either way, and the layout and pre-draw listeners go with it.
     */
    public static void clearExpandMorphSurfaceCallback() {
        if (sExpandMorphSurfaceHolder != null && sExpandMorphSurfaceCallback != null) {
            try {
                sExpandMorphSurfaceHolder.removeCallback(sExpandMorphSurfaceCallback);
            } catch (Throwable ignored) {
            }
        }
        sExpandMorphSurfaceHolder = null;
        sExpandMorphSurfaceCallback = null;
        clearExpandMorphLayoutListener();
        clearMorphPreDrawListener();
    }

    /**
     * Layers several reattach triggers: immediate, posted, on layout change, on the next pre-draw,
     * and then by surface type; all except the texture poll use attachIfNeeded, so repeats are
     * no-ops once bound.
     */
    private static void registerMorphPlaybackSurfaceWatch(
            final PlayerView pv, final ExoPlayer player, boolean expandLive) {
        // The expand watch clears the collapse watchers and the reverse, so only one direction's
        // listeners stay registered.
        if (expandLive) {
            clearCollapseMorphSurfaceCallback();
        } else {
            clearExpandMorphSurfaceCallback();
        }
        if (pv == null || player == null) {
            return;
        }
        attachIfNeeded(pv, player);
        pv.post(new Runnable() {
            @Override
            public void run() {
                attachIfNeeded(pv, player);
                pv.invalidate();
            }
        });
        registerMorphLayoutListener(pv, player, expandLive);
        clearMorphPreDrawListener();
        sMorphPreDrawPlayerView = pv;
        sMorphPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: the listener removes itself and empties the shared slot on its first
                // callback.
                pv.getViewTreeObserver().removeOnPreDrawListener(this);
                sMorphPreDrawListener = null;
                sMorphPreDrawPlayerView = null;
                attachIfNeeded(pv, player);
                return true;
            }
        };
        pv.getViewTreeObserver().addOnPreDrawListener(sMorphPreDrawListener);
        View surface = findVideoSurfaceInView(pv);
        // A TextureView either attaches now or is polled until available; the SurfaceView holder
        // callback is not registered on this path.
        if (surface instanceof TextureView) {
            TextureView tv = (TextureView) surface;
            if (tv.isAvailable()) {
                attachIfNeeded(pv, player);
            } else {
                scheduleTextureAttachWhenAvailable(tv, pv, player, expandLive);
            }
            return;
        }
        // The register call below starts by clearing that direction's watchers, which also removes
        // the layout and pre-draw listeners just added, so on this path only the holder callback
        // stays; with no SurfaceView at all nothing stays registered.
        if (expandLive) {
            registerExpandMorphSurfaceCallback(pv, player);
        } else {
            registerCollapseMorphSurfaceCallback(pv, player);
        }
    }

    /**
     * Each layout change of the view checks the binding again; the listener stays until the
     * matching clear runs.
     */
    private static void registerMorphLayoutListener(
            final PlayerView pv, final ExoPlayer player, boolean expandLive) {
        if (expandLive) {
            clearExpandMorphLayoutListener();
            sExpandMorphLayoutPlayerView = pv;
            sExpandMorphLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    attachIfNeeded(pv, player);
                }
            };
            pv.addOnLayoutChangeListener(sExpandMorphLayoutListener);
        } else {
            clearCollapseMorphLayoutListener();
            sCollapseMorphLayoutPlayerView = pv;
            sCollapseMorphLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    attachIfNeeded(pv, player);
                }
            };
            pv.addOnLayoutChangeListener(sCollapseMorphLayoutListener);
        }
    }

    private static void clearExpandMorphLayoutListener() {
        if (sExpandMorphLayoutPlayerView != null && sExpandMorphLayoutListener != null) {
            try {
                sExpandMorphLayoutPlayerView.removeOnLayoutChangeListener(sExpandMorphLayoutListener);
            } catch (Throwable ignored) {
            }
        }
        sExpandMorphLayoutPlayerView = null;
        sExpandMorphLayoutListener = null;
    }

    private static void clearMorphPreDrawListener() {
        if (sMorphPreDrawPlayerView != null && sMorphPreDrawListener != null) {
            try {
                sMorphPreDrawPlayerView.getViewTreeObserver().removeOnPreDrawListener(sMorphPreDrawListener);
            } catch (Throwable ignored) {
            }
        }
        sMorphPreDrawPlayerView = null;
        sMorphPreDrawListener = null;
    }

    /**
     * Polls every 16 ms for at most 1200 ms, about 75 checks; when the texture becomes available
     * it forces a soft reset ignoring the debounce, and after the deadline it stops without
     * attaching.
     */
    private static void scheduleTextureAttachWhenAvailable(
            final TextureView tv, final PlayerView pv, final ExoPlayer player, final boolean expandLive) {
        final long deadline = SystemClock.uptimeMillis() + 1200L;
        // A one-element array lets the runnable repost itself, since an anonymous class cannot
        // refer to a local variable that is still being assigned.
        final Runnable[] poll = new Runnable[1];
        poll[0] = new Runnable() {
            @Override
            public void run() {
                if (tv.isAvailable()) {
                    reattachPreviewSurfaceSoftReset(pv, player, true);
                    return;
                }
                if (SystemClock.uptimeMillis() < deadline) {
                    tv.postDelayed(poll[0], 16);
                }
            }
        };
        tv.post(poll[0]);
    }

    /**
     * Only a SurfaceView gets a holder callback; surfaceDestroyed does nothing, and the next
     * surfaceCreated or surfaceChanged attaches again.
     */
    private static void registerExpandMorphSurfaceCallback(final PlayerView pv, final ExoPlayer player) {
        clearExpandMorphSurfaceCallback();
        View surface = findVideoSurfaceInView(pv);
        if (!(surface instanceof SurfaceView)) {
            return;
        }
        SurfaceHolder holder = ((SurfaceView) surface).getHolder();
        sExpandMorphSurfaceHolder = holder;
        sExpandMorphSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                attachIfNeeded(pv, player);
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                attachIfNeeded(pv, player);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
            }
        };
        holder.addCallback(sExpandMorphSurfaceCallback);
        // A callback added after the surface exists gets no surfaceCreated for it, so an already
        // valid surface is attached here directly.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            attachIfNeeded(pv, player);
        }
    }

    /**
     * Collapse counterparts of the expand watcher slots, with the same single-slot replacement
     * rule.
     */
    private static SurfaceHolder sCollapseMorphSurfaceHolder;
    private static SurfaceHolder.Callback sCollapseMorphSurfaceCallback;
    private static View.OnLayoutChangeListener sCollapseMorphLayoutListener;
    private static PlayerView sCollapseMorphLayoutPlayerView;

    public static void clearCollapseMorphSurfaceCallback() {
        if (sCollapseMorphSurfaceHolder != null && sCollapseMorphSurfaceCallback != null) {
            try {
                sCollapseMorphSurfaceHolder.removeCallback(sCollapseMorphSurfaceCallback);
            } catch (Throwable ignored) {
            }
        }
        sCollapseMorphSurfaceHolder = null;
        sCollapseMorphSurfaceCallback = null;
        clearCollapseMorphLayoutListener();
        clearMorphPreDrawListener();
    }

    private static void clearCollapseMorphLayoutListener() {
        if (sCollapseMorphLayoutPlayerView != null && sCollapseMorphLayoutListener != null) {
            try {
                sCollapseMorphLayoutPlayerView.removeOnLayoutChangeListener(sCollapseMorphLayoutListener);
            } catch (Throwable ignored) {
            }
        }
        sCollapseMorphLayoutPlayerView = null;
        sCollapseMorphLayoutListener = null;
    }

    /**
     * Same as the expand version except that an already valid surface is not attached here, so
     * attaching waits for the next holder callback.
     */
    private static void registerCollapseMorphSurfaceCallback(final PlayerView pv, final ExoPlayer player) {
        clearCollapseMorphSurfaceCallback();
        View surface = findVideoSurfaceInView(pv);
        if (!(surface instanceof SurfaceView)) {
            return;
        }
        SurfaceHolder holder = ((SurfaceView) surface).getHolder();
        sCollapseMorphSurfaceHolder = holder;
        sCollapseMorphSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                attachIfNeeded(pv, player);
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                attachIfNeeded(pv, player);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
            }
        };
        holder.addCallback(sCollapseMorphSurfaceCallback);
    }

    /**
     * Depth-first search returning the first SurfaceView or TextureView in child order; a null
     * root returns null.
     */
    private static View findVideoSurfaceInView(View root) {
        if (root instanceof SurfaceView || root instanceof TextureView) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findVideoSurfaceInView(vg.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * morph 확장 직후 shutter를 숨기고 서피스에 플레이어 재부착.
     */
    public static void nudgeSurfaceViewAfterMorphExpand(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);

            final ExoPlayer player = (ExoPlayer) pf.get(host);
            final PlayerView pv = (PlayerView) pvField.get(host);
            if (player == null || pv == null) {
                return;
            }
            setKeepContentOnPlayerReset(pv, true);
            hidePlayerViewShutter(pv);
            attachIfNeeded(pv, player);
        } catch (Throwable t) {
            Log.w(TAG, "nudgeSurfaceViewAfterMorphExpand failed", t);
        }
    }

    public static void hidePlayerViewShutterPublic(PlayerView pv) {
        hidePlayerViewShutter(pv);
    }

    /**
     * Sets the shutter color transparent and then hides the private "shutterView" field by name;
     * when the runtime class does not declare that field, only the transparent color applies.
     */
    private static void hidePlayerViewShutter(PlayerView pv) {
        if (pv == null) {
            return;
        }
        setPlayerViewShutterTransparent(pv);
        try {
            Field shutterField = pv.getClass().getDeclaredField("shutterView");
            shutterField.setAccessible(true);
            Object shutter = shutterField.get(pv);
            if (shutter instanceof View) {
                ((View) shutter).setVisibility(View.GONE);
                ((View) shutter).setAlpha(0f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hidden means GONE or INVISIBLE; a missing or unreadable field counts as not hidden.
     */
    private static boolean isPlayerViewShutterHidden(PlayerView pv) {
        if (pv == null) {
            return false;
        }
        try {
            Field shutterField = pv.getClass().getDeclaredField("shutterView");
            shutterField.setAccessible(true);
            Object shutter = shutterField.get(pv);
            if (shutter instanceof View) {
                return ((View) shutter).getVisibility() != View.VISIBLE;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** expand-end 전용 — 서피스가 실제로 붙었는지 확인 */
    private static boolean isPreviewSurfaceReadyForExpandEnd(final PlayerView pv, final ExoPlayer player) {
        if (pv == null || player == null || pv.getPlayer() != player) {
            return false;
        }
        if (pv.getWidth() <= 0 || pv.getHeight() <= 0) {
            return false;
        }
        try {
            int state = player.getPlaybackState();
            if (state < Player.STATE_READY) {
                return false;
            }
            if (!player.getPlayWhenReady()) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
        View surface = findVideoSurfaceInView(pv);
        if (surface instanceof TextureView) {
            return ((TextureView) surface).isAvailable();
        }
        if (surface instanceof SurfaceView) {
            android.view.SurfaceHolder holder = ((SurfaceView) surface).getHolder();
            return holder != null && holder.getSurface() != null && holder.getSurface().isValid();
        }
        return true;
    }

    /** 같은 player를 PlayerView에 재부착 */
    private static void bindPreviewSurfaceSoft(PlayerView pv, ExoPlayer player) {
        if (pv == null || player == null) {
            return;
        }
        attachIfNeeded(pv, player);
    }

    /**
     * setPlayer(null) 후 같은 player를 다시 붙이는 soft reset (디바운스 적용).
     */
    private static void reattachPreviewSurfaceSoftReset(PlayerView pv, ExoPlayer player) {
        reattachPreviewSurfaceSoftReset(pv, player, false);
    }

    /**
     * Example without ignoreDebounce: a reset at 1000 with the same player bound makes a call at
     * 3000 return, while one at 3600 goes on; a bound, laid-out READY view then only gets
     * attachIfNeeded and no timestamp, and anything else is detached and reattached.
     */
    private static void reattachPreviewSurfaceSoftReset(PlayerView pv, ExoPlayer player, boolean ignoreDebounce) {
        if (pv == null || player == null) {
            return;
        }
        try {
            long nowMs = SystemClock.uptimeMillis();
            Long lastReset = LAST_SOFT_RESET_MS.get(pv);
            Player attached = pv.getPlayer();
            if (!ignoreDebounce && attached == player
                    && lastReset != null
                    && nowMs - lastReset < SOFT_RESET_DEBOUNCE_MS) {
                return;
            }
            // ignoreDebounce bypasses both shortcuts, so the texture poll detaches and reattaches
            // even when the binding already looks fine.
            if (!ignoreDebounce && attached == player
                    && pv.getWidth() > 0 && pv.getHeight() > 0
                    && player.getPlaybackState() == Player.STATE_READY) {
                attachIfNeeded(pv, player);
                return;
            }
            LAST_SOFT_RESET_MS.put(pv, nowMs);
            sExpandEndSoftResetCount++;
            setKeepContentOnPlayerReset(pv, true);
            logSurface("softReset detach/attach", pv, player);
            // keepContentOnPlayerReset was set just before, so the view keeps its last frame
            // between the null and the reattach.
            pv.setPlayer(null);
            pv.setPlayer(player);
        } catch (Throwable t) {
            Log.w(TAG, "reattachPreviewSurfaceSoftReset failed", t);
            attachIfNeeded(pv, player);
        }
    }

    /** detach + clearVideoSurface 후 다음 프레임에 재부착 */
    private static void reattachPreviewSurfaceHard(PlayerView pv, ExoPlayer player) {
        if (pv == null || player == null) {
            return;
        }
        try {
            logSurface("hard detach setPlayer(null)+clear", pv, player);
            pv.setPlayer(null);
            try {
                player.getClass().getMethod("clearVideoSurface").invoke(player);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.w(TAG, "reattachPreviewSurfaceHard: detach failed", t);
        }
        pv.post(new Runnable() {
            @Override
            public void run() {
                attachIfNeeded(pv, player);
                Log.i(TAG, "reattachPreviewSurfaceHard");
            }
        });
    }

    /**
     * 복귀 morph 종료 — 레이아웃/UI 복원 후 Main 미리보기로 player 전달.
     */
    public static void finishReturnMorphPlayback(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        final Activity act = (Activity) host;
        try {
            // The short-circuit OR means the second flag is not consumed when the first one
            // returned true.
            boolean sharedCollapse = LiveTvPreviewExpandHelper.consumeInPlaceCollapseJustDone()
                    || LiveTvPreviewExpandHelper.consumeMorphCollapseJustDone();
            if (!sharedCollapse) {
                LiveTvPreviewExpandHelper.finishReturnMorphLayout(act);
            }
            LiveChannelUnavailableHelper.onReturnFromTvExpand(host);
            LivePreviewPlayerHelper.showLoading(host, false);
            // getIdentifier returns 0 when the package has no id resource with that name, and then
            // the lookup is skipped.
            int loadingId = act.getResources().getIdentifier(
                    "player_loading", "id", act.getPackageName());
            if (loadingId != 0) {
                View loading = act.findViewById(loadingId);
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }

            // Both ids can be -1; applyHandoffReturnUiOnly then falls back to the stream id saved
            // in preferences.
            int streamId = sharedStreamId >= 0 ? sharedStreamId : handoffNoReloadStreamId;
            applyHandoffReturnUiOnly(host, streamId);
            // Cleared before the transfer; forceReclaimPreviewPlayer inside the transfer sets the
            // marker again when it reclaims a shared player whose stream id is known.
            clearHandoffNoReload();

            transferToMainPreview(host);

            PlayerView pv = null;
            try {
                Field pvField = host.getClass().getDeclaredField("playerView");
                pvField.setAccessible(true);
                pv = (PlayerView) pvField.get(host);
            } catch (Throwable ignored) {
            }
            if (pv != null) {
                pv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act.isFinishing()) {
                            return;
                        }
                        try {
                            // The focus helper is looked up by class name; a missing class or
                            // method is only logged.
                            Class<?> helper = Class.forName("com.belbenix.unitvpro.MainHomeFocusHelper");
                            helper.getMethod("requestChannelsFocusAfterCollapse", Activity.class)
                                    .invoke(null, act);
                        } catch (Throwable t) {
                            Log.w(TAG, "finishReturnMorphPlayback: focus skip", t);
                        }
                    }
                });
            }
            Log.i(TAG, "finishReturnMorphPlayback");
        } catch (Throwable t) {
            Log.w(TAG, "finishReturnMorphPlayback failed", t);
            transferToMainPreview(host);
        }
    }

    /** 확장 전 미리보기 플레이어를 Main에 회수하고 서피스 부착 */
    public static void preparePreviewForExpand(Object host, Object ch) {
        if (host == null || ch == null) {
            return;
        }
        int streamId = readStreamIdFromLiveStream(ch);

        // A return is finished here only when no return collapse is running and the host is an
        // Activity.
        if (isHandoffReturnInProgress() && !LiveTvPreviewExpandHelper.isReturnCollapseActive()
                && host instanceof Activity) {
            finishReturnMorphPlayback(host);
        }

        releaseOrphanMainPlayerNotShared(host);
        forceReclaimPreviewPlayer(host);

        if (host instanceof Activity) {
            Activity act = (Activity) host;
            try {
                Field pf = host.getClass().getDeclaredField("player");
                Field pvField = host.getClass().getDeclaredField("playerView");
                pf.setAccessible(true);
                pvField.setAccessible(true);
                ExoPlayer player = (ExoPlayer) pf.get(host);
                PlayerView pv = (PlayerView) pvField.get(host);
                if (player != null && pv != null) {
                    if (pv.getPlayer() != player) {
                        bindPreviewSurfaceSoft(pv, player);
                    } else {
                        bindPreviewSurfaceSoft(pv, player);
                        Log.i(TAG, "preparePreviewForExpand: surface already bound");
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "preparePreviewForExpand: surface skip", t);
            }
        }

        if (streamId >= 0) {
            // shouldSkipStreamReload can consume the one-shot skip id for this stream as a side
            // effect of this check.
            if (shouldSkipStreamReload(streamId) || isSameHandoffStreamPlaying(host, streamId)) {
                Log.i(TAG, "preparePreviewForExpand: reuse streamId=" + streamId);
            }
        }
    }

    /**
     * 복귀 후/탭 복귀 시 미리보기 서피스를 Main hierarchy에 붙임.
     * 바쁜 구간이면 건너뜀; 그 외엔 디바운스 후 attach → VISIBLE → 지연 재검증.
     */
    public static void ensurePreviewSurfaceOnMain(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        if (isSteadyHomePreviewPlaying(host)) {
            return;
        }
        boolean busy = isPreviewPlaybackBusy()
                || LiveTvPreviewExpandHelper.isReturnCollapseActive()
                || isHandoffReturnInProgress();
        if (!busy) {
            long now = SystemClock.uptimeMillis();
            Long last = LAST_SURFACE_RESTORE_MS.get(host);
            if (last != null && now - last < SURFACE_RESTORE_DEBOUNCE_MS) {
                return;
            }
            LAST_SURFACE_RESTORE_MS.put(host, now);
        }

        if (busy) {
            return;
        }

        Activity act = (Activity) host;
        try {
            // The overlay is cleared and the container moved back to its card before visibility is
            // set and the player attached.
            if (LiveTvPreviewExpandHelper.isMorphOverlayDetached()) {
                LiveTvPreviewExpandHelper.clearMorphOverlay(act);
            }
            LiveTvPreviewExpandHelper.recoverPlayerContainerToCard(act);
            LiveTvPreviewExpandHelper.attach(act);
            setNamedViewVisible(act, "tv_layout", View.VISIBLE);
            setNamedViewVisible(act, "player_container", View.VISIBLE);
            setNamedViewVisible(act, "player_view", View.VISIBLE);
            // Pulls the shared player into the host field when the host has none, so the fields
            // read next can be non-null.
            ensureAttachedOnMain(host);
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (player == null || pv == null) {
                Log.w(TAG, "ensurePreviewSurfaceOnMain: player or view null");
                return;
            }
            attachIfNeeded(pv, player);
            pv.setVisibility(View.VISIBLE);
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
            }
            LivePreviewPlayerHelper.showLoading(host, false);
            Log.i(TAG, "ensurePreviewSurfaceOnMain: hierarchy restored");
            // At most one deferred size check is pending per host; the flag is removed when that
            // check runs.
            if (!Boolean.TRUE.equals(SURFACE_LAYOUT_POSTED.get(host))) {
                SURFACE_LAYOUT_POSTED.put(host, Boolean.TRUE);
                pv.post(new Runnable() {
                    @Override
                    public void run() {
                        SURFACE_LAYOUT_POSTED.remove(host);
                        if (pv.getWidth() > 0 && pv.getHeight() > 0) {
                            attachIfNeeded(pv, player);
                            Log.i(TAG, "ensurePreviewSurfaceOnMain: deferred layout ok");
                        } else {
                            Log.w(TAG, "ensurePreviewSurfaceOnMain: deferred layout still zero");
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "ensurePreviewSurfaceOnMain failed", t);
        }
    }

    /**
     * Weak keys let a finished activity's entry be collected even if its posted check never runs.
     */
    private static final WeakHashMap<Object, Boolean> SURFACE_LAYOUT_POSTED = new WeakHashMap<>();

    /**
     * Reclaims and attaches with the card-return steps without the busy checks of
     * ensurePreviewSurfaceOnMain; its null-player warning uses that method's log prefix.
     */
    private static void attachPreviewSurfaceWhileBusy(Object host) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        Activity act = (Activity) host;
        try {
            forceReclaimPreviewPlayer(host);
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (player == null || pv == null) {
                Log.w(TAG, "ensurePreviewSurfaceOnMain: busy but player or view null");
                return;
            }
            setNamedViewVisible(act, "tv_layout", View.VISIBLE);
            setNamedViewVisible(act, "player_container", View.VISIBLE);
            setNamedViewVisible(act, "player_view", View.VISIBLE);
            attachPreviewAfterCardReturn(pv, player);
            LivePreviewPlayerHelper.showLoading(host, false);
            Log.i(TAG, "ensurePreviewSurfaceOnMain: busy direct attach streamId=" + sharedStreamId);
        } catch (Throwable t) {
            Log.w(TAG, "attachPreviewSurfaceWhileBusy failed", t);
        }
    }

    /**
     * Finds the view through its resource name at runtime; a missing name or view leaves
     * everything unchanged.
     */
    private static void setNamedViewVisible(Activity act, String name, int visibility) {
        if (act == null || name == null) {
            return;
        }
        try {
            int id = act.getResources().getIdentifier(name, "id", act.getPackageName());
            if (id != 0) {
                View v = act.findViewById(id);
                if (v != null) {
                    v.setVisibility(visibility);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns playWhenReady off and then calls stop, so the instance survives but its loaded media
     * is dropped and must be prepared again to play.
     */
    private static void pausePlayerKeepInstance(ExoPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(false);
            invokePlayerNoArg(player, "stop");
        } catch (Throwable t) {
            Log.w(TAG, "pausePlayerKeepInstance failed", t);
        }
    }

    /** Main player 필드 일시정지 (인스턴스 유지) */
    private static void pauseMainPlayerField(Object host) {
        if (host == null) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player != null) {
                pausePlayerKeepInstance(player);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 스트림 유지 — 볼륨 0, 재생 정지 */
    private static void softPausePlayerKeepStream(ExoPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.setVolume(0f);
            player.setPlayWhenReady(false);
        } catch (Throwable t) {
            Log.w(TAG, "softPausePlayerKeepStream failed", t);
        }
    }

    /**
     * Restores volume 1 on both the host player and any shared player, undoing
     * softPausePlayerKeepStream.
     */
    private static void restorePreviewVolume(Object host) {
        try {
            if (host != null) {
                Field pf = host.getClass().getDeclaredField("player");
                pf.setAccessible(true);
                ExoPlayer player = (ExoPlayer) pf.get(host);
                if (player != null) {
                    player.setVolume(1f);
                }
            }
            if (sharedPlayer != null) {
                sharedPlayer.setVolume(1f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * browse 탭 전환 — 스트림 유지, 볼륨 0 후 Main 바인딩 해제.
     */
    public static void mutePreviewForBrowseTabSwitch(Object host) {
        if (host == null) {
            return;
        }
        if (IptvStreamGate.isFullscreenTvActive()) {
            return;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive() || sHandoffReturnInProgress) {
            return;
        }
        pauseMainPlayerFieldSoft(host);
        if (sharedPlayer != null) {
            softPausePlayerKeepStream(sharedPlayer);
        }
        releaseMainPlayerBinding(host);
        Log.i(TAG, "mutePreviewForBrowseTabSwitch");
    }

    private static void pauseMainPlayerFieldSoft(Object host) {
        if (host == null) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player != null) {
                softPausePlayerKeepStream(player);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * STATE_IDLE is the lowest player state, so any host player passes this check whatever its
     * state; without one, only a shared player with a known stream counts.
     */
    public static boolean isLivePreviewWarm(Object host) {
        if (host != null) {
            try {
                Field pf = host.getClass().getDeclaredField("player");
                pf.setAccessible(true);
                ExoPlayer player = (ExoPlayer) pf.get(host);
                if (player != null && player.getPlaybackState() >= Player.STATE_IDLE) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return sharedPlayer != null && sharedStreamId >= 0;
    }

    /**
     * 탭 복귀 — 볼륨 복원 후 미리보기 서피스에 플레이어만 다시 붙임.
     * player가 없으면 resumePreviewOnLiveTab으로 대체.
     */
    public static void resumePreviewSurfaceInstant(Object host) {
        if (host == null || isPostReturnGuardActive()) {
            return;
        }
        if (isSteadyHomePreviewPlaying(host)) {
            return;
        }
        restorePreviewVolume(host);
        try {
            if (sharedPlayer != null && !IptvStreamGate.isFullscreenTvActive()) {
                Field pf = host.getClass().getDeclaredField("player");
                pf.setAccessible(true);
                if (pf.get(host) == null) {
                    forceReclaimPreviewPlayer(host);
                }
            }
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            if (pf.get(host) != null) {
                gentleAttachPreviewSurfaceOnce(host, "tabSwitchInstant");
                LivePreviewPlayerHelper.showLoading(host, false);
                Log.i(TAG, "resumePreviewSurfaceInstant: attached");
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "resumePreviewSurfaceInstant failed", t);
        }
        resumePreviewOnLiveTab(host);
    }

    /**
     * Stop-based pause of both players, then the view is unbound; nothing is released.
     */
    public static void pauseAllLivePlayback(Object host) {
        if (shouldSkipLivePlaybackPause()) {
            Log.i(TAG, "pauseAllLivePlayback: skip, handoff/morph/tv active");
            return;
        }
        pauseMainPlayerField(host);
        if (sharedPlayer != null) {
            Log.i(TAG, "pauseAllLivePlayback: sharedPlayer streamId=" + sharedStreamId);
            pausePlayerKeepInstance(sharedPlayer);
        }
        releaseMainPlayerBinding(host);
        Log.i(TAG, "pauseAllLivePlayback");
    }

    /** 백그라운드 전환 시 라이브 재생 정지 (핸드오프/morph/Tv 중엔 건너뜀) */
    public static void stopAllLivePlaybackForBackground(Object host) {
        if (shouldSkipLivePlaybackPause()) {
            Log.i(TAG, "stopAllLivePlaybackForBackground: skip, handoff/morph/tv active");
            return;
        }
        pauseAllLivePlayback(host);
        releasePreviewPlayerIfAllowed(host, "onStop");
        notifyPlaybackStopping(host);
        Log.i(TAG, "stopAllLivePlaybackForBackground");
    }

    /** browse 탭에서 미리보기 완전 해제 */
    public static void stopPreviewForBrowseTab(Object host) {
        if (host == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - sLastStopPreviewMs < STOP_PREVIEW_DEBOUNCE_MS) {
            return;
        }
        if (IptvStreamGate.isFullscreenTvActive()) {
            Log.i(TAG, "stopPreviewForBrowseTab: skip, fullscreen tv");
            return;
        }
        if (LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            Log.i(TAG, "stopPreviewForBrowseTab: skip, return collapse active");
            return;
        }
        if (sHandoffReturnInProgress) {
            Log.i(TAG, "stopPreviewForBrowseTab: skip, handoff return in progress");
            return;
        }
        if (isPreviewAlreadyReleased(host)) {
            sLastStopPreviewMs = now;
            return;
        }
        sLastStopPreviewMs = now;
        // clearHandoffState also drops the shared reference, so it is saved and put back to let
        // forceReleaseSharedPlayerQuiet release that instance afterwards.
        ExoPlayer heldShared = sharedPlayer;
        clearHandoffState();
        sharedPlayer = heldShared;
        // Zeroing the grace stops it from blocking the unbind and release below; the post-return
        // guard can still block the main release.
        sMorphReturnGraceUntilMs = 0L;
        try {
            releaseMainPlayerBinding(host);
        } catch (Throwable t) {
            Log.w(TAG, "stopPreviewForBrowseTab: releaseMainPlayerBinding failed", t);
        }
        releasePreviewPlayerIfAllowed(host, "browseTab");
        forceReleaseMainPlayerQuiet(host);
        forceReleaseSharedPlayerQuiet();
        notifyPlaybackStopping(host);
        Log.i(TAG, "stopPreviewForBrowseTab");
    }

    /** VOD 탭 — 스트림 유지, 볼륨만 정지 */
    public static void pausePreviewForVodTab(Object host) {
        mutePreviewForBrowseTabSwitch(host);
    }

    /**
     * Releases and nulls the host player unless a morph, grace or post-return guard blocks it, and
     * clears the preview stream id.
     */
    private static void forceReleaseMainPlayerQuiet(Object host) {
        if (host == null) {
            return;
        }
        if (shouldBlockPreviewRelease()) {
            Log.i(TAG, "forceReleaseMainPlayerQuiet: blocked, morph/grace active");
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null) {
                return;
            }
            releasePlayerInstanceQuiet(player);
            pf.set(host, null);
            clearPreviewStreamPlaying();
            Log.i(TAG, "forceReleaseMainPlayerQuiet");
        } catch (Throwable t) {
            Log.w(TAG, "forceReleaseMainPlayerQuiet failed", t);
        }
    }

    /**
     * Releases without any busy check and resets the shared stream id; the shared slot is emptied
     * even if the release throws.
     */
    private static void forceReleaseSharedPlayerQuiet() {
        if (sharedPlayer == null) {
            return;
        }
        try {
            releasePlayerInstanceQuiet(sharedPlayer);
        } catch (Throwable t) {
            Log.w(TAG, "forceReleaseSharedPlayerQuiet failed", t);
        }
        sharedPlayer = null;
        sharedStreamId = -1;
    }

    /** 메인 라이브 탭 복귀 시 미리보기 재개 */
    public static void resumePreviewOnLiveTab(Object host) {
        if (host == null) {
            return;
        }
        if (isPostReturnGuardActive()) {
            return;
        }
        if (isSteadyHomePreviewPlaying(host)) {
            return;
        }
        try {
            if (sharedPlayer != null && !IptvStreamGate.isFullscreenTvActive()) {
                forceReclaimPreviewPlayer(host);
            }
            boolean handoffBusy = isHandoffNoReloadPending()
                    || isPreviewPlaybackBusy()
                    || isHandoffReturnInProgress();
            int playingStreamId = getPlayingStreamId(host);

            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player != null) {
                int state = player.getPlaybackState();
                // Any tracked stream id is enough to keep the current player, even when it is
                // idle, instead of replaying.
                if (state >= Player.STATE_BUFFERING
                        || playingStreamId >= 0
                        || sharedStreamId >= 0
                        || previewPlayingStreamId >= 0) {
                    ensurePreviewSurfaceOnMain(host);
                    Log.i(TAG, "resumePreviewOnLiveTab: direct attach state=" + state
                            + " streamId=" + playingStreamId);
                    return;
                }
            }

            if (handoffBusy) {
                // ensurePreviewSurfaceOnMain returns early while busy, so in most busy cases this
                // does nothing; a pending no-reload marker alone is not one of its busy reasons.
                ensurePreviewSurfaceOnMain(host);
                Log.i(TAG, "resumePreviewOnLiveTab: blocked fallback, handoff active");
                return;
            }

            if (!(host instanceof Activity)) {
                return;
            }
            Activity act = (Activity) host;
            // The last main stream id comes from the app preference file, with -1 meaning nothing
            // saved.
            int lastStreamId = act.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                    .getInt("LAST_MAIN_STREAM_ID", -1);
            if (lastStreamId < 0) {
                return;
            }
            if (lastStreamId == previewPlayingStreamId || lastStreamId == sharedStreamId) {
                gentleAttachPreviewSurfaceOnce(host, "resumeTabNoReconnect");
                Log.i(TAG, "resumePreviewOnLiveTab: no reconnect streamId=" + lastStreamId);
                return;
            }
            Field allChField = host.getClass().getDeclaredField("allChannels");
            allChField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Object> allCh = (List<Object>) allChField.get(host);
            if (allCh == null) {
                return;
            }
            for (Object ch : allCh) {
                if (ch == null) {
                    continue;
                }
                // The first channel in allChannels with a matching stream id is replayed through
                // the host's private playChannel.
                if (readStreamIdFromLiveStream(ch) == lastStreamId) {
                    Method playChannel = host.getClass().getDeclaredMethod("playChannel", ch.getClass());
                    playChannel.setAccessible(true);
                    playChannel.invoke(host, ch);
                    Log.i(TAG, "resumePreviewOnLiveTab: playChannel fallback streamId=" + lastStreamId);
                    return;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "resumePreviewOnLiveTab failed", t);
        }
    }

    /** 전체화면 진입 — player 참조만 이동, 서피스는 Main에 유지 */
    public static boolean stashPlayerFromMain(Object host, int streamId) {
        if (host == null || streamId < 0) {
            return false;
        }
        // A block from the unavailable-channel helper, or an idle or ended player, wipes all
        // handoff state before returning false.
        if (LiveChannelUnavailableHelper.shouldBlockPlayerHandoff()) {
            Log.i(TAG, "stashPlayerFromMain: blocked, preview unavailable overlay streamId=" + streamId);
            clearHandoffState();
            return false;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null) {
                return false;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                Log.i(TAG, "stashPlayerFromMain: blocked, player state=" + state);
                clearHandoffState();
                return false;
            }
            PlayerView pv = null;
            try {
                Field pvField = host.getClass().getDeclaredField("playerView");
                pvField.setAccessible(true);
                pv = (PlayerView) pvField.get(host);
            } catch (Throwable ignored) {
            }
            pf.set(host, null);
            sharedPlayer = player;
            sharedStreamId = streamId;
            markHandoffNoReload(streamId);
            logSurface("stashFromMain (player ref moved, view may still hold)", pv, player);
            Log.i(TAG, "stashPlayerFromMain: streamId=" + streamId + " (surface kept on Main)");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "stashPlayerFromMain failed", t);
            return false;
        }
    }

    /**
     * Non-forced unbind, subject to the TV, grace and morph skips.
     */
    public static void releaseMainPlayerBinding(Object host) {
        releaseMainPlayerBinding(host, false);
    }

    /**
     * Only detaches the view; the player keeps running and the host field is untouched. force
     * bypasses the TV, grace and expand-transition skips, as evictAllForAppExit uses it.
     */
    public static void releaseMainPlayerBinding(Object host, boolean force) {
        if (host == null) {
            return;
        }
        if (!force && (tvHandoffAdopted || IptvStreamGate.isFullscreenTvActive())) {
            Log.i(TAG, "releaseMainPlayerBinding: skip, handoff surface on Tv");
            logSurface("releaseMain skipped (handoff)", null, null);
            return;
        }
        if (!force && SystemClock.uptimeMillis() < sMorphReturnGraceUntilMs) {
            Log.i(TAG, "releaseMainPlayerBinding: skip, return grace");
            logSurface("releaseMain skipped (grace)", null, null);
            return;
        }
        if (!force && LiveTvPreviewExpandHelper.isExpandTransitionActive()) {
            Log.i(TAG, "releaseMainPlayerBinding: skip, morph transition active");
            logSurface("releaseMain skipped (morph)", null, null);
            return;
        }
        try {
            Field pvField = host.getClass().getDeclaredField("playerView");
            pvField.setAccessible(true);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv != null && pv.getPlayer() != null) {
                logSurface("releaseMain setPlayer(null)", pv,
                        pv.getPlayer() instanceof ExoPlayer ? (ExoPlayer) pv.getPlayer() : null);
                pv.setPlayer(null);
            }
            Log.i(TAG, "releaseMainPlayerBinding");
        } catch (Throwable t) {
            Log.w(TAG, "releaseMainPlayerBinding failed", t);
        }
    }

    /** stash 후 Main 바인딩 해제 */
    public static boolean handoffFromMain(Object host, int streamId) {
        if (!stashPlayerFromMain(host, streamId)) {
            return false;
        }
        releaseMainPlayerBinding(host);
        return true;
    }

    /** Tv adopt 후 Main morph 호스트 표시 유지 */
    public static void completeHandoffAfterTvAdopt(Object host) {
        Object main = IptvStreamGate.getRegisteredMainActivity();
        if (main instanceof Activity) {
            LiveTvPreviewExpandHelper.ensureMorphHostVisibleForTvOpen((Activity) main);
        }
        Log.i(TAG, "completeHandoffAfterTvAdopt (morph kept)");
    }

    /** 핸드오프 Tv 창 — 검은 배경, 전환 애니 제거 */
    public static void prepareHandoffWindow(Activity tvActivity) {
        if (tvActivity == null) {
            return;
        }
        try {
            Intent intent = tvActivity.getIntent();
            if (intent == null || !intent.getBooleanExtra(EXTRA_PLAYER_HANDOFF, false)) {
                return;
            }
            tvActivity.overridePendingTransition(0, 0);
            tvActivity.getWindow().setBackgroundDrawableResource(android.R.color.black);
            Log.i(TAG, "prepareHandoffWindow");
        } catch (Throwable t) {
            Log.w(TAG, "prepareHandoffWindow failed", t);
        }
    }

    /** 핸드오프 Tv 콘텐츠 배경 검정, 로딩 표시 숨김 */
    public static void applyHandoffContentChrome(Activity tvActivity) {
        if (tvActivity == null || !isHandoffIntent(tvActivity)) {
            return;
        }
        try {
            View content = tvActivity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
                ((ViewGroup) content).getChildAt(0).setBackgroundColor(Color.BLACK);
            }
            int loadingId = tvActivity.getResources().getIdentifier(
                    "tv_player_loading", "id", tvActivity.getPackageName());
            if (loadingId != 0) {
                View loading = tvActivity.findViewById(loadingId);
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }
            Log.i(TAG, "applyHandoffContentChrome");
        } catch (Throwable t) {
            Log.w(TAG, "applyHandoffContentChrome failed", t);
        }
    }

    /** MainActivity — 핸드오프 Tv finish 시 전환 애니 제거 */
    public static void prepareHandoffExit(Activity mainActivity) {
        if (mainActivity == null) {
            return;
        }
        try {
            mainActivity.overridePendingTransition(0, 0);
            Log.i(TAG, "prepareHandoffExit");
        } catch (Throwable t) {
            Log.w(TAG, "prepareHandoffExit failed", t);
        }
    }

    public static boolean isHandoffReturnIntent(Activity tvActivity) {
        return isHandoffIntent(tvActivity);
    }

    /**
     * A null activity throws inside the try and is treated as not a handoff.
     */
    private static boolean isHandoffIntent(Activity tvActivity) {
        try {
            Intent intent = tvActivity.getIntent();
            return intent != null && intent.getBooleanExtra(EXTRA_PLAYER_HANDOFF, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the TV activity's private "playerView" field; any reflection failure gives null.
     */
    private static PlayerView resolveTvPlayerView(Object tvActivity) {
        if (tvActivity == null) {
            return null;
        }
        try {
            Field pvField = tvActivity.getClass().getDeclaredField("playerView");
            pvField.setAccessible(true);
            return (PlayerView) pvField.get(tvActivity);
        } catch (Throwable t) {
            Log.w(TAG, "resolveTvPlayerView failed", t);
            return null;
        }
    }

    /**
     * Needs a bound, sized view, an available or valid surface when one exists, and a READY or
     * ENDED player with playWhenReady; an exception while reading the player state counts as
     * ready.
     */
    private static boolean isPlayerReadyForHandoffCleanup(PlayerView pv) {
        if (pv == null || pv.getPlayer() == null) {
            return false;
        }
        if (pv.getWidth() <= 0 || pv.getHeight() <= 0) {
            return false;
        }
        View surface = findVideoSurfaceInView(pv);
        if (surface instanceof TextureView) {
            if (!((TextureView) surface).isAvailable()) {
                return false;
            }
        } else if (surface instanceof SurfaceView) {
            android.view.SurfaceHolder holder = ((SurfaceView) surface).getHolder();
            if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                return false;
            }
        }
        try {
            Player player = pv.getPlayer();
            int state = player.getPlaybackState();
            return state >= Player.STATE_READY && player.getPlayWhenReady();
        } catch (Throwable t) {
            return true;
        }
    }

    /** shutter 배경 투명 */
    private static void setPlayerViewShutterTransparent(PlayerView pv) {
        if (pv == null) {
            return;
        }
        try {
            pv.getClass()
                    .getMethod("setShutterBackgroundColor", int.class)
                    .invoke(pv, Color.TRANSPARENT);
        } catch (Throwable ignored) {
        }
    }

    /** shutter 배경 검정, 리셋 시 콘텐츠 유지 */
    private static void setPlayerViewShutterBlack(PlayerView pv) {
        if (pv == null) {
            return;
        }
        try {
            pv.getClass()
                    .getMethod("setShutterBackgroundColor", int.class)
                    .invoke(pv, Color.BLACK);
            pv.getClass()
                    .getMethod("setKeepContentOnPlayerReset", boolean.class)
                    .invoke(pv, Boolean.TRUE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Two triggers lead to one cleanup: a pre-draw check that posts it 16 ms after readiness, and
     * a 48 ms timeout that removes the listener and runs it directly. Example: readiness at 20 ms
     * runs the cleanup near 36 ms, and the timeout then only removes the listener.
     */
    public static void scheduleHandoffCleanupAfterFirstFrame(Object tvActivity) {
        final PlayerView pv = resolveTvPlayerView(tvActivity);
        if (pv == null) {
            completeHandoffAfterTvAdopt(tvActivity);
            return;
        }
        final Runnable cleanup = new Runnable() {
            // Makes the cleanup run once, whichever trigger fires first.
            private boolean done;

            @Override
            public void run() {
                if (done) {
                    return;
                }
                done = true;
                // The casts assume the argument is an Activity; chrome is only touched for a
                // handoff intent, while completeHandoffAfterTvAdopt runs either way.
                if (isHandoffIntent((Activity) tvActivity)) {
                    int loadingId = ((Activity) tvActivity).getResources().getIdentifier(
                            "tv_player_loading", "id", ((Activity) tvActivity).getPackageName());
                    if (loadingId != 0) {
                        View loading = ((Activity) tvActivity).findViewById(loadingId);
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                    PlayerView tvPv = resolveTvPlayerView(tvActivity);
                    if (tvPv != null) {
                        setPlayerViewShutterTransparent(tvPv);
                    }
                }
                completeHandoffAfterTvAdopt(tvActivity);
            }
        };
        final ViewTreeObserver.OnPreDrawListener[] listener = new ViewTreeObserver.OnPreDrawListener[1];
        listener[0] = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (isPlayerReadyForHandoffCleanup(pv)) {
                    pv.getViewTreeObserver().removeOnPreDrawListener(listener[0]);
                    pv.postDelayed(cleanup, 16);
                    Log.i(TAG, "scheduleHandoffCleanupAfterFirstFrame: ready");
                }
                return true;
            }
        };
        pv.getViewTreeObserver().addOnPreDrawListener(listener[0]);
        pv.postDelayed(new Runnable() {
            @Override
            public void run() {
                pv.getViewTreeObserver().removeOnPreDrawListener(listener[0]);
                cleanup.run();
            }
        }, 48L);
        Log.i(TAG, "scheduleHandoffCleanupAfterFirstFrame");
    }

    /** 공유 player를 Tv PlayerView에 부착 */
    public static boolean adoptForTvPlayer(Object tvActivity) {
        if (tvActivity == null) {
            return false;
        }
        Object main = IptvStreamGate.getRegisteredMainActivity();
        if (main instanceof Activity) {
            LiveTvPreviewExpandHelper.ensureMorphHostVisibleForTvOpen((Activity) main);
        }
        // stash 전에 startActivity된 경우 deferred → 이 시점에 Main에서 분리
        if (sharedPlayer == null && sDeferredHandoffPending) {
            Object main2 = IptvStreamGate.getRegisteredMainActivity();
            // The stream id comes from sharedStreamId first and otherwise from the TV intent's
            // "STREAM_ID" extra.
            int streamId = sharedStreamId >= 0 ? sharedStreamId
                    : (tvActivity instanceof Activity
                    ? readStreamIdFromIntent((Activity) tvActivity) : -1);
            if (main2 != null && streamId >= 0) {
                stashPlayerFromMain(main2, streamId);
                // The pending flag clears whether or not the stash succeeded; it stays set only
                // when the main activity or the stream id is missing.
                sDeferredHandoffPending = false;
            }
        }
        if (sharedPlayer == null) {
            return false;
        }
        try {
            Field pf = tvActivity.getClass().getDeclaredField("player");
            Field pvField = tvActivity.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = sharedPlayer;
            PlayerView pv = (PlayerView) pvField.get(tvActivity);
            if (pv == null) {
                return false;
            }
            // The TV field is set before the attach, and the slot is emptied only after it; a null
            // TV view returns false with the player still waiting in sharedPlayer.
            pf.set(tvActivity, player);
            logSurface("adoptForTv BEFORE attach", pv, player);
            transferToTvPlayer(tvActivity, pv, player);
            sharedPlayer = null;
            // Read later by releaseMainPlayerBinding and applyHandoffChannelWithoutReload, which
            // consumes it.
            tvHandoffAdopted = true;
            clearExpandMorphSurfaceCallback();
            logSurface("adoptForTv AFTER attach", pv, player);
            Log.i(TAG, "adoptForTvPlayer: streamId=" + sharedStreamId);
            applyHandoffContentChrome((Activity) tvActivity);
            scheduleHandoffCleanupAfterFirstFrame(tvActivity);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "adoptForTvPlayer failed", t);
            return false;
        }
    }

    /**
     * Tv 종료 — player를 공유로 옮기고 Main 복귀 시작 표시.
     * Main 바인딩은 transferToMainPreview에서 수행.
     */
    public static boolean stashForMainReturn(Object tvActivity) {
        if (tvActivity == null) {
            return false;
        }
        try {
            Field pf = tvActivity.getClass().getDeclaredField("player");
            Field pvField = tvActivity.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(tvActivity);
            PlayerView pv = (PlayerView) pvField.get(tvActivity);
            if (player == null) {
                return false;
            }
            pf.set(tvActivity, null);
            sharedPlayer = player;
            // The stream id and no-reload marker are updated only when the TV's current stream can
            // be read.
            int streamId = readCurrentStreamId(tvActivity, "currentLiveStream");
            if (streamId >= 0) {
                sharedStreamId = streamId;
                markHandoffNoReload(streamId);
            }
            Object main = IptvStreamGate.getRegisteredMainActivity();
            if (main != null) {
                // The return is marked started only when a main activity is registered; otherwise
                // the player just waits in the shared slot.
                markHandoffReturnStarted();
                try {
                    Field mainPf = main.getClass().getDeclaredField("player");
                    mainPf.setAccessible(true);
                    mainPf.set(main, null);
                } catch (Throwable ignored) {
                }
                Log.i(TAG, "stashForMainReturn: defer Main bind until layout ready");
            } else {
                logSurface("stashReturn (Main not ready)", pv, player);
            }
            // Tv PlayerView 분리 — Main 바인딩은 transfer에서 수행
            if (pv != null) {
                logSurface("stashReturn Tv detach after Main transfer", pv, player);
                // The TV view is detached last, after the reference has moved, so the player is
                // never left without an owner.
                pv.setPlayer(null);
            }
            Log.i(TAG, "stashForMainReturn: streamId=" + sharedStreamId);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "stashForMainReturn failed", t);
            return false;
        }
    }

    /** 남은 sharedPlayer를 Main에 회수하거나, 실패 시 해제 */
    public static void recoverStaleHandoffIfNeeded(Object mainActivity) {
        if (mainActivity == null || sharedPlayer == null) {
            return;
        }
        if (IptvStreamGate.isFullscreenTvActive()
                || LiveTvPreviewExpandHelper.isReturnCollapseActive()
                || LiveTvPreviewExpandHelper.isReturnCollapseScheduled()
                || sHandoffReturnInProgress) {
            return;
        }
        try {
            Field pf = mainActivity.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            if (pf.get(mainActivity) != null) {
                return;
            }
            if (forceReclaimPreviewPlayer(mainActivity)) {
                markHandoffReturnCompleted();
                Log.i(TAG, "recoverStaleHandoff: reclaimed sharedPlayer");
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "recoverStaleHandoff failed, clearing", t);
        }
        // Reached when the reclaim found no main view or threw; the shared instance is then
        // released rather than kept.
        releasePlayerInstanceQuiet(sharedPlayer);
        sharedPlayer = null;
        sHandoffReturnInProgress = false;
        sMorphReturnGraceUntilMs = 0L;
        clearHandoffNoReload();
        Log.i(TAG, "recoverStaleHandoff: cleared orphan");
    }

    /**
     * A waiting shared player is reclaimed even off the live tab and during a morph; only without
     * one do the busy and tab checks apply before the plain reattach.
     */
    public static boolean reclaimOnMain(Object host) {
        if (isPostReturnGuardActive()) {
            return false;
        }
        if (isSteadyHomePreviewPlaying(host)) {
            return false;
        }
        if (sharedPlayer != null && !IptvStreamGate.isFullscreenTvActive()) {
            if (forceReclaimPreviewPlayer(host)) {
                markHandoffReturnCompleted();
                Log.i(TAG, "reclaimOnMain: orphan sharedPlayer reclaimed");
                return true;
            }
        }
        if (isMorphHandoffActive()) {
            Log.i(TAG, "reclaimOnMain: defer, handoff/morph busy");
            return false;
        }
        if (!isLiveTabActive(host)) {
            Log.i(TAG, "reclaimOnMain: skip, not on live tab");
            return false;
        }
        return reclaimOnMainInternal(host);
    }

    /**
     * Compares the host's activeTabId with R.id.tab_live read reflectively from the generated R
     * class; any failure means not live.
     */
    private static boolean isLiveTabActive(Object host) {
        if (host == null) {
            return false;
        }
        try {
            Field tabField = host.getClass().getDeclaredField("activeTabId");
            tabField.setAccessible(true);
            int active = tabField.getInt(host);
            Class<?> idClass = Class.forName("com.belbenix.unitvpro.R$id");
            int liveTab = idClass.getDeclaredField("tab_live").getInt(null);
            return active == liveTab;
        } catch (Throwable t) {
            Log.w(TAG, "isLiveTabActive failed", t);
            return false;
        }
    }

    /** 복귀 morph용 — shared player를 Main에 회수 */
    public static boolean reclaimOnMainForReturnMorph(Object host) {
        return forceReclaimPreviewPlayer(host);
    }

    /** shared player를 Main PlayerView에 회수 (Main의 다른 player는 해제) */
    private static boolean forceReclaimPreviewPlayer(Object host) {
        if (host == null) {
            return false;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            Field pvField = host.getClass().getDeclaredField("playerView");
            pf.setAccessible(true);
            pvField.setAccessible(true);
            PlayerView pv = (PlayerView) pvField.get(host);
            if (pv == null) {
                return false;
            }
            ExoPlayer current = (ExoPlayer) pf.get(host);
            ExoPlayer handoff = sharedPlayer;
            if (handoff != null) {
                if (current != null && current != handoff) {
                    Log.i(TAG, "forceReclaim: detach orphan on main"
                            + " orphan=" + System.identityHashCode(current)
                            + " handoff=" + System.identityHashCode(handoff));
                    pausePlayerKeepInstance(current);
                    releasePlayerInstanceQuiet(current);
                    pf.set(host, null);
                }
                sharedPlayer = null;
                pf.set(host, handoff);
                attachIfNeeded(pv, handoff);
                // The reclaimed stream is marked no-reload again, so the following playChannel
                // checks skip reloading it.
                if (sharedStreamId >= 0) {
                    markHandoffNoReload(sharedStreamId);
                }
                Log.i(TAG, "forceReclaimPreviewPlayer: streamId=" + sharedStreamId);
                return true;
            }
            if (current != null) {
                attachIfNeeded(pv, current);
                Log.i(TAG, "forceReclaimPreviewPlayer: already on main");
                return true;
            }
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "forceReclaimPreviewPlayer failed", t);
            return false;
        }
    }

    /** Main이 sharedPlayer가 아닌 다른 플레이어를 쥐고 있으면 해제 */
    private static void releaseOrphanMainPlayerNotShared(Object host) {
        if (host == null || sharedPlayer == null) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer current = (ExoPlayer) pf.get(host);
            if (current != null && current != sharedPlayer) {
                Log.i(TAG, "releaseOrphanMainPlayerNotShared");
                releasePlayerInstanceQuiet(current);
                pf.set(host, null);
            }
        } catch (Throwable t) {
            Log.w(TAG, "releaseOrphanMainPlayerNotShared failed", t);
        }
    }

    /**
     * Order: notify the video gate helper, pause, stop, clear items, clear the video surface,
     * release; each reflective step swallows its own failure, so release is still attempted after
     * an earlier failure.
     */
    private static void releasePlayerInstanceQuiet(ExoPlayer player) {
        if (player == null) {
            return;
        }
        try {
            LivePreviewVideoGateHelper.onPlayerReleased(player);
            player.setPlayWhenReady(false);
            invokePlayerNoArg(player, "stop");
            invokePlayerNoArg(player, "clearMediaItems");
            invokePlayerNoArg(player, "clearVideoSurface");
            invokePlayerNoArg(player, "release");
        } catch (Throwable t) {
            Log.w(TAG, "releasePlayerInstanceQuiet failed", t);
        }
    }

    /**
     * Looks up a public no-argument method by name; a missing method or a throwing call is ignored
     * without logging.
     */
    private static void invokePlayerNoArg(ExoPlayer player, String methodName) {
        try {
            player.getClass().getMethod(methodName).invoke(player);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Without a shared player this only reattaches the host's own player; with one it reclaims.
     */
    private static boolean reclaimOnMainInternal(Object host) {
        if (host == null) {
            return false;
        }
        if (sharedPlayer == null) {
            return ensureAttachedOnMain(host);
        }
        return forceReclaimPreviewPlayer(host);
    }

    /**
     * Sets the persistent marker, the one-shot skip and the preview id together; a negative id
     * changes nothing.
     */
    private static void markHandoffNoReload(int streamId) {
        if (streamId >= 0) {
            handoffNoReloadStreamId = streamId;
            skipReloadStreamId = streamId;
            previewPlayingStreamId = streamId;
        }
    }

    /**
     * Clears only the persistent marker; the one-shot skip and preview id stay, so one more reload
     * of that stream can still be skipped.
     */
    public static void clearHandoffNoReload() {
        handoffNoReloadStreamId = -1;
        Log.i(TAG, "clearHandoffNoReload");
    }

    public static boolean isHandoffNoReloadActive(int streamId) {
        return streamId >= 0 && handoffNoReloadStreamId == streamId;
    }

    public static boolean isHandoffNoReloadPending() {
        return handoffNoReloadStreamId >= 0;
    }

    /**
     * Example: markHandoffNoReload(42) then clearHandoffNoReload: the first call with 42 returns
     * true and resets the skip id, and the second returns false.
     */
    public static boolean shouldSkipStreamReload(int streamId) {
        if (streamId < 0) {
            return false;
        }
        if (handoffNoReloadStreamId == streamId) {
            Log.i(TAG, "shouldSkipStreamReload: handoff streamId=" + streamId);
            return true;
        }
        if (skipReloadStreamId == streamId) {
            skipReloadStreamId = -1;
            Log.i(TAG, "shouldSkipStreamReload: one-shot streamId=" + streamId);
            return true;
        }
        return false;
    }

    /** 동일 스트림 미리보기 reload 방지 */
    public static boolean shouldSkipPreviewStreamReload(Object host, int streamId) {
        if (shouldSkipStreamReload(streamId)) {
            return true;
        }
        if (streamId >= 0
                && previewPlayingStreamId == streamId
                && isPreviewPlayerActive(host)) {
            Log.i(TAG, "shouldSkipPreviewStreamReload: preview playing streamId=" + streamId);
            return true;
        }
        return false;
    }

    /**
     * Also overwrites sharedStreamId, so later handoffs and log lines use this stream.
     */
    public static void markPreviewStreamPlaying(int streamId) {
        if (streamId >= 0) {
            previewPlayingStreamId = streamId;
            sharedStreamId = streamId;
            Log.i(TAG, "markPreviewStreamPlaying: streamId=" + streamId);
        }
    }

    public static void clearPreviewStreamPlaying() {
        previewPlayingStreamId = -1;
    }

    /**
     * Active means a host player that is buffering or ready.
     */
    private static boolean isPreviewPlayerActive(Object host) {
        if (host == null) {
            return false;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null) {
                return false;
            }
            int state = player.getPlaybackState();
            return state != Player.STATE_IDLE && state != Player.STATE_ENDED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A waiting shared player with a known stream wins; otherwise the host's lastPlayedChannel id
     * is returned only while its player is buffering or ready.
     */
    public static int getPlayingStreamId(Object host) {
        if (sharedPlayer != null && sharedStreamId >= 0) {
            return sharedStreamId;
        }
        if (host == null) {
            return -1;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null) {
                return -1;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                return -1;
            }
            Field lastField = host.getClass().getDeclaredField("lastPlayedChannel");
            lastField.setAccessible(true);
            return readStreamIdFromLiveStream(lastField.get(host));
        } catch (Throwable t) {
            return -1;
        }
    }

    /** handoff 스트림이면 playChannel reload 차단 */
    public static boolean shouldBlockPlayChannelReload(int streamId) {
        if (!isHandoffNoReloadActive(streamId)) {
            return false;
        }
        Log.i(TAG, "shouldBlockPlayChannelReload: streamId=" + streamId);
        return true;
    }

    /**
     * Compares the host's lastPlayedChannel stream with the given id while the host player is
     * buffering or ready.
     */
    public static boolean isSameHandoffStreamPlaying(Object host, int streamId) {
        if (host == null || streamId < 0) {
            return false;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null) {
                return false;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                return false;
            }
            Field lastField = host.getClass().getDeclaredField("lastPlayedChannel");
            lastField.setAccessible(true);
            int lastId = readStreamIdFromLiveStream(lastField.get(host));
            return lastId == streamId;
        } catch (Throwable t) {
            Log.w(TAG, "isSameHandoffStreamPlaying failed", t);
            return false;
        }
    }

    /** 복귀 후 playChannel — handoff 또는 이미 재생 중인 스트림이면 조건부 스킵 */
    public static boolean shouldDeferPlayChannelOnReturn(Object host, int streamId) {
        if (isMainPlayerPlayingStream(host, streamId)) {
            if (isPreviewVideoSurfaceReady(host)) {
                Log.i(TAG, "shouldDeferPlayChannelOnReturn: playing streamId=" + streamId);
                return true;
            }
            return false;
        }
        if (!isHandoffNoReloadActive(streamId)) {
            return false;
        }
        if (isSameHandoffStreamPlaying(host, streamId)
                && isPreviewVideoSurfaceReady(host)) {
            Log.i(TAG, "shouldDeferPlayChannelOnReturn: streamId=" + streamId);
            return true;
        }
        // The marker equals streamId at this point, so shouldSkipStreamReload returns true without
        // consuming the one-shot id and this branch comes down to surface readiness.
        if (shouldSkipStreamReload(streamId) && isPreviewVideoSurfaceReady(host)) {
            return true;
        }
        return false;
    }

    /**
     * Requires a buffering or later player that is playing or wants to play, then accepts any
     * tracked id, the saved last main stream, or lastPlayedChannel.
     */
    private static boolean isMainPlayerPlayingStream(Object host, int streamId) {
        if (host == null || streamId < 0) {
            return false;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(host);
            if (player == null) {
                return false;
            }
            if (player.getPlaybackState() < Player.STATE_BUFFERING) {
                return false;
            }
            if (!player.getPlayWhenReady() && !player.isPlaying()) {
                return false;
            }
            if (streamId == sharedStreamId
                    || streamId == previewPlayingStreamId
                    || streamId == handoffNoReloadStreamId) {
                return true;
            }
            if (host instanceof Activity) {
                int lastMain = ((Activity) host).getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                        .getInt("LAST_MAIN_STREAM_ID", -1);
                if (streamId == lastMain) {
                    return true;
                }
            }
            return isSameHandoffStreamPlaying(host, streamId);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 복귀 후 채널 목록/카테고리/lastPlayedChannel/EPG만 갱신 — playChannel 없음.
     */
    public static void applyHandoffReturnUiOnly(Object host, int streamId) {
        if (host == null || !(host instanceof Activity)) {
            return;
        }
        Activity act = (Activity) host;
        try {
            SharedPreferences prefs = act.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            // A negative argument falls back to the stream saved in preferences; without either
            // the method returns before touching the UI.
            int sid = streamId >= 0 ? streamId : prefs.getInt("LAST_TV_EXPAND_STREAM_ID", -1);
            if (sid < 0) {
                Log.i(TAG, "applyHandoffReturnUiOnly: no streamId");
                return;
            }
            // An empty default is replaced by the matched channel's own category when that is a
            // non-empty String.
            String categoryId = prefs.getString("LAST_TV_EXPAND_CATEGORY_ID", "");

            Field allChField = host.getClass().getDeclaredField("allChannels");
            allChField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Object> allCh = (List<Object>) allChField.get(host);
            if (allCh == null || allCh.isEmpty()) {
                return;
            }
            Object match = null;
            for (Object ch : allCh) {
                if (ch == null) {
                    continue;
                }
                if (readStreamIdFromLiveStream(ch) == sid) {
                    match = ch;
                    break;
                }
            }
            if (match == null) {
                Log.w(TAG, "applyHandoffReturnUiOnly: channel not found streamId=" + sid);
                return;
            }

            try {
                Method getCat = match.getClass().getMethod("getCategoryId");
                Object cat = getCat.invoke(match);
                if (cat instanceof String && !((String) cat).isEmpty()) {
                    categoryId = (String) cat;
                }
            } catch (Throwable ignored) {
            }

            Method updateChannelList = host.getClass().getDeclaredMethod(
                    "updateChannelList", String.class);
            updateChannelList.setAccessible(true);
            updateChannelList.invoke(host, categoryId);

            try {
                Field catField = host.getClass().getDeclaredField("categories");
                Field selField = host.getClass().getDeclaredField("tvSelectedCategory");
                catField.setAccessible(true);
                selField.setAccessible(true);
                List<?> categories = (List<?>) catField.get(host);
                TextView selectedTv = (TextView) selField.get(host);
                if (categories != null && selectedTv != null) {
                    for (Object cat : categories) {
                        if (cat == null) {
                            continue;
                        }
                        Method getId = cat.getClass().getMethod("getCategoryId");
                        Object catId = getId.invoke(cat);
                        if (catId instanceof String && categoryId.equals(catId)) {
                            Method getName = cat.getClass().getMethod("getCategoryName");
                            Object name = getName.invoke(cat);
                            if (name instanceof String) {
                                selectedTv.setText((String) name);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "applyHandoffReturnUiOnly: category label skip", t);
            }

            Field lastField = host.getClass().getDeclaredField("lastPlayedChannel");
            lastField.setAccessible(true);
            lastField.set(host, match);

            Method fetchEpg = host.getClass().getDeclaredMethod("fetchEpg", int.class);
            fetchEpg.setAccessible(true);
            fetchEpg.invoke(host, sid);

            LivePreviewPlayerHelper.showLoading(host, false);

            // The saved keys are removed only after every earlier step succeeded; a missing
            // channel or a failing reflective call leaves them for the next attempt.
            prefs.edit()
                    .remove("LAST_TV_EXPAND_STREAM_ID")
                    .remove("LAST_TV_EXPAND_CATEGORY_ID")
                    .apply();
            Log.i(TAG, "applyHandoffReturnUiOnly: streamId=" + sid);
        } catch (Throwable t) {
            Log.w(TAG, "applyHandoffReturnUiOnly failed", t);
        }
    }

    /**
     * Only logs.
     */
    public static void finishExpandedReturnUi(Object host) {
        Log.i(TAG, "finishExpandedReturnUi");
    }

    /** Tv 재진입 시 같은 stream이면 playChannel 재생 스킵, UI/metadata만 반영 */
    public static boolean applyHandoffChannelWithoutReload(Object host, Object ch) {
        if (host == null || ch == null || !tvHandoffAdopted) {
            return false;
        }
        try {
            int streamId = readStreamIdFromLiveStream(ch);
            if (streamId < 0 || streamId != sharedStreamId) {
                return false;
            }
            ExoPlayer player = null;
            try {
                Field pf = host.getClass().getDeclaredField("player");
                pf.setAccessible(true);
                player = (ExoPlayer) pf.get(host);
            } catch (Throwable ignored) {
            }
            if (player == null) {
                tvHandoffAdopted = false;
                Log.w(TAG, "applyHandoffChannelWithoutReload: player null, fallback reload");
                return false;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                tvHandoffAdopted = false;
                Log.w(TAG, "applyHandoffChannelWithoutReload: state=" + state + ", fallback reload");
                return false;
            }
            tvHandoffAdopted = false;

            // Sets the TV activity's currentLiveStream, which stashForMainReturn later reads for
            // the stream id.
            Field lastField = host.getClass().getDeclaredField("currentLiveStream");
            lastField.setAccessible(true);
            lastField.set(host, ch);

            try {
                Method showLoadingSpinner = host.getClass()
                        .getMethod("showLoadingSpinner", boolean.class);
                showLoadingSpinner.invoke(host, false);
            } catch (Throwable ignored) {
            }
            try {
                Class<?> osd = Class.forName("com.belbenix.unitvpro.TvPlayerOsdController");
                osd.getMethod("onChannelPlayed", host.getClass(), ch.getClass())
                        .invoke(null, host, ch);
            } catch (Throwable t) {
                Log.w(TAG, "applyHandoffChannelWithoutReload: osd skip", t);
            }

            Log.i(TAG, "applyHandoffChannelWithoutReload: streamId=" + streamId);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "applyHandoffChannelWithoutReload failed", t);
            return false;
        }
    }

    /**
     * Drops the shared reference without releasing the instance, so callers that must release it
     * save it first; previewPlayingStreamId, the return flags and the grace deadline are left as
     * they are.
     */
    public static void clearHandoffState() {
        sharedPlayer = null;
        sharedStreamId = -1;
        skipReloadStreamId = -1;
        handoffNoReloadStreamId = -1;
        tvHandoffAdopted = false;
        sDeferredHandoffPending = false;
        Log.i(TAG, "clearHandoffState");
    }

    /**
     * player를 Main에 둔 채 Tv 핸드오프 의도만 등록 — 실제 stash는 Tv adopt 시점.
     */
    public static boolean markDeferredTvHandoff(Object mainHost, int streamId) {
        if (mainHost == null || streamId < 0) {
            return false;
        }
        if (LiveChannelUnavailableHelper.shouldBlockPlayerHandoff()) {
            Log.i(TAG, "markDeferredTvHandoff: blocked streamId=" + streamId);
            clearHandoffState();
            return false;
        }
        try {
            Field pf = mainHost.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(mainHost);
            if (player == null) {
                return false;
            }
            // An idle or ended player has nothing to hand over, so no state is recorded.
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                return false;
            }
            sharedStreamId = streamId;
            markHandoffNoReload(streamId);
            sDeferredHandoffPending = true;
            sReturnTransferComplete = false;
            Log.i(TAG, "markDeferredTvHandoff: streamId=" + streamId + " (player on Main)");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "markDeferredTvHandoff failed", t);
            return false;
        }
    }

    /** 앱 종료 — Main·공유 player 전부 해제 및 핸드오프 상태 초기화 */
    public static void evictAllForAppExit(Object host) {
        try {
            if (host instanceof Activity) {
                Activity act = (Activity) host;
                setNamedViewVisible(act, "tv_layout", View.VISIBLE);
                setNamedViewVisible(act, "player_container", View.VISIBLE);
                setNamedViewVisible(act, "player_view", View.VISIBLE);
                LiveTvPreviewExpandHelper.clearMorphOverlay(act);
            }
        } catch (Throwable t) {
            Log.w(TAG, "evictAllForAppExit: ui cleanup failed", t);
        }
        try {
            releaseMainPlayerBinding(host, true);
        } catch (Throwable t) {
            Log.w(TAG, "evictAllForAppExit: releaseMainPlayerBinding failed", t);
        }
        try {
            if (host != null) {
                Field pf = host.getClass().getDeclaredField("player");
                pf.setAccessible(true);
                ExoPlayer p = (ExoPlayer) pf.get(host);
                if (p != null) {
                    releasePlayerInstanceQuiet(p);
                    pf.set(host, null);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "evictAllForAppExit: main player release failed", t);
        }
        try {
            if (sharedPlayer != null) {
                releasePlayerInstanceQuiet(sharedPlayer);
            }
        } catch (Throwable t) {
            Log.w(TAG, "evictAllForAppExit: shared player release failed", t);
        }
        // Resets the handoff ids and return flags; previewPlayingStreamId, the deferred flag and
        // the completion flag are left unchanged.
        sharedPlayer = null;
        sharedStreamId = -1;
        skipReloadStreamId = -1;
        handoffNoReloadStreamId = -1;
        tvHandoffAdopted = false;
        sHandoffReturnInProgress = false;
        sMorphReturnGraceUntilMs = 0L;
        try {
            SURFACE_LAYOUT_POSTED.remove(host);
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "evictAllForAppExit");
    }

    /**
     * With a host player it only restores the surface; otherwise it prepares a player, replays
     * lastPlayedChannel when present, restores the surface and hooks the loading listener.
     */
    private static void restorePreviewAfterTvReturn(Object host) {
        if (host == null) {
            return;
        }
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            if (pf.get(host) != null) {
                ensurePreviewSurfaceOnMain(host);
                return;
            }
            LivePreviewPlayerHelper.ensurePlayerReady(host);
            Object lastObj = null;
            try {
                Field lastField = host.getClass().getDeclaredField("lastPlayedChannel");
                lastField.setAccessible(true);
                lastObj = lastField.get(host);
            } catch (Throwable ignored) {
            }
            if (lastObj != null) {
                Method playChannel = host.getClass().getDeclaredMethod("playChannel", lastObj.getClass());
                playChannel.setAccessible(true);
                playChannel.invoke(host, lastObj);
                Log.i(TAG, "restorePreviewAfterTvReturn: playChannel");
            }
            ensurePreviewSurfaceOnMain(host);
            LivePreviewPlayerHelper.ensureLoadingListener(host);
        } catch (Throwable t) {
            Log.w(TAG, "restorePreviewAfterTvReturn failed", t);
        }
    }

    /**
     * Reflection boxes an int return as Integer, so both int and Integer getters work; a null
     * channel or any other return type gives -1.
     */
    private static int readStreamIdFromLiveStream(Object ch) {
        try {
            Method getStreamId = ch.getClass().getMethod("getStreamId");
            Object sid = getStreamId.invoke(ch);
            if (sid instanceof Integer) {
                return (Integer) sid;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Reads "STREAM_ID" only when present, so an absent extra and an unreadable intent both give
     * -1.
     */
    private static int readStreamIdFromIntent(Activity tvActivity) {
        if (tvActivity == null) {
            return -1;
        }
        try {
            Intent intent = tvActivity.getIntent();
            if (intent != null && intent.hasExtra("STREAM_ID")) {
                return intent.getIntExtra("STREAM_ID", -1);
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Reads the named field and its getStreamId; a null field or any reflection failure gives -1.
     */
    private static int readCurrentStreamId(Object host, String fieldName) {
        try {
            Field f = host.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object ch = f.get(host);
            if (ch == null) {
                return -1;
            }
            Method getStreamId = ch.getClass().getMethod("getStreamId");
            Object sid = getStreamId.invoke(ch);
            if (sid instanceof Integer) {
                return (Integer) sid;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Casts the host to Context, so a host that is not one fails inside the try and the
     * notification is skipped.
     */
    private static void notifyPlaybackStopping(Object host) {
        if (host == null) {
            return;
        }
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LivePlaybackLowRamHelper");
            helper.getMethod("onPlaybackStopping", Context.class).invoke(null, (Context) host);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 외부 플레이어 실행 전 — 라이브 미리보기 완전 종료.
     */
    public static void forceReleaseForExternalPlayback(Object host) {
        if (host == null) {
            return;
        }
        if (shouldBlockPreviewRelease()
                || sHandoffReturnInProgress
                || LiveTvPreviewExpandHelper.isReturnCollapseScheduled()
                || LiveTvPreviewExpandHelper.isReturnCollapseActive()) {
            Log.i(TAG, "forceReleaseForExternalPlayback: skip, tv handoff return");
            return;
        }
        // The shared instance is kept across clearHandoffState so it can be released below.
        ExoPlayer heldShared = sharedPlayer;
        clearHandoffState();
        sharedPlayer = heldShared;
        sMorphReturnGraceUntilMs = 0L;

        try {
            releaseMainPlayerBinding(host);
        } catch (Throwable ignored) {
        }
        releasePreviewPlayerIfAllowed(host, "externalPlayback");
        forceReleaseMainPlayerQuiet(host);
        forceReleaseSharedPlayerQuiet();
        notifyPlaybackStopping(host);
        Log.i(TAG, "forceReleaseForExternalPlayback");
    }

    /**
     * A host field that cannot be read counts as empty, so the result then rests on the shared
     * slot alone.
     */
    private static boolean isPreviewAlreadyReleased(Object host) {
        try {
            Field pf = host.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            if (pf.get(host) != null) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return sharedPlayer == null;
    }
}
