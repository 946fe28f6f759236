package com.belbenix.unitvpro;

import android.os.Build;

/**
 * TV adaptation switches by API level.
 */
public final class TvCompatProfile {
    private TvCompatProfile() {
    }

    /**
     * Tiers are ordered so that "<= TIER_MID" means "this tier or older".
     */
    public static final int TIER_LEGACY = 0;
    public static final int TIER_MID = 1;
    public static final int TIER_MODERN = 2;

    /**
     * API 30 and below give TIER_MID, and only API 31+ gives TIER_MODERN. TIER_LEGACY is never
     * returned here.
     */
    public static int getTier() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk <= 25) {
            return TIER_MID;
        }
        if (sdk <= 30) {
            return TIER_MID;
        }
        return TIER_MODERN;
    }

    public static boolean isLegacy() {
        return false;
    }

    public static boolean needsManualFocus() {
        return false;
    }

    /**
     * Whether views need explicit {@code focusableInTouchMode} (API 30 and below).
     */
    public static boolean needsFocusableInTouchMode() {
        return getTier() <= TIER_MID;
    }

    /** API 26+ only. */
    public static boolean supportsFocusedByDefault() {
        return android.os.Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Explicit elevation/translation reset for background overlays (API 25 and below).
     */
    public static boolean preferTranslationZOverElevation() {
        return android.os.Build.VERSION.SDK_INT <= 25;
    }
}
