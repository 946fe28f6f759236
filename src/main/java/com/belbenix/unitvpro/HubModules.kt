/*
 * Holds the optional hub sections that Gson reads from JSON.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Sections absent from the JSON stay null, and the key retro_games fills retroGames.
 */
data class HubModules(
    val games: HubUrlModule? = null,
    @SerializedName("retro_games")
    val retroGames: HubRetroGamesModule? = null,
    val karaoke: HubUrlModule? = null,
    val sports: HubSportsModule? = null
)
