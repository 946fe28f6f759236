/*
 * Room table of series episodes keyed by seriesId and episodeId; duration, plot, movieImage and
 * rating default to empty strings.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity

@Entity(
    tableName = "vod_episodes",
    primaryKeys = ["seriesId", "episodeId"],
)
data class VodEpisodeEntity(
    val seriesId: Int,
    val episodeId: String,
    val seasonNum: Int,
    val episodeNum: Int,
    val title: String,
    val containerExtension: String,
    val duration: String = "",
    val plot: String = "",
    val movieImage: String = "",
    val rating: String = "",
)
