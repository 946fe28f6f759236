/*
 * Holds four precomputed card rows, tagged with a progress version and a build time.
 */
package com.cyvevo.app.data

/**
 * Conjunto pré-calculado das 4 fileiras.
 */
data class HubRows(
    val continueMovies: List<HubCard>,
    val continueSeries: List<HubCard>,
    val releasesMovies: List<HubCard>,
    val releasesSeries: List<HubCard>,
    val progressVersion: Int,
    val builtAtMs: Long,
) {
    /**
     * True only when all four lists are empty; the version and timestamp are not checked.
     */
    fun isEmpty(): Boolean =
        continueMovies.isEmpty() && continueSeries.isEmpty() &&
            releasesMovies.isEmpty() && releasesSeries.isEmpty()
}
