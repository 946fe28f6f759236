/*
 * One phase: integer ordem, fase and roundName labels, and its confrontos list.
 */
package com.cyvevo.app.data

data class KnockoutPhase(
        val ordem: Int,
        val fase: String,
        val roundName: String,
        val confrontos: List<KnockoutTie>
)
