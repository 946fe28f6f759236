/*
 * Holds one series entry parsed by Gson from JSON, mapping snake_case keys to fields; added is
 * also filled from a last_modified key when present.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class SeriesStream(
    @SerializedName("name") val name: String,
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("cover") val cover: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null, 
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("tmdb") val tmdbId: Int? = null,
    @SerializedName("added", alternate = ["last_modified"]) val added: String? = null
)
