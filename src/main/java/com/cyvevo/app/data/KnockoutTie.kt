/*
 * Pairs two sides, each with name, id and image, with agg1/agg2 totals, nullable pen1/pen2,
 * idaVolta, vencedor, decidido, status and the individual legs.
 */
package com.cyvevo.app.data

data class KnockoutTie(
        val time1: String,
        val time1Id: Int,
        val img1: String,
        val time2: String,
        val time2Id: Int,
        val img2: String,
        val agg1: Int,
        val agg2: Int,
        val pen1: Int?,
        val pen2: Int?,
        val idaVolta: Boolean,
        val vencedor: Int,
        val decidido: Boolean,
        val status: String,
        val legs: List<KnockoutLeg>
)
