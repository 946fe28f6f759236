/*
 * One labelled statistic pairing home and away values, both held as strings.
 */
package com.cyvevo.app.data

data class MatchStat(
    val label: String,
    val home: String,
    val away: String
)
