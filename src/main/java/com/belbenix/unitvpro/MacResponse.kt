package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** The panel's check_mac answer: the device's state and the credentials bound to its MAC. */
data class MacResponse(
    @SerializedName("active") val active: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("dns") val dns: String?,
    @SerializedName("lists") val lists: List<MacCredentialItem>?
)
