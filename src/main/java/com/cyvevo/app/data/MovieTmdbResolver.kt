package com.cyvevo.app.data

import kotlin.coroutines.cancellation.CancellationException
import tmdb.TmdbSearch

/** Resolves a stream_id to a TMDB id from the stream title; results are cached,
 *  failed lookups are stored as 0. */
object MovieTmdbResolver {

    private val cache = mutableMapOf<Int, Int>()

    suspend fun resolve(streamId: Int, title: String, knownId: Int): Int {
        // A positive knownId is returned outright; the cache is neither read nor filled.
        if (knownId > 0) return knownId
        // Cached zeros are returned too, so failed titles are not searched again until clear().
        cache[streamId]?.let { return it }

        val (t, y) = splitTitleYear(title)
        val id = try {
            TmdbSearch.instance.search(t, y)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        } ?: 0
        cache[streamId] = id
        return id
    }

    /** Splits a title into a cleaned name (year and quality tags removed) and the year, if any. */
    private fun splitTitleYear(s: String): Pair<String, String?> {
        val m = Regex("\\((19|20)\\d{2}\\)").find(s)
        val year = m?.value?.trim { it == '(' || it == ')' }
        // "Movie (2010) 4K Dublado" becomes "Movie" with year "2010"; if nothing remains, the
        // trimmed original is used.
        val clean = s.replace(Regex("\\((19|20)\\d{2}\\)"), "")
            .replace(Regex("(?i)\\b(4k|uhd|fhd|hd|sd|dublado|legendado|leg|dual|h265|hevc)\\b"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { s.trim() }
        return clean to year
    }

    fun clear() { cache.clear() }
}
