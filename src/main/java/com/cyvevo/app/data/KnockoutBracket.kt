/*
 * Bundles league name and slug with phases; isEmpty is true without phases.
 */
package com.cyvevo.app.data

// Estrutura de mata-mata.

data class KnockoutBracket(
        val ligaNome: String,
        val ligaSlug: String,
        val fases: List<KnockoutPhase>
) {
    val isEmpty get() = fases.isEmpty()
}
