/*
 * Serializable set of poster lists, split into kids, movies, series and anime sections.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BrowsePosters(
    val kids: List<BrowsePoster>,
    val exploreMovies: List<BrowsePoster>,
    val exploreSeries: List<BrowsePoster>,
    val anime: List<BrowsePoster>
)
