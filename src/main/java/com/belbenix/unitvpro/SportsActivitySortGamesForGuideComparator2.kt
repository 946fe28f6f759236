/*
 * Wraps a game comparator so that games it calls equal are then ordered by comparing horario as
 * text.
 */
package com.belbenix.unitvpro

import java.util.Comparator

import kotlin.comparisons.compareValues

// Comparator para ordenar jogos por horario como secundário
internal class SportsActivitySortGamesForGuideComparator2(
    private val comparator: Comparator<com.belbenix.unitvpro.SportsGame>
) : Comparator<com.belbenix.unitvpro.SportsGame> {

    override fun compare(a: com.belbenix.unitvpro.SportsGame, b: com.belbenix.unitvpro.SportsGame): Int {
        val cmp = comparator.compare(a, b)
        // This is text order, not time order: null becomes empty and sorts first, and "9:00" sorts
        // after "10:00" because '9' > '1'.
        return if (cmp != 0) cmp else compareValues(a.horario ?: "", b.horario ?: "")
    }
}
