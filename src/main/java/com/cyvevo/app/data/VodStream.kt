/*
 * Every field has a default, so absent JSON keys decode as empty strings or a zero id.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * backdrop_path stays a raw JsonElement, so any JSON shape decodes; when the key is absent it
 * becomes an empty array.
 */
@Serializable
data class VodStream(
    val name: String = "",
    val stream_id: Int = 0,
    val stream_icon: String = "",
    val backdrop_path: JsonElement = JsonArray(emptyList()),
    val container_extension: String = "",
    val category_id: String = "",
    val added: String = ""
)
