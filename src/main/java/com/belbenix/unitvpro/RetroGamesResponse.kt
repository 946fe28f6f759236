/*
 * Games endpoint body: success flag, count and game list, each nullable.
 */
package com.belbenix.unitvpro

data class RetroGamesResponse(
    val success: Boolean? = null,
    val count: Int? = null,
    val games: List<RetroGame>? = null
)
