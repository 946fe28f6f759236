package com.belbenix.unitvpro;

import android.content.ComponentCallbacks2;
import android.content.Context;

/**
 * Antes de uma reprodução externa (VOD, tela cheia): libera a memória de imagens do Glide em
 * aparelhos com pouca RAM.
 */
public final class VodPlaybackLowRamHelper {

    private VodPlaybackLowRamHelper() {
    }

    public static void prepareMemory(Context context) {
        if (context == null || !LowRamDeviceHelper.isMemoryConstrained(context)) {
            return;
        }
        GlideMemoryHelper.onTrimMemory(context, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    }
}
