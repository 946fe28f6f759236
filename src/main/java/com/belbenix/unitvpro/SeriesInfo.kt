package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** The "info" object of get_series_info. */
data class SeriesInfo(
    @SerializedName("tmdb", alternate = ["tmdb_id"]) val tmdbId: Int?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?,
    @SerializedName("releaseDate", alternate = ["release_date"]) val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("plot") val plot: String?
)
