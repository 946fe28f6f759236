/*
 * Holds a decoded response that pairs VodInfo with MovieData.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to default-constructed VodInfo and MovieData.
 */
@Serializable
data class VodInfoResponse(
    val info: VodInfo = VodInfo(),
    val movie_data: MovieData = MovieData()
)
