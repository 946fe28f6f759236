/*
 * Supplies UI delays for the legacy live preview profile and posts work to the main thread.
 * noteMainActivityBoot records the boot time that the time-window checks compare against, so it
 * must be called for those delays to apply. Each delay getter returns 0 when the profile is off.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Atrasos de UI para o perfil legado do preview Live.
 */
public final class LivePreviewLegacyHelper {

    private static final long COLD_START_WINDOW_MS = 10_000L;
    private static final long PREVIEW_RESUME_DELAY_MS = 420L;
    private static final long BOOTSTRAP_DEFER_MS = 1_400L;
    private static final long NOVIDADES_BIND_DEFER_MS = 1_600L;

    /**
     * Bound to the main looper when the class loads, so posted runnables run on the main thread
     * whichever thread posts them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * -1 means no boot has been noted; the window checks require a positive value.
     */
    private static volatile long sMainBootMs = -1L;

    private LivePreviewLegacyHelper() {
    }

    public static void noteMainActivityBoot() {
        // uptimeMillis is a monotonic clock since device boot, so changes to the wall clock do not
        // shift the window.
        sMainBootMs = SystemClock.uptimeMillis();
    }

    public static boolean isLegacyPreviewProfile(Context context) {
        return LivePlaybackLowRamHelper.isLightweightLivePreview(context);
    }

    /** Atraso ao retomar o preview nos primeiros segundos após o arranque. */
    public static long previewResumeDelayMs(Context context) {
        if (!isLegacyPreviewProfile(context)) {
            return 0L;
        }
        long boot = sMainBootMs;
        // Example: with the boot noted at 5,000 ms uptime, a check at 12,000 ms gives 7,000 <
        // 10,000 and the 420 ms delay. A check at 16,000 ms gives 0.
        if (boot > 0L && SystemClock.uptimeMillis() - boot < COLD_START_WINDOW_MS) {
            return PREVIEW_RESUME_DELAY_MS;
        }
        return 0L;
    }

    /** Splash já fez prewarm? Usar defer curto. */
    private static boolean isSplashPreWarmed() {
        try {
            Class<?> warmup = Class.forName("com.belbenix.unitvpro.MainTabWarmupHelper");
            Object value = warmup.getMethod("isSplashPreWarmed").invoke(null);
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Defer do bootstrap da UI (ms). */
    public static long bootstrapUiDeferMs(Context context) {
        if (!isLegacyPreviewProfile(context)) {
            return 0L;
        }
        // A splash prewarm shortens the defer to 600 ms instead of 1,400 ms. It is read by
        // reflection, and any failure counts as not prewarmed.
        if (isSplashPreWarmed()) {
            return 600L;
        }
        return BOOTSTRAP_DEFER_MS;
    }

    /** Defer do bind das novidades logo após o arranque. */
    public static long novidadesBindDeferMs(Context context) {
        if (!isLegacyPreviewProfile(context)) {
            return 0L;
        }
        long boot = sMainBootMs;
        if (boot > 0L && SystemClock.uptimeMillis() - boot < COLD_START_WINDOW_MS) {
            return NOVIDADES_BIND_DEFER_MS;
        }
        return 0L;
    }

    /** Slots iniciais da 1ª linha de novidades. */
    public static int novidadesInitialRowSlots() {
        return 24;
    }

    public static void postBootstrapUi(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Always waits BOOTSTRAP_DEFER_MS, whatever the profile or prewarm state.
        MAIN.postDelayed(runnable, BOOTSTRAP_DEFER_MS);
    }

    public static void postOnMain(Runnable runnable, long delayMs) {
        if (runnable == null) {
            return;
        }
        // A zero or negative delay posts with no delay, so the runnable still runs on a later turn
        // of the main loop rather than inline.
        if (delayMs <= 0L) {
            MAIN.post(runnable);
        } else {
            MAIN.postDelayed(runnable, delayMs);
        }
    }

    public static Handler mainHandler() {
        return MAIN;
    }
}
