/*
 * Config reply made of status flags, app info and modules, with every field nullable.
 */
package com.belbenix.unitvpro

data class HubConfigResponse(
    val ok: Boolean? = null,
    val success: Boolean? = null,
    val status: String? = null,
    val app: HubAppInfo? = null,
    val modules: HubModules? = null
)
