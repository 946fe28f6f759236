/*
 * One leg: nullable placar, status and data text, plus integer mandanteId.
 */
package com.cyvevo.app.data

data class KnockoutLeg(
        val placar: String?,
        val status: String,
        val mandanteId: Int,
        val data: String
)
