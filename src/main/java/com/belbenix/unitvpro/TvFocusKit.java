/*
 * Supplies TV navigation timings and D-pad focus handling. The timing getters choose between fast
 * and constrained values using two flags, needsConstrainedNav and needsConstrainedHeavyWork, each
 * resolved on first use and kept in a static field for the rest of the process. requestFocusTv
 * makes a view focusable and tries focus at once; if that fails, it posts delayed retries on the
 * schedule from focusRetryMs. wireChipRow links views into a horizontal ring with explicit
 * next-focus ids, and logNavProfileOnce writes the resolved profile to the log a single time.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * TV focus helpers: sync requestFocus, delayed retries, debounce values.
 */
public final class TvFocusKit {
    private static final String TAG = "UniTVNav";

    public static final long FOCUS_NAV_FAST_MS = 5L;

    public static final long FOCUS_NAV_CONSTRAINED_MS = 140L;

    public static final long CAROUSEL_SCROLL_FAST_MS = 120L;
    public static final long CAROUSEL_SCROLL_CONSTRAINED_MS = 200L;

    public static final long CAROUSEL_SCALE_FAST_MS = 80L;
    public static final long CAROUSEL_SCALE_CONSTRAINED_MS = 240L;

    /** Minimum time between carousel snap+scale bursts. */
    public static final long CAROUSEL_NAV_GAP_FAST_MS = 90L;
    public static final long CAROUSEL_NAV_GAP_CONSTRAINED_MS = 150L;

    /**
     * Delays in milliseconds; a zero entry stands for the synchronous attempt and is never posted.
     */
    private static final long[] RETRY_FAST_MS = {0L, 5L};
    private static final long[] RETRY_CONSTRAINED_MS = {0L, 50L, 140L, 300L};

    /** Cached once per process. */
    private static volatile Boolean sConstrainedNav;
    /**
     * Null means not yet resolved; volatile makes a stored value visible to other threads without
     * locking.
     */
    private static volatile Boolean sConstrainedHeavy;
    private static volatile boolean sNavProfileLogged;

    private TvFocusKit() {
    }

    public static boolean needsConstrainedNav(@NonNull Context context) {
        // The first call stores FALSE, so every later call returns the cached false without
        // looking at the context.
        if (sConstrainedNav != null) {
            return sConstrainedNav;
        }
        sConstrainedNav = Boolean.FALSE;
        return false;
    }

    public static boolean needsConstrainedHeavyWork(@NonNull Context context) {
        if (sConstrainedHeavy != null) {
            return sConstrainedHeavy;
        }
        sConstrainedHeavy = Boolean.FALSE;
        return false;
    }

    /**
     * Logs the device navigation profile once per process (see log tag {@link #TAG}).
     */
    public static void logNavProfileOnce(@Nullable Context context) {
        // The flag is set before the profile is gathered, so any later call, even with a different
        // context, returns at once. A null context leaves the flag unset, so a later call can
        // still log.
        if (sNavProfileLogged || context == null) return;
        sNavProfileLogged = true;
        boolean fire = FireTvDeviceHelper.isFireTv(context);
        boolean lowUi = LowRamDeviceHelper.isConstrainedUi(context);
        boolean legacy = TvCompatProfile.isLegacy();
        boolean navBatch = needsConstrainedNav(context);
        boolean heavyDefer = needsConstrainedHeavyWork(context);
        Log.i(TAG, "profile model=" + Build.MODEL
                + " mfg=" + Build.MANUFACTURER
                + " api=" + Build.VERSION.SDK_INT
                + " fire=" + fire
                + " lowUi=" + lowUi
                + " legacy=" + legacy
                + " constrainedNav=" + navBatch
                + " constrainedHeavy=" + heavyDefer
                + " tabDebounceMs=" + tabFocusDebounceMs(context)
                + " carouselScrollMs=" + carouselScrollMs(context)
                + " carouselNavGapMs=" + carouselNavMinMs(context)
                + " focusRetry=" + focusRetryMs(context).length);
    }

    /** Debounce for focus/animation bundle. */
    public static long focusNavMs(@NonNull Context context) {
        return needsConstrainedNav(context) ? FOCUS_NAV_CONSTRAINED_MS : FOCUS_NAV_FAST_MS;
    }

    /**
     * Tab row only: no intentional delay.
     */
    public static long tabFocusDebounceMs(@NonNull Context context) {
        return 0L;
    }

    public static long tabReloadDebounceMs(@NonNull Context context) {
        return needsConstrainedHeavyWork(context) ? 120L : 80L;
    }

    public static long wireDebounceMs(@NonNull Context context) {
        return needsConstrainedNav(context) ? 50L : FOCUS_NAV_FAST_MS;
    }

