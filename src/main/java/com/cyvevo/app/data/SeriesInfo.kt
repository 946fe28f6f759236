/*
 * Series metadata decoded from JSON; any absent key falls back to an empty default.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * backdrop_path stays a raw JsonElement so any JSON value decodes; its default is an empty array.
 */
@Serializable
data class SeriesInfo(
    val backdrop_path: JsonElement = JsonArray(emptyList()),
    val cast: String = "",
    val cover: String = "",
    val director: String = "",
    val genre: String = "",
    val name: String = "",
    val plot: String = "",
    val rating: String = "",
    val release_date: String = ""
)
