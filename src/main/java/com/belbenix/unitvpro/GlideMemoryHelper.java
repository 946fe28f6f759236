package com.belbenix.unitvpro;

import android.content.Context;
import android.util.Log;

/**
 * Reduz RAM do Glide quando o Android pede pressão de memória.
 */
public final class GlideMemoryHelper {

    private static final String TAG = "UniTVGlide";

    private GlideMemoryHelper() { }

    /**
     * @param level valor de {@code onTrimMemory(int)}
     */
    public static void onTrimMemory(Context context, int level) {
        // Zero or negative levels are ignored. Any positive level goes straight to
        // Glide.trimMemory, which decides how much to release.
        if (context == null || level <= 0) {
            return;
        }
        try {
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object glide = glideClass.getMethod("get", Context.class).invoke(null, context);
            glide.getClass().getMethod("trimMemory", int.class).invoke(glide, level);
        } catch (Throwable t) {
            Log.w(TAG, "trimMemory: " + t.getMessage());
        }
    }
}
