package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** get_series_info: the series' details and its episodes keyed by season number. */
data class SeriesInfoResponse(
    @SerializedName("info") val info: SeriesInfo?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)
