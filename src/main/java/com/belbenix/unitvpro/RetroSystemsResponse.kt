/*
 * Systems endpoint body: success flag and systems keyed by string, both nullable.
 */
package com.belbenix.unitvpro

data class RetroSystemsResponse(
    val success: Boolean? = null,
    val systems: Map<String, RetroSystem>? = null
)
