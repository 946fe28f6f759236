/*
 * Wraps a game comparator so that games it calls equal are then ordered by comparing dataJogo as
 * text.
 */
package com.belbenix.unitvpro

import java.util.Comparator

import kotlin.comparisons.compareValues

// Comparator para ordenar jogos por data_jogo como secundário
internal class SportsActivitySortGamesForGuideComparator1(
    private val comparator: Comparator<SportsGame>
) : Comparator<SportsGame> {

    override fun compare(a: SportsGame, b: SportsGame): Int {
        val cmp = comparator.compare(a, b)
        // A null date counts as empty text, so it sorts before any non-empty date.
        return if (cmp != 0) cmp else compareValues(a.dataJogo ?: "", b.dataJogo ?: "")
    }
}
