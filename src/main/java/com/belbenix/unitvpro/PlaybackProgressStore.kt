/*
 * Persists per-item playback positions, optional durations and each series' last watched episode
 * in one private SharedPreferences file. The key builders produce item keys. saveMs and clear
 * write or remove a position under the key and a duration under the key plus "_dur". getMs and
 * getDurationMs read those values back and return 0 when nothing is stored.
 */
package com.belbenix.unitvpro

import android.content.Context

object PlaybackProgressStore {
    private const val PREFS = "playback_progress_v1"
    private const val MIN_PROGRESS_TO_SAVE_MS = 5000L
    private const val END_MARGIN_MS = 45000L
    const val MIN_RESUME_MS = 10_000L

    fun vodKey(streamId: Int): String = "vod_$streamId"

    fun seriesEpisodeKey(seriesId: Int, episodeId: String): String =
        "series_${seriesId}_${episodeId.trim()}"

    fun getMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L)

    fun getDurationMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("${key}_dur", 0L)

    fun saveMs(context: Context, key: String, positionMs: Long, durationMs: Long = Long.MIN_VALUE + 1) {
        // Positions under 5 s are ignored and leave any earlier saved value untouched.
        if (positionMs < MIN_PROGRESS_TO_SAVE_MS) return
        // Near the end the entry is dropped instead: with a 3,600,000 ms duration, any position at
        // or past 3,555,000 clears it.
        if (durationMs > 0 && durationMs != Long.MIN_VALUE + 1 && positionMs >= durationMs - END_MARGIN_MS) {
            clear(context, key)
            return
        }
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        edit.putLong(key, positionMs)
        // Without a positive duration only the position is written, so an earlier stored duration
        // stays.
        if (durationMs > 0 && durationMs != Long.MIN_VALUE + 1) {
            edit.putLong("${key}_dur", durationMs)
        }
        edit.commit()
    }

    fun clear(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(key)
            .remove("${key}_dur")
            .apply()
    }

    fun formatResumeLabel(ms: Long): String {
        // Minutes are not split into hours, so 3,725,000 ms gives "62:05".
        val sec = ms / 1000
        val m = sec / 60
        val s = sec % 60
        return "%d:%02d".format(m, s)
    }

    fun seriesLastEpisodeKey(seriesId: Int) = "series_last_ep_$seriesId"

    fun getSeriesLastEpisode(context: Context, seriesId: Int): String {
        if (seriesId <= 0) return ""
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(seriesLastEpisodeKey(seriesId), "") ?: ""
    }

    fun saveSeriesLastEpisode(context: Context, seriesId: Int, episodeId: String) {
        if (seriesId <= 0 || episodeId.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(seriesLastEpisodeKey(seriesId), episodeId.trim())
            .commit()
    }
}