    public static long prepareLiveDebounceMs(@NonNull Context context) {
        return needsConstrainedHeavyWork(context) ? 320L : FOCUS_NAV_FAST_MS;
    }

    public static long epgFocusDebounceMs(@NonNull Context context) {
        return needsConstrainedNav(context) ? 160L : FOCUS_NAV_FAST_MS;
    }

    /**
     * Minimum gap between carousel visual steps; zero.
     */
    public static long carouselNavMinMs(@NonNull Context context) {
        return 0L;
    }

    /** Carousel RV smoothScroll duration. */
    public static int carouselScrollMs(@NonNull Context context) {
        // Narrowed from the long constant; 120 fits in an int without loss.
        return (int) CAROUSEL_SCROLL_FAST_MS;
    }

    public static long carouselFocusScaleMs(@NonNull Context context) {
        return CAROUSEL_SCALE_FAST_MS;
    }

    public static long heavyWorkDeferMs(@NonNull Context context) {
        return needsConstrainedHeavyWork(context) ? 200L : FOCUS_NAV_FAST_MS;
    }

    @NonNull
    public static long[] focusRetryMs(@NonNull Context context) {
        // Returns the shared static arrays, so a caller that writes into the result changes the
        // schedule for every later caller.
        if (needsConstrainedNav(context)) {
            return RETRY_CONSTRAINED_MS;
        }
        return RETRY_FAST_MS;
    }

    public static boolean requestFocusSafe(@Nullable View view) {
        return requestFocusTv(view);
    }

    /**
     * Synchronous focus plus deferred retries.
     */
    public static boolean requestFocusTv(@Nullable View view) {
        if (view == null) {
            return false;
        }
        // The retry schedule is chosen from the view's own context.
        return requestFocusTv(view, focusRetryMs(view.getContext()));
    }

    public static boolean requestFocusTv(@Nullable final View view, @Nullable final long[] retryMs) {
        // A view that is not shown is neither prepared nor retried.
        if (view == null || !view.isShown()) {
            return false;
        }
        prepareFocusable(view);
        // Returns true only for this synchronous attempt. Posted retries cannot change the result,
        // so false means focus may still arrive later.
        if (tryFocusOnce(view)) {
            return true;
        }
        if (retryMs == null || retryMs.length == 0) {
            return false;
        }
        // Every positive delay is posted at once and measured from now, not from the previous
        // retry. For example, {0, 50, 140, 300} posts three attempts at 50, 140 and 300 ms, and
        // each runs even if an earlier one already took focus.
        for (long delay : retryMs) {
            if (delay <= 0L) {
                continue;
            }
            view.postDelayed(() -> tryFocusOnce(view), delay);
        }
        return false;
    }

    private static void prepareFocusable(@NonNull View view) {
        view.setFocusable(true);
        // Touch-mode focusability is set only when TvCompatProfile reports the mid tier or lower,
        // which covers API 30 and below.
        if (TvCompatProfile.needsFocusableInTouchMode()) {
            view.setFocusableInTouchMode(true);
        }
        // Clears focusedByDefault so the view is not marked as the default focus of its cluster;
        // any throwable from the call is ignored.
        if (TvCompatProfile.supportsFocusedByDefault() && Build.VERSION.SDK_INT >= 26) {
            try {
                view.setFocusedByDefault(false);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean tryFocusOnce(@Nullable View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        // If requestFocus refuses, requestFocusFromTouch is tried next, and the outcome is judged
        // by isFocused rather than by that call's return value.
        if (view.requestFocus()) {
            return true;
        }
        try {
            view.requestFocusFromTouch();
        } catch (Throwable ignored) {
        }
        return view.isFocused();
    }

    /**
     * Explicit D-pad ring for chip rows: left/right wrap around, up/down stay on the chip.
     */
    public static void wireChipRow(@Nullable List<View> chips) {
        if (chips == null || chips.isEmpty()) {
            return;
        }
        final int size = chips.size();
        for (int i = 0; i < size; i++) {
            View row = chips.get(i);
            if (row == null) {
                continue;
            }
            prepareFocusable(row);
            row.setClickable(true);
            // Indices wrap by modulo. With three chips, chip 0 gets left = chip 2 and right = chip
            // 1, and chip 2 gets right = chip 0; a single chip points to itself.
            View prev = chips.get((i - 1 + size) % size);
            View next = chips.get((i + 1) % size);
            // A null neighbour leaves that direction unset rather than failing; null rows
            // themselves are skipped above.
            if (prev != null) {
                row.setNextFocusLeftId(prev.getId());
            }
            if (next != null) {
                row.setNextFocusRightId(next.getId());
            }
            // Up and down point back to the chip's own id, so vertical D-pad presses keep focus on
            // the chip.
            row.setNextFocusUpId(row.getId());
            row.setNextFocusDownId(row.getId());
        }
    }
}
