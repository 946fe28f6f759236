/*
 * Maps a series id to the result of searching its query, and remembers each answer in memory until
 * clear() empties the map.
 */
package com.cyvevo.app.data

import a3.TmdbSearch
import kotlin.coroutines.cancellation.CancellationException

object SeriesTmdbResolver {
    private val cache = LinkedHashMap<Int, Int>()

    // Failed lookups are cached as 0 as well.
    suspend fun resolve(seriesId: Int, query: String): Int {
        // A cached 0 is returned here too, so an id whose search failed is not searched again
        // before clear().
        cache[seriesId]?.let { cached -> return cached }

        val resolved = runCatching { TmdbSearch.search(query) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: 0
        cache[seriesId] = resolved
        return resolved
    }

    fun clear() {
        cache.clear()
    }
}
