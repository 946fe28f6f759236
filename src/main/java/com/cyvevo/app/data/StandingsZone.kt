package com.cyvevo.app.data

/** Zone de classement (bandeau de couleur à gauche d'une ligne). */
data class StandingsZone(
    val from: Int,      // premier rang de la zone
    val to: Int,        // dernier rang de la zone
    val label: String,  // étiquette de la zone
    val color: Long     // couleur du bandeau
)
