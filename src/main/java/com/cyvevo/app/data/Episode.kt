/*
 * Serializable episode record whose defaults, including an empty nested EpisodeInfo, let decoding
 * succeed when keys are absent.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val container_extension: String = "",
    val episode_num: Int = 0,
    val id: String = "",
    val info: EpisodeInfo = EpisodeInfo(),
    val season: Int = 0,
    val title: String = ""
)
