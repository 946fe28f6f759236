/*
 * Holds an app's key, name and active and enabled flags, all of them nullable.
 */
package com.belbenix.unitvpro

data class HubAppInfo(
    val key: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    val enabled: Boolean? = null
)
