/*
 * Top-level feed reply: an ok flag, a modalidade label and the list of games, all nullable.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class SportsFeedResponse(
    val ok: Boolean? = null,
    val modalidade: String? = null,
    @SerializedName(
        value = "jogos",
        alternate = ["games", "events", "matches", "data"]
    ) val jogos: List<SportsGame>? = null
)
