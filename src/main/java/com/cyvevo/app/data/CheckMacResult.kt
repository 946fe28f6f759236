/*
 * Holds account status, credentials, a DNS string and block details as one serializable record.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys with false or empty strings.
 */
@Serializable
data class CheckMacResult(
    val active: Boolean = false,
    val username: String = "",
    val password: String = "",
    val dns: String = "",
    val message: String = "",
    val blocked: Boolean = false,
    val reason: String = ""
)
