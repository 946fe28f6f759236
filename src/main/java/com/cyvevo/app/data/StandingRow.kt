package com.cyvevo.app.data

/** Ligne de classement : un club et ses statistiques. */
data class StandingRow(
    val pos: Int,
    val team: String,
    val imgTeam: String,     // image du club
    val played: Int,
    val won: Int,
    val drawn: Int,
    val lost: Int,
    val goalsFor: Int,
    val goalsAgainst: Int,
    val goalDiff: Int,
    val points: Int,
    val form: String,        // forme récente
    val group: String?       // groupe éventuel
)
