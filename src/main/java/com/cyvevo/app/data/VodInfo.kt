/*
 * Serializable details for a video item; every text field defaults to empty and tmdb_id defaults
 * to zero when absent.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * backdrop_path stays a raw JsonElement so it can take any JSON shape, and defaults to an empty
 * array.
 */
@Serializable
data class VodInfo(
    val backdrop_path: JsonElement = JsonArray(emptyList()),
    val cast: String = "",
    val director: String = "",
    val duration: String = "",
    val genre: String = "",
    val movie_image: String = "",
    val plot: String = "",
    val rating: String = "",
    val release_date: String = "",
    val tmdb_id: Int = 0
)
