/*
 * Gson model of the sports section: two flags, a main url, endpoints and feeds.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * The url field also reads from the "link" or "endpoint" keys.
 */
data class HubSportsModule(
    val active: Boolean? = null,
    val enabled: Boolean? = null,

    @SerializedName(value = "url", alternate = ["link", "endpoint"])
    val url: String? = null,

    val endpoints: HubSportsEndpoints? = null,

    val feeds: HubSportsFeeds? = null
)
