package com.belbenix.unitvpro;

/**
 * Ponte JNI opcional para {@code libunitv_guard.so}.
 * Se a lib não carregar, o app segue sem detecção nativa.
 */
public final class UnitvGuard {

    private static final boolean LOADED;

    static {
        // Loaded once at class init. Any failure leaves LOADED false, and isHostile then returns
        // false.
        boolean ok;
        try {
            System.loadLibrary("unitv_guard");
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        LOADED = ok;
    }

    private UnitvGuard() {}

    public static boolean isLoaded() {
        return LOADED;
    }

    public static boolean isHostile() {
        if (!LOADED) return false;
        try {
            return nativeIsHostile();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Throws when the library is not loaded; isHostile guards against that, so callers go through
     * it.
     */
    public static native boolean nativeIsHostile();
}
