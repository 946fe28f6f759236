/*
 * Holds the decoded reply to an authentication request, where any field missing from the input
 * falls back to false, empty or null.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(
    val success: Boolean = false,
    val message: String = "",
    val username: String? = null,
    val password: String? = null,
    val dns: String? = null,
    val expiry_date: String? = null,
    val reason: String? = null,
    val blocked: Boolean = false,
    val device_limit: Boolean = false,
    val current_mac: String? = null,
    val devices: List<DeviceInfo> = emptyList(),
    val max_devices: Int? = null,
    val device_conflict: Boolean = false,
    val session_id: Int? = null,
    val suggest_link: Boolean = false
)
