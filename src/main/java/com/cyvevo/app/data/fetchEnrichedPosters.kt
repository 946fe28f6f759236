/*
 * Enriches the four browse sections concurrently, with one async child each in the receiver scope,
 * then rebuilds BrowsePosters from their results once all have completed.
 */
package com.cyvevo.app.data

import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Capas de **todas** as seções em paralelo.
 */
suspend fun CoroutineScope.fetchEnrichedPosters(
    raw: BrowsePosters,
    repository: VodRepository,
    api: XtreamApi,
    xuiEscondido: Boolean,
): BrowsePosters {
    // All four jobs start before any await, so the sections load in parallel rather than one after
    // another.
    val kids = async { VodPrefetchCache.enrichAll(raw.kids, repository, api, xuiEscondido) }
    val anime = async { VodPrefetchCache.enrichAll(raw.anime, repository, api, xuiEscondido) }
    val movies = async { VodPrefetchCache.enrichAll(raw.exploreMovies, repository, api, xuiEscondido) }
    val series = async { VodPrefetchCache.enrichAll(raw.exploreSeries, repository, api, xuiEscondido) }
    return BrowsePosters(
        kids = kids.await(),
        exploreMovies = movies.await(),
        exploreSeries = series.await(),
        anime = anime.await(),
    )
}
