/*
 * Holds four nullable URL strings that Gson maps from the annotated JSON keys.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON leave their fields null.
 */
data class SportsUrls(
    @SerializedName("jogos_hoje") val jogosHoje: String?,
    @SerializedName("jogos_amanha") val jogosAmanha: String?,
    @SerializedName("nba") val nba: String?,
    @SerializedName("ufc") val ufc: String?
)
