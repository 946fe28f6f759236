/*
 * Holds the fields of a reseller login reply; every property has a default, so an instance can be
 * built without supplying any of them.
 */
package com.belbenix.unitvpro

/**
 * Only active is non-nullable, defaulting to false; every other property stays null unless given.
 */
data class ResellerLoginResponse(
    val active: Boolean = false,
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val username: String? = null,
    val usuario: String? = null,
    val password: String? = null,
    val senha: String? = null,
    val dns: String? = null,
    val servidor: String? = null,
    val dns_url: String? = null,
    val reseller_code: String? = null,
    val codigo_revenda: String? = null
)
