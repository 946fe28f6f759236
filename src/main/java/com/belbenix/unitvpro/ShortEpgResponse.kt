package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** get_short_epg: the next programmes of one channel. */
data class ShortEpgResponse(
    @SerializedName("epg_listings") val epgListings: List<EpgListing>?
)
