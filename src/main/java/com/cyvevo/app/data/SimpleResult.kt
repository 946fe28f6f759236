/*
 * Carries a success flag and a message decoded from JSON, which default to false and empty.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResult(
    val success: Boolean = false,
    val message: String = ""
)
