/*
 * Holds one series entry decoded from JSON. Every field has a default, and backdrop_path keeps
 * whatever raw JSON shape arrives, defaulting to an empty array.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

@Serializable
data class SeriesStream(
    val name: String = "",
    val series_id: Int = 0,
    val cover: String = "",
    val backdrop_path: JsonElement = JsonArray(emptyList()),
    val category_id: String = "",
    val last_modified: String = ""
)
