/*
 * Gson model of one hub entry in which every field is optional and the address may arrive under
 * url, link, endpoint or api.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class HubUrlModule(
    val active: Boolean? = null,
    val enabled: Boolean? = null,
    @SerializedName(value = "url", alternate = ["link", "endpoint", "api"])
    val url: String? = null,
    val title: String? = null,
    val name: String? = null
)
