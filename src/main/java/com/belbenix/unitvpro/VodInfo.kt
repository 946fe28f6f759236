package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** The "info" object of get_vod_info. */
data class VodInfo(
    @SerializedName("tmdb_id") val tmdbId: Int?,
    @SerializedName("movie_image") val movieImage: String?,
    @SerializedName("backdrop_path") val backdropPaths: List<String>?,
    @SerializedName("duration") val duration: String?,
    @SerializedName("releasedate") val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("plot") val plot: String?
)
