package com.belbenix.unitvpro;

import android.content.Context;

/**
 * Adia gravação pesada de cache em aparelhos com pouca RAM enquanto há reprodução ao vivo.
 */
public final class DataRepositoryCacheGuard {

    private DataRepositoryCacheGuard() {
    }

    /** True quando a gravação pesada de cache deve ser adiada agora. */
    public static boolean shouldDeferCacheSave(Context context) {
        if (context == null) {
            return false;
        }
        if (!LowRamDeviceHelper.isLowRam(context)) {
            return false;
        }
        return LivePlaybackLowRamHelper.isLivePlayingOnLowRam();
    }

    public static boolean shouldSkipHeavyDiskCache(Context context) {
        return LowRamDeviceHelper.isLowRam(context);
    }

    /**
     * Both arguments are ignored.
     */
    public static void logCacheError(Throwable t, String message) {
        // Intencionalmente sem efeito.
    }
}
