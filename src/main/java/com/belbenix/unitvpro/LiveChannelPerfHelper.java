/*
 * Keeps EPG requests for the focused channel from piling up. refreshEpgOnFocus serves EPG at once
 * through EpgLocalFacade, while scheduleEpgFetch waits a debounce and drops a request when the
 * same stream was handled recently. A separate fixed 2 s timer does the same for the TV player
 * screen. Static fields shared by all callers remember the last activity (weakly), the last stream
 * id asked for and when EPG was last handled. onEpgApiResponse stores an API body under that last
 * stream id.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * EPG com debounce: delega a {@link EpgLocalFacade} (cache local, senão busca).
 */
public final class LiveChannelPerfHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Fixed delay before a focus on the TV player screen turns into an EPG refresh.
     */
    private static final long TV_PLAYER_EPG_DEBOUNCE_MS = 2_000L;
    /**
     * A repeat request for the stream just handled is ignored within this window.
     */
    private static final long EPG_SKIP_DUP_MS = 2_500L;

    private static Runnable sPendingEpg;
    private static Runnable sPendingTvPlayerEpg;
    /**
     * Weak references let a destroyed activity be collected even though these fields still point
     * at it.
     */
    private static WeakReference<Activity> sLastActivity;
    private static WeakReference<Activity> sPendingActivity;
    private static WeakReference<Activity> sPendingTvPlayerActivity;
    private static int sPendingStreamId = -1;
    private static int sPendingTvPlayerStreamId = -1;
    private static int sLastEpgStreamId = -1;
    /**
     * Stream id most recently asked for; onEpgApiResponse and onLocalEpgUpdated use it to decide
     * which channel the data belongs to.
     */
    private static int sLastInvokeStreamId = -1;
    private static long sLastEpgAt;

    private LiveChannelPerfHelper() {
    }

    public static int getLastInvokeStreamId() {
        return sLastInvokeStreamId;
    }

    public static void refreshEpgOnFocus(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) return;
        sLastActivity = new WeakReference<>(activity);
        sLastInvokeStreamId = streamId;
        // Both branches record the stream and the time, so scheduleEpgFetch can skip an immediate
        // repeat for this stream.
        if (EpgLocalFacade.tryServeMainActivityEpg(activity, streamId)) {
            sLastEpgStreamId = streamId;
            sLastEpgAt = SystemClock.uptimeMillis();
            return;
        }
        EpgLocalFacade.onMainEpgMissLight(activity, streamId);
        sLastEpgStreamId = streamId;
        sLastEpgAt = SystemClock.uptimeMillis();
    }

    /** Agenda EPG com debounce. */
    public static void scheduleEpgFetch(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) return;
        sLastActivity = new WeakReference<>(activity);
        long now = SystemClock.uptimeMillis();
        // The same stream within 2.5 s is dropped outright; if it was last handled at 10 000 ms, a
        // request at 12 000 ms returns here.
        if (streamId == sLastEpgStreamId && now - sLastEpgAt < EPG_SKIP_DUP_MS) {
            return;
        }
        long debounce = TvFocusKit.epgFocusDebounceMs(activity);
        // The second check covers a focus debounce longer than EPG_SKIP_DUP_MS.
        if (streamId == sLastEpgStreamId && now - sLastEpgAt < debounce) {
            return;
        }
        // Replacing the pending runnable means only the last stream scheduled within the delay is
        // fetched.
        if (sPendingEpg != null) {
            MAIN.removeCallbacks(sPendingEpg);
        }
        sPendingActivity = new WeakReference<>(activity);
        sPendingStreamId = streamId;
        sPendingEpg = () -> {
            // The runnable reads the pending fields when it runs rather than captured values.
            Activity target = sPendingActivity != null ? sPendingActivity.get() : null;
            int id = sPendingStreamId;
            sPendingEpg = null;
            if (target == null || target.isFinishing() || id < 0) return;
            // Checked again at run time because refreshEpgOnFocus may have handled this stream
            // during the wait.
            if (id == sLastEpgStreamId
                    && SystemClock.uptimeMillis() - sLastEpgAt < TvFocusKit.epgFocusDebounceMs(target)) {
                return;
            }
            sLastEpgStreamId = id;
            sLastEpgAt = SystemClock.uptimeMillis();
            invokeNativeFetchEpg(target, id);
        };
        MAIN.postDelayed(sPendingEpg, debounce);
    }

    public static void logFetchEpgEntered(@Nullable Activity activity, int streamId, boolean isFirstPage) {
        // Only calls for later pages record the stream id here; first-page calls leave it
        // unchanged.
        if (isFirstPage || streamId < 0) return;
        sLastInvokeStreamId = streamId;
    }

    public static void onEpgApiResponse(@Nullable Activity activity, @Nullable Object responseBody) {
        if (activity == null || responseBody == null) return;
        int streamId = sLastInvokeStreamId;
        if (streamId < 0) return;
        EpgLocalFacade.storeFromApiResponse(activity, streamId, responseBody);
    }

    public static void cancelPendingEpg() {
        if (sPendingEpg != null) {
            MAIN.removeCallbacks(sPendingEpg);
            sPendingEpg = null;
        }
    }

    public static void scheduleTvPlayerEpgRefresh(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) return;
        cancelTvPlayerEpgRefresh();
        sPendingTvPlayerActivity = new WeakReference<>(activity);
        sPendingTvPlayerStreamId = streamId;
        sPendingTvPlayerEpg = () -> {
            Activity target = sPendingTvPlayerActivity != null ? sPendingTvPlayerActivity.get() : null;
            sPendingTvPlayerEpg = null;
            if (target == null || target.isFinishing()) return;
            // A newer schedule or a cancel has replaced the pending stream id, so this run does
            // nothing.
            if (streamId != sPendingTvPlayerStreamId) return;
            refreshEpgOnFocus(target, streamId);
        };
        MAIN.postDelayed(sPendingTvPlayerEpg, TV_PLAYER_EPG_DEBOUNCE_MS);
    }

    public static void cancelTvPlayerEpgRefresh() {
        if (sPendingTvPlayerEpg != null) {
            MAIN.removeCallbacks(sPendingTvPlayerEpg);
            sPendingTvPlayerEpg = null;
        }
        sPendingTvPlayerStreamId = -1;
    }

    public static void onLocalEpgUpdated() {
        Activity activity = sLastActivity != null ? sLastActivity.get() : null;
        int streamId = sLastInvokeStreamId;
        if (activity == null || activity.isFinishing() || streamId < 0) return;
        // Posting to the main looper lets callers on any thread trigger the refresh; the finishing
        // check is repeated because the activity can finish before the post runs.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                EpgLocalFacade.tryServeMainActivityEpg(activity, streamId);
            }
        });
    }

    private static void invokeNativeFetchEpg(@NonNull Activity activity, int streamId) {
        sLastInvokeStreamId = streamId;
        // Takes the same cache-or-light-miss path as refreshEpgOnFocus but leaves the timestamp
        // fields alone, since the scheduled runnable has already set them.
        if (EpgLocalFacade.tryServeMainActivityEpg(activity, streamId)) {
            return;
        }
        EpgLocalFacade.onMainEpgMissLight(activity, streamId);
    }
}
