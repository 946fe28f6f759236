/*
 * Singleton binding for the native tvspr library. It tries to load the library once, at class
 * initialisation, and records the outcome in loaded.
 */
package com.cyvevo.app.stream;

public final class TvsprNative {

    public static final TvsprNative INSTANCE = new TvsprNative();

    // False when the native library could not be loaded.
    public static final boolean loaded;

    /**
     * Calling this while loaded is false fails with UnsatisfiedLinkError.
     */
    public final native byte[] untransform(byte[] data, byte[] key);

    static {
        boolean libraryLoaded;
        try {
            System.loadLibrary("tvspr");
            libraryLoaded = true;
        } catch (Throwable ignored) {
            libraryLoaded = false;
        }
        loaded = libraryLoaded;
    }
}
