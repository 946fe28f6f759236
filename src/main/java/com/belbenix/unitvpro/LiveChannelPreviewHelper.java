/*
 * Starts a live preview of the focused channel once focus has rested. Each focus gain cancels the
 * pending preview, triggers EPG through LiveChannelPerfHelper and posts a new preview after 900
 * ms, or after 1.6 s when focus moved within 500 ms of the previous change. When the preview fires
 * and still matches the focused stream, it finds the channel by id in the activity's allChannels
 * field and passes it to the activity's playChannel method, both by reflection.
 * LiveTvSharedPlayer, also reached by reflection, can veto a reload both when scheduling and when
 * firing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Preview ao focar com debounce único (main) + player compartilhado.
 */
public final class LiveChannelPreviewHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Debounce normal; durante D-pad rápido espera PREVIEW_SETTLE_MS. */
    private static final long PREVIEW_NORMAL_DEBOUNCE_MS = 900L;
    /**
     * Delay used when the previous focus change was less than RAPID_FOCUS_GAP_MS earlier.
     */
    private static final long PREVIEW_SETTLE_MS = 1_600L;
    private static final long RAPID_FOCUS_GAP_MS = 500L;

    private static Runnable sPendingPreview;
    private static WeakReference<Activity> sPendingActivity;
    private static int sPendingStreamId = -1;
    private static int sLastFocusedStreamId = -1;
    private static long sLastFocusChangeAt;

    private LiveChannelPreviewHelper() {
    }

    public static void onChannelRowFocusGained(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) return;
        long now = SystemClock.uptimeMillis();
        // For example, with changes at 1 000 ms and 1 300 ms the gap is 300 ms, so the second
        // change waits 1 600 ms; a change at 2 000 ms (gap 700 ms) waits 900 ms.
        boolean rapidFocus = now - sLastFocusChangeAt < RAPID_FOCUS_GAP_MS;
        sLastFocusChangeAt = now;
        // Cancelling also drops a pending TV-player EPG refresh, which the branch below schedules
        // again for this stream.
        cancelPendingPreview();
        sLastFocusedStreamId = streamId;
        // The TV player screen is recognised by its simple class name and gets the delayed EPG
        // refresh; other screens get EPG at once.
        if ("TvPlayerActivity".equals(activity.getClass().getSimpleName())) {
            LiveChannelPerfHelper.scheduleTvPlayerEpgRefresh(activity, streamId);
        } else {
            LiveChannelPerfHelper.refreshEpgOnFocus(activity, streamId);
        }
        // Checked before scheduling, so no timer is posted when the shared player reports that no
        // reload is needed.
        if (shouldSkipPreviewStreamReload(activity, streamId)) {
            return;
        }
        scheduleDebouncedPreview(activity, streamId, rapidFocus);
    }

    private static void scheduleDebouncedPreview(@NonNull Activity activity, int streamId, boolean rapidFocus) {
        sPendingActivity = new WeakReference<>(activity);
        sPendingStreamId = streamId;
        long preview = rapidFocus ? PREVIEW_SETTLE_MS : PREVIEW_NORMAL_DEBOUNCE_MS;
        sPendingPreview = new Runnable() {
            @Override
            public void run() {
                Activity target = sPendingActivity != null ? sPendingActivity.get() : null;
                if (target == null || target.isFinishing()) return;
                // Both ids are compared, so a run that another focus has overtaken does nothing.
                if (streamId != sPendingStreamId) return;
                if (streamId != sLastFocusedStreamId) return;
                // Asked again because the player's state may have changed during the delay.
                if (shouldSkipPreviewStreamReload(target, streamId)) return;
                Object channel = resolveChannel(target, streamId);
                if (channel == null) return;
                invokePlayChannel(target, channel);
                // Clears pending preview state; the TV-player EPG refresh stays scheduled.
                sPendingPreview = null;
                sPendingActivity = null;
                sPendingStreamId = -1;
            }
        };
        MAIN.postDelayed(sPendingPreview, preview);
    }

    public static void cancelPendingPreview() {
        if (sPendingPreview != null) {
            MAIN.removeCallbacks(sPendingPreview);
            sPendingPreview = null;
        }
        sPendingActivity = null;
        sPendingStreamId = -1;
        // Any cancel here stops both the preview timer and the TV-player EPG timer.
        LiveChannelPerfHelper.cancelTvPlayerEpgRefresh();
    }

    public static void notePreviewPlayed(int streamId) {
        // A preview that has started cancels any pending one, including the TV-player EPG refresh.
        cancelPendingPreview();
    }

    @Nullable
    private static Object resolveChannel(@NonNull Activity activity, int streamId) {
        try {
            // Reads allChannels declared on the activity's runtime class and returns the first
            // channel whose getStreamId equals the id; any failure gives null.
            Object channelsObj = activity.getClass().getDeclaredField("allChannels").get(activity);
            if (!(channelsObj instanceof List)) return null;
            List<?> channels = (List<?>) channelsObj;
            for (Object ch : channels) {
                if (ch == null) continue;
                Object idObj = ch.getClass().getMethod("getStreamId").invoke(ch);
                if (idObj instanceof Integer && (Integer) idObj == streamId) {
                    return ch;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean shouldSkipPreviewStreamReload(@NonNull Activity activity, int streamId) {
        try {
            // A missing class or method, a throw or a non-Boolean result all count as do not skip.
            Class<?> shared = Class.forName("com.belbenix.unitvpro.LiveTvSharedPlayer");
            Method m = shared.getMethod("shouldSkipPreviewStreamReload", Object.class, int.class);
            Object result = m.invoke(null, activity, streamId);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void invokePlayChannel(@NonNull Activity activity, @NonNull Object channel) {
        try {
            // First tries a playChannel declared for the channel's exact runtime class, then one
            // declared for LiveStream; if both fail, nothing plays and no error is raised.
            Method m = activity.getClass().getDeclaredMethod("playChannel", channel.getClass());
            m.setAccessible(true);
            m.invoke(activity, channel);
            return;
        } catch (Throwable ignored) {
        }
        try {
            Class<?> liveStreamCls = Class.forName("com.belbenix.unitvpro.LiveStream");
            Method m = activity.getClass().getDeclaredMethod("playChannel", liveStreamCls);
            m.setAccessible(true);
            m.invoke(activity, channel);
        } catch (Throwable ignored) {
        }
    }
}
