/*
 * Holds an episode's duration, image, plot and rating as text; every field has a default, so
 * serialized input may omit any of them.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeInfo(
    val duration: String = "",
    val movie_image: String = "",
    val plot: String = "",
    val rating: String = ""
)
