/*
 * Holds one movie entry decoded from serialized data; absent keys fall back to empty strings and
 * zero.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MovieData(
    val container_extension: String = "",
    val name: String = "",
    val stream_id: Int = 0,
)
