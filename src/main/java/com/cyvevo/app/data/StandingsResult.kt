package com.cyvevo.app.data

/** Résultat du classement d'une compétition. */
sealed class StandingsResult {
    /**
     * Ranked rows, kept with their competition format and slug.
     */
    data class Table(
        val rows: List<StandingRow>,
        val format: CompetitionFormat,
        val slug: String
    ) : StandingsResult()

    /** Compétition à élimination directe : pas de classement. */
    data class Knockout(val leagueName: String) : StandingsResult()

    /**
     * Carries no data, unlike Knockout, which keeps the league name.
     */
    data object Empty : StandingsResult()
}
