/*
 * Every field has a default, so absent JSON keys decode as ok=false and null url, error and code.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VodResolveResult(
    val ok: Boolean = false,
    val url: String? = null,
    val error: String? = null,
    val code: Int? = null
)
