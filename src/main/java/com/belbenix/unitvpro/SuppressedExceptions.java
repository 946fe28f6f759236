/*
 * Attaches one throwable to another as suppressed through reflection, and silently does nothing if
 * the lookup or call fails.
 */
package com.belbenix.unitvpro;

public final class SuppressedExceptions {

    public static void addSuppressed(Throwable primary, Throwable suppressed) {
        try {
            java.lang.reflect.Method m = Throwable.class.getDeclaredMethod(
                "addSuppressed",
                Throwable.class
            );
            m.invoke(primary, suppressed);
        } catch (Exception ignored) {
        }
    }
}
