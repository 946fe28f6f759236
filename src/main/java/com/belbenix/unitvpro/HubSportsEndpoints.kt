/*
 * Gson model mapping four named sports entries to strings, each accepting several JSON key
 * spellings.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * A JSON key "today" or "futebol_hoje" fills hoje; if several alternates for one field appear,
 * Gson keeps the last one it reads.
 */
data class HubSportsEndpoints(
    @SerializedName(value = "hoje", alternate = ["today", "jogos_hoje", "futebol_hoje"])
    val hoje: String? = null,

    @SerializedName(value = "amanha", alternate = ["amanhã", "tomorrow", "jogos_amanha", "jogos_amanhã", "futebol_amanha"])
    val amanha: String? = null,

    @SerializedName(value = "nba", alternate = ["basquete"])
    val nba: String? = null,

    @SerializedName(value = "ufc", alternate = ["lutas"])
    val ufc: String? = null
)
