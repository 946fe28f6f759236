package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** get_vod_info: the movie's details. */
data class VodInfoResponse(
    @SerializedName("info") val info: VodInfo?
)
