package com.belbenix.unitvpro;

import android.app.Activity;

/**
 * Checks the app's signing certificate against the expected one. This project does not hold the
 * expected certificate digest, so no signature can match: the check refuses.
 */
public final class AppSignatureGuard {

    private AppSignatureGuard() {}

    public static boolean enforce(Activity activity) {
        return false;
    }
}
