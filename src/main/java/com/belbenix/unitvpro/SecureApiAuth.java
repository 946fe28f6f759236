/*
 * Hands an HTTP connection to LegacySslHelper.apply and adds nothing of its own.
 */
package com.belbenix.unitvpro;

import java.net.HttpURLConnection;

public final class SecureApiAuth {

    private SecureApiAuth() {}

    public static void apply(HttpURLConnection connection) {
        LegacySslHelper.apply(connection);
    }
}
