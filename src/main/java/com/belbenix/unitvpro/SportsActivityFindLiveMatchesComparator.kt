package com.belbenix.unitvpro

import java.util.Comparator

import kotlin.comparisons.compareValues

// Comparator reutilizável para ordenar sempre por nome depois do critério primário
internal class SportsActivityFindLiveMatchesComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val cmp = comparator.compare(a, b)
        // Ties fall back to name, so T must be a LiveStream at runtime. Otherwise a tie throws
        // ClassCastException.
        return if (cmp != 0) cmp else compareValues((a as com.belbenix.unitvpro.LiveStream).name, (b as com.belbenix.unitvpro.LiveStream).name)
    }
}
