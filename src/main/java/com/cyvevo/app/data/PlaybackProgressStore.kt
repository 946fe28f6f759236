/*
 * Keeps resume positions for movies and series episodes in one private preferences file, storing
 * each item as three longs: the position under the key itself, plus the key with "_dur" and "_ts"
 * appended. saveMs and clear change the local file first and then launch a remote sync, while
 * restoreFromServer writes server data only locally. Every progress write, clear or restore
 * increments version first. allEntries reads the same file back, keeps only resumable, unfinished
 * items and sorts them newest first.
 */
package com.cyvevo.app.data

import sync.AppScopes
import sync.clearRemoteProgress
import sync.saveRemoteProgress
import android.content.Context
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.launch

object PlaybackProgressStore {

    private const val PREFS = "playback_progress_v1"
    /** Mínimo para considerar progresso recuperável. */
    const val RESUME_MIN_MS = 10_000L
    /** Margem antes do fim a partir da qual o item conta como assistido. */
    private const val FINISHED_TAIL_MS = 20_000L
    /** Versão incrementada a cada mudança de progresso. */
    val version = AtomicInteger(0)

    fun saveMs(context: Context, key: String, positionMs: Long, durationMs: Long) {
        version.incrementAndGet()
        // The timestamp comes from the device clock, unlike restoreFromServer, which stores the
        // server's time.
        val now = System.currentTimeMillis()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, positionMs)
            .putLong("${key}_dur", durationMs)
            .putLong("${key}_ts", now)
            .apply()
        // The coroutine keeps only the application context, so it does not hold on to the caller's
        // context while it runs.
        val appCtx = context.applicationContext
        AppScopes.scope.launch {
            saveRemoteProgress(appCtx, key, positionMs, durationMs)
        }
    }

    fun clear(context: Context, key: String) {
        version.incrementAndGet()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .remove("${key}_dur")
            .apply()
        val appCtx = context.applicationContext
        AppScopes.scope.launch {
            clearRemoteProgress(appCtx, key)
        }
    }

    /**
     * A missing key gives 0, which is below RESUME_MIN_MS.
     */
    fun getMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L)

    fun getDurationMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("${key}_dur", 0L)

    fun hasLocal(context: Context, key: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(key)

    /**
     * Grava localmente o progresso vindo do servidor, com o timestamp do servidor.
     */
    fun restoreFromServer(context: Context, key: String, posMs: Long, durMs: Long, serverTs: Long) {
        version.incrementAndGet()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, posMs)
            .putLong("${key}_dur", durMs)
            .putLong("${key}_ts", serverTs)
            .apply()
    }

    /**
     * Milliseconds are cut down to whole seconds, so 3_725_000 gives "Parou em 1:02:05" and 65_000
     * gives "Parou em 1:05".
     */
    fun formatPosition(posMs: Long): String {
        val totalSecs = posMs / 1000
        val h = totalSecs / 3600
        val m = (totalSecs % 3600) / 60
        val s = totalSecs % 60
        return if (h > 0) String.format(Locale.US, "Parou em %d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "Parou em %d:%02d", m, s)
    }

    data class ProgressEntry(
        val key: String,
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long
    )

    fun allEntries(context: Context): List<ProgressEntry> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Só chaves de progresso de vod/série, sem as auxiliares (_dur, _ts, último episódio).
        val allKeys = prefs.all.keys
            .filter { k ->
                !k.endsWith("_dur") && !k.endsWith("_ts") &&
                !k.startsWith("series_last_ep_") &&
                (k.startsWith("vod_") || k.startsWith("series_"))
            }
        /**
         * runCatching makes a key whose value is not a long read as 0, so the entry is skipped
         * instead of throwing.
         */
        return allKeys.mapNotNull { k ->
            val pos = runCatching { prefs.getLong(k, 0L) }.getOrDefault(0L)
            if (pos < RESUME_MIN_MS) return@mapNotNull null
            val dur = runCatching { prefs.getLong("${k}_dur", 0L) }.getOrDefault(0L)
            // An item counts as finished when the time left is at most 20 s or 5% of its duration,
            // whichever is larger. For 3_600_000 ms that is 180_000 ms, so positions from
            // 3_420_000 ms are dropped. With an unknown duration of 0, only the 10 s minimum
            // applies.
            if (dur > 0L && (dur - pos) <= max(FINISHED_TAIL_MS, (dur * 0.05).toLong())) return@mapNotNull null
            val ts = runCatching { prefs.getLong("${k}_ts", 0L) }.getOrDefault(0L)
            ProgressEntry(k, pos, dur, ts)
        }.sortedByDescending { it.updatedAt }
    }

    /** Remove todo o progresso local. */
    fun clearAll(context: Context) {
        // This clears the whole file, including the last-episode strings, and makes no remote
        // call.
        version.incrementAndGet()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun vodKey(streamId: Int) = "vod_${streamId}"

    fun seriesEpisodeKey(seriesId: Int, episodeId: String) = "series_${seriesId}_${episodeId}"

    /**
     * These keys also start with "series_", which is why allEntries filters out this prefix by
     * name.
     */
    fun seriesLastEpisodeKey(seriesId: Int) = "series_last_ep_$seriesId"

    /**
     * Does not increment version.
     */
    fun saveSeriesLastEpisode(context: Context, seriesId: Int, episodeId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(seriesLastEpisodeKey(seriesId), episodeId)
            .apply()
    }

    /**
     * Returns "" when no episode is saved.
     */
    fun getSeriesLastEpisode(context: Context, seriesId: Int): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(seriesLastEpisodeKey(seriesId), "") ?: ""
}
