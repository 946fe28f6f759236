package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** One episode of get_series_info. */
data class Episode(
    @SerializedName("id") val id: String?,
    @SerializedName("episode_num") val episodeNum: Int?,
    @SerializedName("season") val season: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val containerExtension: String?
)
