/*
 * Keeps the player mode as one string in its own preferences file, and reads compare it only
 * against MODE_NORMAL.
 */
package com.belbenix.unitvpro

import android.content.Context

/**
 * Preferência de modo de reprodução: "normal" ou "adaptive".
 * Padrão: adaptive.
 */
object PlayerModeManager {
    private const val PREFS = "PLAYER_MODE_PREFS"
    private const val KEY_MODE = "player_mode"
    const val MODE_ADAPTIVE = "adaptive"
    const val MODE_NORMAL = "normal"

    /**
     * Only the exact value "normal" means non-adaptive; a missing key or any other stored string
     * counts as adaptive.
     */
    fun isAdaptive(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, MODE_ADAPTIVE) != MODE_NORMAL

    fun modeLabel(context: Context): String = if (isAdaptive(context)) "Adaptativo" else "Normal"

    /**
     * Writes only one of the two constants, so a value set here always reads back correctly
     * through isAdaptive.
     */
    fun setAdaptive(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, if (enabled) MODE_ADAPTIVE else MODE_NORMAL).apply()
    }
}
