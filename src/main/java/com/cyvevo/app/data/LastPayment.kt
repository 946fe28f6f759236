/*
 * Holds details of a last payment for kotlinx serialization; every field has a default, so absent
 * keys decode as null or zero.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LastPayment(
    val date: String? = null,
    val date_human: String? = null,
    val method: String? = null,
    val method_label: String? = null,
    val amount: Double = 0.0,
    val months: Int = 0,
    val source: String? = null
)
