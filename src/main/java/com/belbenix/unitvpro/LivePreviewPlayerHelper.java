/*
 * Drives a host activity's live preview player through reflection on its private fields (player,
 * playerLoading, activeTabId, lastPlayedChannel, allChannels) and methods (showTvLayout,
 * playChannel). onMainResume may defer itself with a posted runnable, then runs a chain of
 * shared-player guards before attaching the player, creating it if absent and adding a loading
 * listener once per player instance. beforePlayChannel and ensureHandoffFromMain decide whether
 * the current stream can be kept or playChannel must run. switchLiveQualityVariant cycles among
 * sibling variants of the last played channel. Two weakly keyed maps hold the per-player listener
 * mark and the pending deferred resume for each activity.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

public final class LivePreviewPlayerHelper {

    private static final String TAG = "UniTVStream";

    /**
     * Marks each ExoPlayer that already received the reflective loading listener; reads and writes
     * happen inside synchronized blocks, and weak keys let a discarded player drop out.
     */
    private static final WeakHashMap<ExoPlayer, Boolean> LISTENER_ON_PLAYER = new WeakHashMap<>();
    /**
     * Holds at most one pending deferred resume per activity, so a newer resume can cancel the
     * older posted runnable before posting its own.
     */
    private static final WeakHashMap<Object, Runnable> LEGACY_RESUME = new WeakHashMap<>();

    private LivePreviewPlayerHelper() {}

    /**
     * Resolves a delay first; if the lookup throws (for example when the object is not a Context
     * and the cast fails), the delay stays 0 and the resume runs at once. With a positive delay,
     * two resumes inside the window leave only the second runnable pending.
     */
    public static void onMainResume(Object activity) {
        if (activity == null) return;
        long delayMs = 0L;
        try {
            delayMs = LivePreviewLegacyHelper.previewResumeDelayMs((Context) activity);
        } catch (Throwable ignored) {}
        if (delayMs > 0L) {
            Runnable previous = LEGACY_RESUME.remove(activity);
            if (previous != null) {
                LivePreviewLegacyHelper.mainHandler().removeCallbacks(previous);
            }
            Runnable run = new LegacyResumeRunnable(activity);
            // Stored before posting so the runnable can find and clear its own entry when it
            // fires.
            LEGACY_RESUME.put(activity, run);
            LivePreviewLegacyHelper.postOnMain(run, delayMs);
            return;
        }
        onMainResumeNow(activity);
    }

    /**
     * The guards run in a fixed order: the return-guard, skip-apply and handoff-in-progress checks
     * exit before markFullscreenTvClosed, so that call happens only once those checks pass. Stale
     * handoff recovery runs before the busy check. Three shortcut cases hide loading and keep the
     * listener; only the final path attaches and creates the player, and it leaves the loading
     * view untouched.
     */
    private static void onMainResumeNow(Object activity) {
        if (LiveTvSharedPlayer.isPostReturnGuardActive()) return;
        if (LiveTvSharedPlayer.shouldSkipApplyReturnOnResume()
                || LiveTvSharedPlayer.isHandoffReturnInProgress()) {
            return;
        }
        IptvStreamGate.markFullscreenTvClosed();

        LiveTvSharedPlayer.recoverStaleHandoffIfNeeded(activity);
        if (LiveTvSharedPlayer.isPreviewPlaybackBusy()) return;
        if (!isLiveTab(activity)) return;
        // A negative id means no playing stream, which bypasses the same-stream shortcut below.
        int streamId = LiveTvSharedPlayer.getPlayingStreamId(activity);
        if (LiveTvSharedPlayer.isSteadyHomePreviewPlaying(activity)) {
            ensureLoadingListener(activity);
            showLoading(activity, false);
            return;
        }
        if (streamId >= 0 && LiveTvSharedPlayer.isSameHandoffStreamPlaying(activity, streamId)) {
            ensureLoadingListener(activity);
            showLoading(activity, false);
            return;
        }
        if (LiveTvSharedPlayer.reclaimOnMain(activity)) {
            ensureLoadingListener(activity);
            showLoading(activity, false);
            return;
        }
        // ensureLoadingListener must follow ensurePlayerReady because it does nothing while the
        // player field is still null.
        LiveTvSharedPlayer.ensureAttachedOnMain(activity);
        ensurePlayerReady(activity);
        ensureLoadingListener(activity);
    }

    /**
     * Clears its own map entry before resuming, so the map only holds runnables that are still
     * pending.
     */
    private static final class LegacyResumeRunnable implements Runnable {
        private final Object activity;

        LegacyResumeRunnable(Object activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            LEGACY_RESUME.remove(activity);
            onMainResumeNow(activity);
        }
    }

    /**
     * Compares the activity's activeTabId int with the tab_live resource id, both read
     * reflectively. Any failure, such as a missing field, counts as the live tab, so the resume
     * path continues instead of stopping.
     */
    private static boolean isLiveTab(Object a) {
        try {
            Field f = a.getClass().getDeclaredField("activeTabId");
            f.setAccessible(true);
            int tab = f.getInt(a);
            Class<?> idClass = Class.forName("com.belbenix.unitvpro.R$id");
            int tabLive = idClass.getDeclaredField("tab_live").getInt(null);
            return tab == tabLive;
        } catch (Throwable ex) {
            Log.w(TAG, "isLiveTab check failed, assuming live", ex);
            return true;
        }
    }

    /**
     * Showing is suppressed while the expand helper reports an active transition. Hiding first
     * notifies that helper, then sets the view to GONE. Reflection failures on the view are only
     * logged.
     */
    public static void showLoading(Object a, boolean on) {
        if (a == null) return;
        if (on) {
            try {
                Class<?> hc = Class.forName(
                        "com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
                Object busy = hc.getMethod("isExpandTransitionActive")
                        .invoke(null);
                // A non-Boolean result or a failed lookup lets the show proceed.
                if (busy instanceof Boolean && (Boolean) busy) return;
            } catch (Throwable ignored) {}
        }
        if (!on) {
            try {
                Class<?> hc = Class.forName(
                        "com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
                hc.getMethod("notePreviewLoadingVisibility", boolean.class)
                        .invoke(null, false);
            } catch (Throwable ignored) {}
        }
        try {
            Field f = a.getClass().getDeclaredField("playerLoading");
            f.setAccessible(true);
            View v = (View) f.get(a);
            if (v != null) {
                v.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ex) {
            Log.w(TAG, "showLoading failed", ex);
        }
    }

    /**
     * Returns true when the player field is non-null at the end. An existing player is reported
     * ready before the busy and block guards are consulted. Otherwise showTvLayout is invoked, and
     * the result is whether the field was populated afterwards.
     */
    public static boolean ensurePlayerReady(Object a) {
        if (a == null) return false;
        // Runs first so the existing-player check sees the state after any recovery.
        LiveTvSharedPlayer.recoverStaleHandoffIfNeeded(a);
        try {
            Field f = a.getClass().getDeclaredField("player");
            f.setAccessible(true);
            // A failure reading the field falls through to the guards instead of returning.
            if (f.get(a) != null) return true;
        } catch (Throwable ignored) {}
        if (LiveTvSharedPlayer.isPreviewPlaybackBusy()) {
            Log.i(TAG, "ensurePlayerReady: skip, handoff/morph busy");
            return false;
        }
        if (LiveTvSharedPlayer.shouldBlockPlayerCreation()) {
            Log.i(TAG, "ensurePlayerReady: skip, block player creation");
            return false;
        }
        try {
            Field f = a.getClass().getDeclaredField("player");
            f.setAccessible(true);
            // Re-read because the field may have been filled since the first check.
            if (f.get(a) != null) return true;
            Method m = a.getClass().getDeclaredMethod("showTvLayout");
            m.setAccessible(true);
            m.invoke(a);
            return f.get(a) != null;
        } catch (Throwable ex) {
            Log.w(TAG, "ensurePlayerReady failed", ex);
            return false;
        }
    }

    /**
     * Builds the activity's listener reflectively and adds it at most once per player, then hooks
     * the unavailable-channel helper only on that first attach. A null player returns early, so
     * callers create the player first.
     */
    public static void ensureLoadingListener(Object a) {
        if (a == null) return;
        try {
            Field pf = a.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer p = (ExoPlayer) pf.get(a);
            if (p == null) return;
            synchronized (LISTENER_ON_PLAYER) {
                if (Boolean.TRUE.equals(LISTENER_ON_PLAYER.get(p))) return;
            }
            Class<?> cls = Class.forName("com.belbenix.unitvpro.MainActivity$showTvLayout$1");
            // The constructor is matched against the exact runtime class of the activity.
            Constructor<?> ctor = cls.getDeclaredConstructor(a.getClass());
            ctor.setAccessible(true);
            Object l = ctor.newInstance(a);
            p.addListener((Player.Listener) l);
            synchronized (LISTENER_ON_PLAYER) {
                // The mark is set only after addListener succeeds, so any earlier failure leaves
                // the player unmarked and the next call tries again.
                LISTENER_ON_PLAYER.put(p, Boolean.TRUE);
            }
            LiveChannelUnavailableHelper.attachMainPlaybackListener(a);
            Log.i(TAG, "ensureLoadingListener: attached");
        } catch (Throwable ex) {
            Log.w(TAG, "ensureLoadingListener failed", ex);
        }
    }

    public static void beforePlayChannel(Object a) {
        // With no channel the stream id is -1, so the same-stream shortcut never applies and
        // loading is shown with the player ensured.
        beforePlayChannel(a, null);
    }

    /**
     * Any pending preview is cancelled first. A valid id (at least 0) is recorded as played, and
     * the unavailable helper is told about the selection even when the id is -1. A different
     * stream shows loading, ensures the player, then attaches the listener in that order.
     */
    public static void beforePlayChannel(Object a, Object channel) {
        int streamId = readStreamId(channel);
        LiveChannelPreviewHelper.cancelPendingPreview();
        if (streamId >= 0) {
            LiveChannelPreviewHelper.notePreviewPlayed(streamId);
        }
        LiveChannelUnavailableHelper.onChannelSelected(a, streamId);
        // Same stream already playing: hide loading instead of showing it again.
        if (streamId >= 0 && LiveTvSharedPlayer.isSameHandoffStreamPlaying(a, streamId)) {
            showLoading(a, false);
            ensureLoadingListener(a);
            return;
        }
        showLoading(a, true);
        ensurePlayerReady(a);
        ensureLoadingListener(a);
    }

    /** Skips the stream swap when the same stream is already playing. */
    public static void ensureHandoffFromMain(Object a, Object channel) {
        if (a == null || channel == null) return;
        // A missing id gives -1, which skips the first check but is still passed to the later
        // checks.
        int channelStreamId = readStreamId(channel);
        if (channelStreamId >= 0
                && LiveTvSharedPlayer.shouldSkipPreviewStreamReload(a, channelStreamId)) {
            Log.i(TAG, "ensureHandoffFromMain: skip preview ready streamId=" + channelStreamId);
            return;
        }
        // Runs before the block check, so that check sees state prepared for this channel.
        LiveChannelUnavailableHelper.prepareForTvExpand(a, channelStreamId);
        if (LiveChannelUnavailableHelper.shouldBlockPlayerHandoff()) {
            Log.i(TAG, "ensureHandoffFromMain: skip handoff reuse (unavailable) streamId="
                    + channelStreamId);
            return;
        }
        if (LiveTvSharedPlayer.shouldSkipStreamReload(channelStreamId)
                || LiveTvSharedPlayer.isSameHandoffStreamPlaying(a, channelStreamId)) {
            Log.i(TAG, "ensureHandoffFromMain: preview ready streamId=" + channelStreamId);
            return;
        }
        if (LiveTvSharedPlayer.isPreviewPlaybackBusy()) {
            Log.i(TAG, "ensureHandoffFromMain: defer, morph busy streamId=" + channelStreamId);
            return;
        }
        // Creates the player if needed, then replays only when the player is null, IDLE or ENDED,
        // or when the last played stream differs. For example, last 101 and requested 202 triggers
        // playChannel, while 202 against a READY 202 keeps the stream. Any reflection failure also
        // falls back to playChannel.
        ensurePlayerReady(a);
        try {
            Field pf = a.getClass().getDeclaredField("player");
            pf.setAccessible(true);
            ExoPlayer player = (ExoPlayer) pf.get(a);
            if (player == null) {
                invokePlayChannel(a, channel);
                return;
            }
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                invokePlayChannel(a, channel);
                return;
            }
            Field lastField = a.getClass().getDeclaredField("lastPlayedChannel");
            lastField.setAccessible(true);
            // A null lastPlayedChannel reads as -1; if the requested channel also lacks an id, the
            // two match and no replay happens.
            int lastStreamId = readStreamId(lastField.get(a));
            if (lastStreamId != channelStreamId) {
                invokePlayChannel(a, channel);
            }
            // Logged on both branches, including after a replay.
            Log.i(TAG, "ensureHandoffFromMain: preview ready streamId=" + channelStreamId);
        } catch (Throwable ex) {
            Log.w(TAG, "ensureHandoffFromMain failed", ex);
            invokePlayChannel(a, channel);
        }
    }

    /**
     * Looks up playChannel by the channel's exact runtime class. Failures are logged and
     * swallowed, so callers cannot tell whether playback started.
     */
    private static void invokePlayChannel(Object a, Object channel) {
        try {
            Method m = a.getClass().getDeclaredMethod(
                    "playChannel", channel.getClass());
            m.setAccessible(true);
            m.invoke(a, channel);
        } catch (Throwable ex) {
            Log.w(TAG, "invokePlayChannel failed", ex);
        }
    }

    /**
     * Expects a public getStreamId returning Integer; anything else yields the -1 sentinel that
     * callers treat as having no id.
     */
    private static int readStreamId(Object channel) {
        if (channel == null) return -1;
        try {
            Object v = channel.getClass().getMethod("getStreamId").invoke(channel);
            if (v instanceof Integer) return (Integer) v;
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Cycle / pick next quality variant for the playing live channel.
     * direction: 0 = toast current, -1 = previous, +1 = next.
     * Plays variant, saves preference, toasts label.
     */
    @SuppressWarnings("unchecked")
    public static boolean switchLiveQualityVariant(Object a, int direction) {
        // The variant pool is allChannels unless the holder's live list is a non-empty List. Fewer
        // than two variants returns false. Direction 0 only toasts the current label and returns
        // true without playing. A host that is not an Activity fails the toast cast, which is
        // caught and returns false.
        if (a == null) return false;
        try {
            Field lastF = a.getClass().getDeclaredField("lastPlayedChannel");
            lastF.setAccessible(true);
            Object channel = lastF.get(a);
            if (!(channel instanceof LiveStream)) {
                Log.w("UniTVExpandQ", "switchQuality: no lastPlayedChannel");
                return false;
            }
            LiveStream current = (LiveStream) channel;
            Field allF = a.getClass().getDeclaredField("allChannels");
            allF.setAccessible(true);
            Object allObj = allF.get(a);
            if (!(allObj instanceof List)) {
                Log.w("UniTVExpandQ", "switchQuality: no allChannels");
                return false;
            }
            List<LiveStream> pool = (List<LiveStream>) allObj;
            // The holder lookup is optional; any failure keeps allChannels as the pool.
            try {
                Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
                Object holder = holderCls.getField("INSTANCE").get(null);
                Object liveObj = holderCls.getMethod("getLiveStreams").invoke(holder);
                if (liveObj instanceof List && !((List<?>) liveObj).isEmpty()) {
                    List<LiveStream> full = (List<LiveStream>) liveObj;
                    pool = full;
                }
            } catch (Throwable ignored) {}
            List<LiveStream> variants = LiveChannelQualityHelper.findVariants(pool, current);
            if (variants == null || variants.size() <= 1) {
                Log.w("UniTVExpandQ", "switchQuality: variants=" + (variants == null ? 0 : variants.size()));
                return false;
            }
            if (direction == 0) {
                String cur = LiveChannelQualityHelper.qualityLabel(current.getName());
                Toast.makeText((Activity) a,
                        "Qualidade: " + cur + "  (← → troca)",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // An unfound current is treated as index 0, so +1 picks index 1.
            int idx = indexOfStreamId(variants, current);
            if (idx < 0) idx = 0;
            idx += direction;
            // The wrap jumps to the opposite end rather than taking a modulus. With 3 variants, -1
            // from 0 lands on 2 and +1 from 2 lands on 0, while +2 from 2 also lands on 0.
            if (idx < 0) idx = variants.size() - 1;
            else if (idx >= variants.size()) idx = 0;
            LiveStream next = variants.get(idx);
            if (next == null) return false;
            invokePlayChannel(a, next);
            // The preference is keyed by the normalized base name with the label, so sibling
            // variants share one saved choice.
            String base = LiveChannelQualityHelper.normalizeBaseName(next.getName());
            String label = LiveChannelQualityHelper.qualityLabel(next.getName());
            LiveChannelQualityHelper.saveQualityPreference((Activity) a, base, label);
            Toast.makeText((Activity) a,
                    "Qualidade: " + label, Toast.LENGTH_SHORT).show();
            Log.i("UniTVExpandQ", "switchQuality: " + label + " streamId=" + next.getStreamId());
            return true;
        } catch (Throwable ex) {
            Log.w("UniTVExpandQ", "switchQuality failed", ex);
            return false;
        }
    }

    /**
     * Matches by stream id rather than identity, skips null entries, returns the first match and
     * gives -1 when there is none.
     */
    private static int indexOfStreamId(List<LiveStream> list, LiveStream target) {
        if (list == null || target == null) return -1;
        int sid = target.getStreamId();
        for (int i = 0; i < list.size(); i++) {
            LiveStream it = list.get(i);
            if (it != null && it.getStreamId() == sid) return i;
        }
        return -1;
    }
}
