/*
 * Keeps three process-wide flags, read and written only while holding the class lock, so that a
 * MAC check, a login attempt and the launch of the main screen are not started twice. Callers
 * claim a step with a try method, which returns false when an earlier step blocks it, and clear
 * all three flags with resetOnLoginFailure.
 */
package com.belbenix.unitvpro;

/**
 * Evita abrir MainActivity em duplicidade.
 */
public final class LoginFlowGuard {

    private static boolean mainActivityLaunched;
    private static boolean loginInProgress;
    private static boolean macCheckInFlight;

    private LoginFlowGuard() {}

    public static boolean isBusy() {
        synchronized (LoginFlowGuard.class) {
            return loginInProgress || mainActivityLaunched || macCheckInFlight;
        }
    }

    public static boolean tryBeginMacCheck() {
        synchronized (LoginFlowGuard.class) {
            if (loginInProgress || mainActivityLaunched || macCheckInFlight) {
                return false;
            }
            macCheckInFlight = true;
            return true;
        }
    }

    public static void endMacCheck() {
        synchronized (LoginFlowGuard.class) {
            macCheckInFlight = false;
        }
    }

    public static boolean tryBeginLogin() {
        synchronized (LoginFlowGuard.class) {
            // A MAC check in flight does not block a login here, unlike in tryBeginMacCheck; only
            // an active login or an already launched main screen does.
            if (loginInProgress || mainActivityLaunched) {
                return false;
            }
            loginInProgress = true;
            return true;
        }
    }

    public static boolean tryLaunchMain() {
        synchronized (LoginFlowGuard.class) {
            if (mainActivityLaunched) {
                return false;
            }
            mainActivityLaunched = true;
            // Launching also marks a login as in progress, so later tryBeginLogin and
            // tryBeginMacCheck calls fail until resetOnLoginFailure runs.
            loginInProgress = true;
            return true;
        }
    }

    public static void resetOnLoginFailure() {
        synchronized (LoginFlowGuard.class) {
            loginInProgress = false;
            macCheckInFlight = false;
            mainActivityLaunched = false;
        }
    }
}
