/*
 * One player's lineup entry with card, substitution and goal fields; only replacedByName is
 * optional.
 */
package com.cyvevo.app.data

data class MatchPlayer(
    val name: String,
    val number: String,
    val position: String,
    val photoUrl: String,
    val yellowCard: Boolean,
    val redCard: Boolean,
    val subbedOut: Boolean,
    val goals: Int,
    val replacedByName: String? = null
)
