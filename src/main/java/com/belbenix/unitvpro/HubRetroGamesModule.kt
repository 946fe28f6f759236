/*
 * Gson model of the retro_games hub section, where absent keys leave their fields null.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys base_url, covers_base and roms_base fill the camel-case fields.
 */
data class HubRetroGamesModule(
    val active: Boolean? = null,
    val enabled: Boolean? = null,
    val api: String? = null,
    @SerializedName("base_url")
    val baseUrl: String? = null,
    @SerializedName("covers_base")
    val coversBase: String? = null,
    @SerializedName("roms_base")
    val romsBase: String? = null,
    val url: String? = null,
    val name: String? = null
)
