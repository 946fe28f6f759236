/*
 * Status of a Pix payment check; absent fields decode as not ok and "pending".
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PixStatus(
    val ok: Boolean = false,
    val status: String = "pending",
    val message: String = "",
    val already_processed: Boolean = false
)
