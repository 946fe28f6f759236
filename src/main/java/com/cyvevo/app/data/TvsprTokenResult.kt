/*
 * Serializable token response where ok defaults to false and every other field to null, so absent
 * keys decode as missing.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TvsprTokenResult(
    val ok: Boolean = false,
    val token: String? = null,
    val url: String? = null,
    val tx_key: String? = null,
    val tx_keys: Map<String, String>? = null,
    val epoch: Long? = null,
    val error: String? = null
)
