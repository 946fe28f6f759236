/*
 * Enriches each browse poster concurrently, with one async child per item in the receiver scope;
 * awaitAll keeps the input order and rethrows the first failure.
 */
package com.cyvevo.app.data

import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Capas de todo o browse em paralelo.
 */
suspend fun CoroutineScope.enrichAllPosters(
    items: List<BrowsePoster>,
    repository: VodRepository,
    api: XtreamApi,
    xuiEscondido: Boolean,
): List<BrowsePoster> = items
    .map { poster ->
        async {
            VodPrefetchCache.enrichPoster(poster, repository, api, xuiEscondido)
        }
    }
    .awaitAll()
