package com.cyvevo.app.data

/** Composition d'un club. */
data class TeamLineup(
    val formation: String,              // "4-3-3"
    val starters: List<MatchPlayer>,
    val bench: List<MatchPlayer>
)
