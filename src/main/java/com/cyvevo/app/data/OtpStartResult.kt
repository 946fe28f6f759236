/*
 * Decoded start result; any key missing from the input takes its default, so success reads false
 * and ids null.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpStartResult(
    val success: Boolean = false,
    val message: String = "",
    val session_id: Int? = null,
    val trial_id: Int? = null,
    val channel: String? = null,
    val resumed: Boolean = false
)
