/*
 * One system entry: a name and core, both possibly null.
 */
package com.belbenix.unitvpro

data class RetroSystem(
    val name: String? = null,
    val core: String? = null
)
