/*
 * Stores playback progress for each item in shared preferences under three entries derived from
 * the item key, with the suffixes _pos, _dur and _time. save either keeps or erases these entries,
 * the readers return 0 when nothing is stored, and savedKeys lists items by their _pos entries.
 */
package com.belbenix.unitvpro

import android.content.Context

object PlaybackResumeManager {
    private const val PREFS = "PLAYBACK_RESUME_PREFS"

    fun save(context: Context, key: String, positionMs: Long, durationMs: Long) {
        if (key.isBlank()) return
        val clearGate = 15_000L
        val endGate = 90_000L
        // With a duration of 3,600,000 ms, positions up to 15,000 ms or above 3,510,000 ms clear
        // the entry; a duration of 0 or less turns off the end check.
        val shouldClear = positionMs <= clearGate || (durationMs > 0L && positionMs > durationMs - endGate)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (shouldClear) {
                remove("${key}_pos")
                remove("${key}_dur")
                remove("${key}_time")
            } else {
                putLong("${key}_pos", positionMs)
                putLong("${key}_dur", durationMs)
                putLong("${key}_time", System.currentTimeMillis())
            }
        }.apply()
    }

    fun position(context: Context, key: String): Long {
        if (key.isBlank()) return 0L
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("${key}_pos", 0L)
    }
    fun duration(context: Context, key: String): Long {
        if (key.isBlank()) return 0L
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("${key}_dur", 0L)
    }

    /**
     * Item keys come only from _pos entries; the _dur and _time entries are ignored here.
     */
    fun savedKeys(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.keys
            .filter { it.endsWith("_pos") }
            .map { it.removeSuffix("_pos") }
            .toSet()

    /**
     * Uses the same 15,000 ms threshold as save, so any position that save kept reports true.
     */
    fun hasProgress(context: Context, key: String): Boolean = position(context, key) > 15_000L
    fun clear(context: Context, key: String) {
        if (key.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("${key}_pos").remove("${key}_dur").remove("${key}_time").apply()
    }

    fun format(ms: Long): String {
        // Negative input clamps to zero; 3,725,000 ms gives "01:02:05", and 65,000 ms gives
        // "01:05".
        val total = (ms / 1000L).coerceAtLeast(0L)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }
}
