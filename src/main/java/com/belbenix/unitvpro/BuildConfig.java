package com.belbenix.unitvpro;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.belbenix.unitvpro";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "7.3 Ultimate Channel Names";
    public static final int VERSION_CODE = 73;
}
