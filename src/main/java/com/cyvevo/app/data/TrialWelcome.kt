/*
 * Serializable trial welcome text; every field has a default, so absent keys still decode.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TrialWelcome(
    val title: String = "",
    val lines: List<String> = emptyList(),
    val footer: String = ""
)
