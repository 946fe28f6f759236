package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Armazena o PIN do bloqueio adulto.
 *
 * Persiste em {@code SharedPreferences} sob {@code "APP_PREFS" / "ADULT_PASS"}.
 */
public final class AdultPinStore {
    public static final AdultPinStore INSTANCE = new AdultPinStore();

    private static final String PREF_NAME = "APP_PREFS";
    private static final String KEY_PIN   = "ADULT_PASS";

    /** PIN padrão para usuários que nunca definiram um próprio. */
    private static final String DEFAULT_PIN = "0000";

    private AdultPinStore() {}

    /** Nunca retorna null — sem PIN definido, retorna {@link #DEFAULT_PIN}. */
    public final String currentPin(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String pin = p.getString(KEY_PIN, DEFAULT_PIN);
        return pin == null ? DEFAULT_PIN : pin;
    }

    /**
     * The PIN is stored as given, with no format check. Storing null removes the key, so
     * currentPin falls back to the default.
     */
    public final void setPin(Context context, String pin) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PIN, pin).apply();
    }
}
