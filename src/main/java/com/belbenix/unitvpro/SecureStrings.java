package com.belbenix.unitvpro;

/**
 * Hides the app's own strings. The key that turns them back into text is not part of this
 * project, so nothing is kept to decode and decode gives back no text.
 */
public final class SecureStrings {

    private SecureStrings() {}

    public static byte[] enc(String plain) {
        return new byte[0];
    }

    public static String decode(byte[] hidden) {
        return "";
    }
}
