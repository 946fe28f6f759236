/*
 * Memory-profile queries that cache their answer in static volatile fields. Each check stores and
 * returns false on its first call, so the derived settings always take their normal branch: no
 * skipping of heavy warmup, 10 s side-poster rotation, 16 items and an 80 ms warmup step.
 * scaleTmdbUrl returns the URL unchanged, and none of the shown bodies read their Context
 * argument.
 */
package com.belbenix.unitvpro;

import android.content.Context;

/**
 * Perfil de memoria do aparelho; as checagens atuais sempre retornam false (valor em cache).
 */
public final class LowRamDeviceHelper {

    /**
     * Null means not yet computed; once a value is stored, the getter returns it without
     * recomputing.
     */
    private static volatile Boolean sLowRam;
    private static volatile Boolean sMemoryConstrained;
    private static volatile Boolean sConstrainedUi;

    private LowRamDeviceHelper() {}

    public static boolean isLowRam(Context context) {
        if (sLowRam != null) {
            return sLowRam;
        }
        sLowRam = Boolean.FALSE;
        return false;
    }

    public static boolean isMemoryConstrained(Context context) {
        if (sMemoryConstrained != null) {
            return sMemoryConstrained;
        }
        sMemoryConstrained = Boolean.FALSE;
        return false;
    }

    public static boolean isConstrainedUi(Context context) {
        if (sConstrainedUi != null) {
            return sConstrainedUi;
        }
        sConstrainedUi = Boolean.FALSE;
        return false;
    }

    public static String scaleTmdbUrl(Context context, String url) {
        return url;
    }

    public static boolean shouldSkipHeavyWarmup(Context context) {
        return isLowRam(context);
    }

    public static long sidePosterRotateMs(Context context) {
        // With isLowRam false, this yields 10_000 ms; 18_000 ms would apply only if the cache held
        // true.
        return isLowRam(context) ? 18_000L : 10_000L;
    }

    public static int sidePosterMaxItems(Context context) {
        return isLowRam(context) ? 8 : 16;
    }

    public static long warmupStepDelayMs(Context context) {
        return isLowRam(context) ? 400L : 80L;
    }
}
