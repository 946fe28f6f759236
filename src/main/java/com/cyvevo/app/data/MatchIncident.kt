/*
 * Plain holder for one match event, with minute and type kept as text.
 */
package com.cyvevo.app.data

data class MatchIncident(
    val minute: String,
    val type: String,
    val text: String
)
