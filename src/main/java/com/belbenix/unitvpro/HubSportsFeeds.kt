/*
 * Gson model holding up to four HubSportsFeed entries, each reachable under several JSON key
 * spellings.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Here "hoje" is only an alternate for futebolHoje, and both "amanha" and "amanhã" fill
 * futebolAmanha.
 */
data class HubSportsFeeds(
    @SerializedName(value = "futebol_hoje", alternate = ["hoje", "today", "jogos_hoje"])
    val futebolHoje: HubSportsFeed? = null,

    @SerializedName(value = "futebol_amanha", alternate = ["amanha", "amanhã", "tomorrow", "jogos_amanha", "jogos_amanhã"])
    val futebolAmanha: HubSportsFeed? = null,

    @SerializedName(value = "nba", alternate = ["basquete"])
    val nba: HubSportsFeed? = null,

    @SerializedName(value = "ufc", alternate = ["lutas"])
    val ufc: HubSportsFeed? = null
)
