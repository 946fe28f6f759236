/*
 * Pairs series info with episode lists keyed by string; both default to empty.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesInfoResponse(
    val info: SeriesInfo = SeriesInfo(),
    val episodes: Map<String, List<Episode>> = emptyMap()
)
